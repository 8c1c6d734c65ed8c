/*
 * Abstract node for a parking position, stored through ORMLite, that can form a tree. The parent
 * token and the has_children flag are persisted, while the in-memory children list is filled only
 * through addChild. Each node links to its municipal context as a foreign record, which is also
 * where its currency comes from. Ordering is handed to the concrete subclass comparators when both
 * nodes are of the same kind.
 */
package pt.brarotor.eos.data.models;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

import pt.brarotor.eos.data.enums.EOSBasePositionType;

public abstract class EOSBasePositionInfoData extends EOSBaseModel implements Comparable<EOSBasePositionInfoData> {

    public static final String TYPE_KEY = "type";

    private static final long serialVersionUID = 3729647529752785723L;

    /**
     * Null for a top-level node; otherwise it holds the token of the parent node.
     */
    @DatabaseField(canBeNull = true)
    private String parent_token;
    @DatabaseField
    private boolean has_children;
    @DatabaseField
    private String type;
    /**
     * ORMLite loads the linked context along with this row; it is transient, so Java serialisation
     * leaves it out and it is null afterwards.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private transient EOSMunicipalContextData municipalContextData;
    @DatabaseField
    private EOSBasePositionType basePositionType;
    @DatabaseField
    private String description;
    @DatabaseField
    private String context_token;
    @DatabaseField
    private boolean parking_allowed;
    /**
     * Not a database field, so it is empty after loading from the database until addChild is
     * called.
     */
    private List<EOSBasePositionInfoData> children;

    public String getContextToken(){
        return context_token;
    }

    public String getDescription() {
        return description;
    }

    public boolean isParkingAllowed() {
        return parking_allowed;
    }

    public String getParentToken(){
        return parent_token;
    }

    public boolean hasChildren(){
        return has_children;
    }

    public String getType(){
        return type;
    }

    public void setMunicipalContextData(EOSMunicipalContextData municipalContextData) {
        this.municipalContextData = municipalContextData;
    }

    public EOSMunicipalContextData getMunicipalContextData() {
        return municipalContextData;
    }

    abstract public String getTitle();

    abstract public boolean hasGeodata();

    public EOSBasePositionType getBasePositionType() {
        return basePositionType;
    }

    public void setBasePositionType(EOSBasePositionType basePositionType) {
        this.basePositionType = basePositionType;
    }

    /**
     * Falls back to "" when no municipal context is linked, so callers can show the result without
     * a null check.
     */
    public String getCurrency() {
        return municipalContextData != null ? municipalContextData.getCurrency(): "";
    }

    /**
     * Returns null, not an empty list, until the first child is added.
     */
    public List<EOSBasePositionInfoData> getChildren() {
        return children;
    }

    /**
     * Creates the list on first use; children are kept in the order they are added, and duplicates
     * are not checked.
     */
    public void addChild(EOSBasePositionInfoData child) {
        if (children == null)
            children = new ArrayList<>();
        children.add(child);
    }

    /**
     * The first check handles two point nodes and the second two position nodes; any other pairing
     * returns 0, so a stable sort such as Collections.sort leaves those elements in their original
     * relative order.
     */
    @Override
    public int compareTo(EOSBasePositionInfoData another) {
        if (this instanceof EOSPointPositionInfoData && another instanceof EOSPointPositionInfoData)
            return ((EOSPointPositionInfoData) this).compareToPointPositionInfoData((EOSPointPositionInfoData) another);
        if (this instanceof EOSPositionInfoData && another instanceof EOSPositionInfoData)
            return ((EOSPositionInfoData) this).compareToPositionInfoData((EOSPositionInfoData) another);
        return 0;
    }
}
