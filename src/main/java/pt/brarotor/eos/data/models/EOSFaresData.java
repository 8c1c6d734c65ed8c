/*
 * Turns a fares JSON object into a start date, a fee and two lists of parking-stay entries. Each
 * value is kept twice: in a transient field that the getters use, and in a public field that Java
 * serialisation keeps. Both constructors go through initialize, so currency has to be set before
 * it runs for the entries to receive it. The getters read the transient fields and copy from the
 * public ones when those are unset. toJSONObject writes back only the start date.
 */
package pt.brarotor.eos.data.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.brarotor.eos.utils.DateTimeUtils;

/**
 * Fares are parsed from JSON into transient fields and the public ones. The getters fall back to
 * the public fields when the transient ones are unset, for example after Java deserialisation,
 * which skips transient fields.
 */
public class EOSFaresData implements Serializable {

    //region Instance Variables
    private static final String DT_START_KEY = "dt_start";
    /**
     * JSON keys read by initialize; toJSONObject writes a start date back in the same DT_START_KEY
     * and DATE_KEY shape.
     */
    private static final String DATE_KEY = "date";
    private static final String SIMPLE_VIEW_KEY = "simple_view";
    private static final String FEE_KEY = "fee";
    private static final String VALUES_KEY = "values";

    /**
     * Raw start-date string, kept so getDateStart can rebuild dateStart after deserialisation.
     */
    public DateObject dt_start;
    public EOSFareFee fee;
    public ArrayList<EOSStrippedParkingStay> values;
    public ArrayList<EOSStrippedParkingStay> simple_view;
    /**
     * Parsed form of dt_start.date; null until initialize or getDateStart fills it.
     */
    private transient Date dateStart;
    private transient List<EOSStrippedParkingStay> viewFares;
    private transient List<EOSStrippedParkingStay> fares;
    /**
     * Passed to each parsed entry; stays null for objects built with the one-argument constructor,
     * since nothing sets it before initialize runs.
     */
    private transient String currency;
    //endregion

    //region Constructor
    public EOSFaresData(JSONObject result, String currency) throws JSONException {
        this.currency = currency;
        // currency is assigned first because initialize hands it to every EOSStrippedParkingStay
        // it builds.
        initialize(result);
    }

    public EOSFaresData(JSONObject object) throws JSONException {
        initialize(object);
    }
    /**
     * Each section is parsed only when its key is present and not JSON null, so absent sections
     * leave the matching fields null. A fee present without type or value throws JSONException.
     */
    private void initialize(JSONObject object) throws JSONException {
        if(!object.isNull(DT_START_KEY)) {
            JSONObject dateStartObject = object.getJSONObject(DT_START_KEY);
            dt_start = new DateObject();
            dt_start.date = dateStartObject.getString(DATE_KEY);

            dateStart = DateTimeUtils.getInstance().parseIsoDate(dateStartObject.getString(DATE_KEY));
        }

        if(!object.isNull(VALUES_KEY)) {
            JSONArray valuesArray = object.getJSONArray(VALUES_KEY);
            // fares and values point at one list, so every entry added through fares is also in
            // the serialised field.
            fares = values = new ArrayList<EOSStrippedParkingStay>(valuesArray.length());

            for (int i = 0; i < valuesArray.length(); i++) {
                JSONObject entryTypeObject = valuesArray.getJSONObject(i);

                // Passes this so each entry can refer back to its fare set.
                fares.add(new EOSStrippedParkingStay(entryTypeObject, currency, this));
            }
        }

        if(!object.isNull(SIMPLE_VIEW_KEY)) {
            JSONArray simpleViewArray = object.getJSONArray(SIMPLE_VIEW_KEY);
            // Same aliasing as for values: viewFares and simple_view share one list.
            viewFares = simple_view = new ArrayList<EOSStrippedParkingStay>(simpleViewArray.length());

            for (int i = 0; i < simpleViewArray.length(); i++) {
                JSONObject simpleViewObject = simpleViewArray.getJSONObject(i);

                viewFares.add(new EOSStrippedParkingStay(simpleViewObject, currency, this));
            }
        }

        if(!object.isNull(FEE_KEY)) {
            JSONObject feeObject = object.getJSONObject(FEE_KEY);

            fee = new EOSFareFee();
            fee.type = feeObject.getString("type");
            fee.value = feeObject.getString("value");
        }

    }

    //endregion

    //region Getters
    public Date getDateStart() {
        // Re-parses the kept string when the transient date is unset, such as after Java
        // deserialisation.
        if(dateStart == null) {
            dateStart = DateTimeUtils.getInstance().parseIsoDate(dt_start.date);
        }

        return dateStart;
    }

    public List<EOSStrippedParkingStay> getSimpleViewFares() {
        if(viewFares == null) {
            viewFares = simple_view;
        }

        return viewFares;
    }

    public List<EOSStrippedParkingStay> getFares() {
        if(fares == null) {
            fares = values;
        }

        return fares;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public EOSFareFee getFee() {
        return fee;
    }
    //endregion

    //region Other public Methods

    public JSONObject toJSONObject() throws JSONException {
        // Only dt_start is written; the fares, simple view and fee are not included, and the date
        // is formatted from the parsed value returned by getDateStart.
        JSONObject object = new JSONObject();

        JSONObject dateStartObject = new JSONObject();
        dateStartObject.put(DATE_KEY, DateTimeUtils.getInstance().formatIsoDate(getDateStart()));

        object.put(DT_START_KEY, dateStartObject);

        return object;
    }
    //endregion

    //region Inner Classes
    public class EOSFareFee implements Serializable {
        /**
         * As a non-static inner class, each EOSFareFee holds a reference to its EOSFaresData, so
         * serialising a fee serialises the fare set too. These are named fee types; type holds the
         * JSON string as given and is not checked against them here.
         */
        public static final String TYPE_CONSTANT = "CONSTANT";
        public static final String TYPE_PERCENTAGE = "PERCENTAGE";
        public static final String TYPE_GENERIC = "GENERIC";

        public String type;
        public String value;


    }
    //endregion

    class DateObject implements Serializable {
        /**
         * Raw ISO date string; as a non-static inner class it is serialised together with its
         * enclosing object.
         */
        String date;
    }
}
