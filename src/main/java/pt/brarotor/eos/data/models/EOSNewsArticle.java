/*
 * Holds a news item's visibility, texts, images, links and modification date as ORMLite fields.
 * getDate parses the date on each call, and compareTo puts higher tokens first.
 */
package pt.brarotor.eos.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.List;

import libs.com.blissapplications.android.utils.StringUtils;

import pt.brarotor.eos.utils.DateTimeUtils;

public class EOSNewsArticle extends EOSBaseModel implements Comparable<EOSNewsArticle> {

    // region Variables
    private static final long serialVersionUID = -3153509365426270975L;
    @DatabaseField
    private boolean visible;
    @DatabaseField
    private String title;
    @DatabaseField
    private String sub_title;
    @DatabaseField
    private String text;
    /**
     * DataType.SERIALIZABLE stores the whole object as a serialised blob in one column instead of
     * a related table.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
    private EOSNewsArticleImage small_image;
    @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
    private EOSNewsArticleImage regular_image;
    @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
    private List<EOSNewsArticleLink> links;
    @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
    private EOSNewsDate last_modifed;
    // endregion

    // region Getters/Setters
    public boolean isVisible() {
        return visible;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return sub_title;
    }

    public String getText() {
        return text;
    }

    public EOSNewsArticleImage getRegularImage() {
        return regular_image;
    }

    public EOSNewsArticleImage getSmallImage() {
        return small_image;
    }

    public List<EOSNewsArticleLink> getLinks() {
        return links;
    }

    public Date getDate() {
        // Parses the ISO string on every call; the result is not cached.
        return DateTimeUtils.getInstance().parseIsoDate(last_modifed.getDate());
    }
    // endregion

    // region Public Instance Methods
    @Override
    public int compareTo(EOSNewsArticle another) {
        int value = 0;

        // When either article has an empty token, the two compare as equal.
        if (!StringUtils.isEmpty(this.getToken()) && !StringUtils.isEmpty(another.getToken())) {
            try {
                // Tokens are compared as integers and the sign is flipped for descending order:
                // "10" against "9" gives 1, then -1, so "10" sorts first.
                value = Integer.valueOf(Integer.parseInt(getToken())).compareTo(Integer.parseInt(another.getToken())) * -1;
            } catch (NumberFormatException e) {
                e.printStackTrace();

                // When either token is not an integer, this falls back to reversed string order,
                // so "b" sorts before "a".
                value = this.getToken().compareTo(another.getToken()) * -1;
            }
        }

        return value;
    }
    // endregion
}
