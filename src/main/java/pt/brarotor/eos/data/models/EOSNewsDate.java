/*
 * Wraps the raw ISO date string of a news item or channel; callers parse it with DateTimeUtils.
 */
package pt.brarotor.eos.data.models;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class EOSNewsDate implements Serializable {

    //region Instance Variables
    private static final long serialVersionUID = 9001193956180656346L;
    @DatabaseField
    private String date;
    //endregion

    //region Getters/Setters
    public String getDate() {
        return date;
    }
    //endregion
}
