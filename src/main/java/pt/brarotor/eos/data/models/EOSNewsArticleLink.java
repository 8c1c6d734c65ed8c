/*
 * Holds an article link's address and title as read-only fields; EOSNewsArticle keeps a list of
 * them in one serialised column.
 */
package pt.brarotor.eos.data.models;

import com.j256.ormlite.field.DatabaseField;

public class EOSNewsArticleLink extends EOSBaseModel {

    //region Instance Variables
    private static final long serialVersionUID = -9016670883149612966L;
    @DatabaseField
    private String link;
    @DatabaseField
    private String title;
    //endregion

    //region Getters/Setters
    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
    //endregion
}
