/*
 * Stores a news channel's name, type and modification date as an ORMLite row, together with the
 * date it was last seen, so isUpdated can tell whether it changed since then.
 */
package pt.brarotor.eos.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import pt.brarotor.eos.utils.DateTimeUtils;

@DatabaseTable
public class EOSNewsChannel extends EOSBaseModel {

    // region Variables
    private static final long serialVersionUID = 6016546284718250764L;
    @DatabaseField
    private String Name;
    @DatabaseField
    private String type;
    @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
    private EOSNewsDate last_modifed;
    @DatabaseField(canBeNull = true)
    private Date lastSeenDate;

    // endregion

    // region Getters/Setters
    public String getName() {
        return Name;
    }

    public String getType() {
        return type;
    }

    /**
     * True when the channel was never seen, has no modification date, or was modified strictly
     * after lastSeenDate; equal dates count as already seen.
     */
    public boolean isUpdated() {
        return this.lastSeenDate == null || last_modifed == null || (DateTimeUtils.getInstance().parseIsoDate(last_modifed.getDate()).compareTo(this.lastSeenDate) > 0);
    }

    public void setLastSeenDate(Date lastSeenDate) {
        this.lastSeenDate = lastSeenDate;
    }

    public Date getLastSeenDate() {
        return this.lastSeenDate;
    }
    // endregion
}
