/*
 * Stores a municipal or parking context as an ORMLite table row with country, name, currency, type
 * and cache dates. Two collections of position records are loaded from child tables. Equality
 * rests on the token from EOSBaseModel and ordering on name. getMunicipalContextType maps the
 * stored type string onto the enum.
 */
package pt.brarotor.eos.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import libs.com.blissapplications.android.utils.StringUtils;

import pt.brarotor.eos.data.enums.EOSMunicipalContextType;

@DatabaseTable
public class EOSMunicipalContextData extends EOSBaseModel implements Serializable, Comparable<EOSMunicipalContextData> {

    /**
     * Type strings that getMunicipalContextType matches case-insensitively.
     */
    public static final String PARKING_CONTEXT_TYPE = "parking_context";
    public static final String MUNICIPAL_CONTEXT_TYPE = "municipal_context";
    /**
     * Column names used by the field annotations below; as public constants they can be used
     * wherever these columns are named.
     */
    public static final String countryKey = "country";
    public static final String typeKey = "type";
    public static final String creationDateKey = "creation_date";
    public static final String offencePaymentKey = "offence_payment";
    private static final long serialVersionUID = -750389276661186335L;
    /**
     * Indexed, so lookups by country can use the index instead of scanning the table.
     */
    @DatabaseField(columnName = countryKey, index = true)
    private String country;
    @DatabaseField
    private String name;
    /**
     * ORMLite fills these foreign collections from child-table rows that point back to this
     * context; they are not columns of this table.
     */
    @ForeignCollectionField
    private Collection<EOSPositionInfoData> positionsInfoDatas;
    @ForeignCollectionField
    private Collection<EOSPointPositionInfoData> pointPositionInfoDatas;
    @DatabaseField
    private String currency;
    /**
     * Stored as a long of epoch milliseconds in the creation_date column, although the field is
     * named lastModified.
     */
    @DatabaseField(columnName = creationDateKey, dataType = DataType.DATE_LONG)
    private Date lastModified;
    /**
     * Kept as a raw string rather than a Date.
     */
    @DatabaseField
    private String ifModifiedSince;
    @DatabaseField(columnName = typeKey)
    private String type;
    /**
     * Persisted under the offence_payment column.
     */
    @DatabaseField(columnName = offencePaymentKey)
    private boolean offense_payment;

    public String getCurrency() {
        return this.currency;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        boolean returnValue;

        // Two contexts are equal only when both tokens are non-null and equal; a context with a
        // null token is unequal to every object, itself included.
        if (o != null && o instanceof EOSMunicipalContextData) {
            if (this.getToken() != null && ((EOSMunicipalContextData) o).getToken() != null) {
                returnValue = this.getToken().equals(((EOSMunicipalContextData) o).getToken());
            } else {
                returnValue = false;
            }
        } else {
            returnValue = false;
        }

        return returnValue;
    }

    @Override
    public int compareTo(EOSMunicipalContextData data) {
        // Sorts by name using String.compareTo, which is case-sensitive.
        return this.getName().compareTo(data.getName());
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Collection<EOSPositionInfoData> getPositionsInfoDatas() {
        return positionsInfoDatas;
    }

    public Collection<EOSPointPositionInfoData> getPointPositionInfoDatas() {
        return pointPositionInfoDatas;
    }

    public Date getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getIfModifiedSince() {
        return this.ifModifiedSince;
    }

    public void setIfModifiedSince(String ifModifiedSince) {
        this.ifModifiedSince = ifModifiedSince;
    }

    public EOSMunicipalContextType getMunicipalContextType() {
        EOSMunicipalContextType type = null;

        // Returns null for an empty type or for any string other than the two known ones, for
        // example "other".
        if(!StringUtils.isEmpty(this.type)) {
            if(this.type.equalsIgnoreCase(MUNICIPAL_CONTEXT_TYPE)) {
                type = EOSMunicipalContextType.MUNICIPAL_CONTEXT;
            } else if(this.type.equalsIgnoreCase(PARKING_CONTEXT_TYPE)) {
                type = EOSMunicipalContextType.PARKING_CONTEXT;
            }
        }

        return type;
    }
}
