/*
 * Holds an article image's location and description as read-only fields; EOSNewsArticle stores it
 * as a serialised value.
 */
package pt.brarotor.eos.data.models;

import com.j256.ormlite.field.DatabaseField;

public class EOSNewsArticleImage extends EOSBaseModel {

    //region Instance Variables
    private static final long serialVersionUID = 5406803511411112598L;

    @DatabaseField
    private String location;
    @DatabaseField
    private String description;
    //endregion

    //region Getters/Setters
    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }
    //endregion
}
