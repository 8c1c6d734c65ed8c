/*
 * Holds a title, key, value and detail for a pick-list item. Static factories build items for
 * countries, plate countries, languages and VAT countries from a code. The two-argument
 * constructor leaves the title empty, so in the factories the display name goes into key and the
 * code into value. Items sort by value through compareTo.
 */
package pt.brarotor.eos.data.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import pt.brarotor.eos.R;
import pt.brarotor.eos.utils.CountryHelper;

public class EOSKeyValueModel extends EOSBaseModel implements Comparable<EOSKeyValueModel> {

    //region Instance Variables
    private static final long serialVersionUID = -1697697616621716890L;
    private String title;
    private String detail;
    private String key;
    private String value;

    //endregion

    //region Constructor
    public EOSKeyValueModel(String title, String key, String value) {
        // detail is not set by any constructor and stays null until setDetail is called.
        this.title = title;
        this.key = key;
        this.value = value;
    }

    public EOSKeyValueModel(String key, String value) {
        this("", key, value);
    }
    public EOSKeyValueModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    public EOSKeyValueModel() {
        super();
    }
    //endregion

    //region Getters/Setters
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    //endregion

    //region Static Methods
    public static EOSKeyValueModel countryItemForValue(String value) {
        // A null name means CountryHelper does not know the code, and the method then returns null
        // instead of an item.
        String countryName = CountryHelper.getCountryName(value);

        if(countryName != null) {
            return new EOSKeyValueModel(countryName, value);
        }

        return null;
    }

    public static EOSKeyValueModel plateCountryItemForValue(Context context, String value) {
        // "GENERIC" in any letter case gets the localised generic name and keeps the value as
        // given; any other value goes through the country lookup and may yield null.
        if(value.equalsIgnoreCase("GENERIC")) {
            return new EOSKeyValueModel(context.getString(R.string.country_name_generic), value);
        } else {
            return EOSKeyValueModel.countryItemForValue(value);
        }
    }

    public static EOSKeyValueModel languageItemForValue(Context context, String value) {
        String languageTitle = null;
        String language = null;

        // Matches pt, es and en in any case; any other code, for example "fr", falls back to the
        // Spanish title with value "es", so languageTitle is assigned on every branch.
        if(value.equalsIgnoreCase("pt")) {
            languageTitle = context.getString(R.string.portuguese_language_name);
            language = value;
        } else if(value.equalsIgnoreCase("es")) {
            languageTitle = context.getString(R.string.spanish_language_name);
            language = value;
        } else if(value.equalsIgnoreCase("en")) {
            languageTitle = context.getString(R.string.english_language_name);
            language = value;
        } else {
            languageTitle = context.getString(R.string.spanish_language_name);
            language = "es";
        }


        if(languageTitle != null) {
            return new EOSKeyValueModel(languageTitle, language);
        }

        return null;
    }

    public static EOSKeyValueModel vatCountryItemForValue(String value) {
        EOSKeyValueModel item = EOSKeyValueModel.countryItemForValue(value);

        // Unknown codes become a fixed item with key "Other" and value "other" rather than null.
        if(item == null) {
            item = new EOSKeyValueModel("Other", "other");
        }

        return item;
    }
    //endregion

    @Override
    public int compareTo(EOSKeyValueModel another) {
        // Orders by value, which the factories fill with the code, so lists sort by code and not
        // by displayed name.
        return this.getValue().compareTo(another.getValue());
    }
}
