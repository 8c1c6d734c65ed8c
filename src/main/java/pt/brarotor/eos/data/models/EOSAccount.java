/*
 * Holds a user's account profile, including the active billing account, the vehicles and the
 * default vehicle, and writes it to a JSON object. Language and country are stored as raw code
 * strings, and matching EOSKeyValueModel objects are built lazily and cached in transient fields.
 * Because those cache fields are transient, they are null after Java deserialisation and get
 * rebuilt on first use. The setters for language and country update the model and its raw code
 * together, so the two stay in step.
 */
package pt.brarotor.eos.data.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.brarotor.eos.TelparkApplication;
import pt.brarotor.eos.data.enums.EOSParkingMode;

public class EOSAccount extends EOSBaseModel {

    private static final long serialVersionUID = -2251627879304868531L;

    private static final String USER_NAME_KEY = "username";
    private static final String EMAIL_KEY = "email";
    private static final String NAME_KEY = "name";
    private static final String COUNTRY_KEY = "country";
    private static final String LANGUAGE_KEY = "language";
    private static final String TYPE_KEY = "type";
    private static final String ACTIVE_KEY = "active";
    private static final String FISCAL_ID_KEY = "fiscalId";
    private static final String PARKING_MODE_VALUE_KEY = "parkingMode";
    private static final String ACTIVE_BILLING_ACCOUNT_KEY = "activeBillingAccount";
    private static final String VEHICLES_KEY = "vehicles";
    private static final String DEFAULT_VEHICLE_KEY = "defaultVehicle";
    /**
     * Final, and left empty by the no-arg constructor.
     */
    public final String username;
    public String name;
    public String email;
    public String country;
    public String language;
    public String type;
    public boolean active;
    public String fiscalId;
    public String parkingMode;
    public EOSBillingAccount activeBillingAccount;
    public ArrayList<EOSVehicle> vehicles;
    public EOSVehicle defaultVehicle;
    /**
     * A cache of the language code's model; it is not serialised, so getLanguage rebuilds it from
     * language when it is null.
     */
    public transient EOSKeyValueModel languageModel;
    /**
     * A cache of the country code's model, rebuilt by getCountryModel from country when it is
     * null.
     */
    public transient EOSKeyValueModel countryModel;

    public EOSAccount(){
        super();
        username = "";
        name = "";
        email = "";
    }

    public boolean isActive() {
        return active;
    }

    public String getUserName() {
        return username;
    }

    public EOSKeyValueModel getLanguage() {
        // The model is looked up only once; a later change to the raw language field is not seen
        // until the cache is cleared or set again through setLanguage.
        if(languageModel == null) {
            languageModel = EOSKeyValueModel.languageItemForValue(TelparkApplication.getAppContext(), language);
        }
        return languageModel;
    }

    public String getType() {
        return type;
    }

    public EOSBillingAccount getActiveBillingAccount() {
        return activeBillingAccount;
    }

    public List<EOSVehicle> getVehicles() {
        return vehicles;
    }

    /**
     * Returns null when there is no vehicle list, and an empty array when the list is empty; each
     * vehicle is written with its own toJSONObject.
     */
    private JSONArray getVehiclesJSONArray() throws JSONException {

        JSONArray result;

        if(vehicles != null) {
            result = new JSONArray();

            for(EOSVehicle vehicle : vehicles) {
                result.put(vehicle.toJSONObject());
            }
        }
        else {
            result = null;
        }

        return result;
    }

    public String getEmail() {
        return email;
    }

    public String getFiscalId() {
        return fiscalId;
    }

    public String getParkingModeValue() {
        return parkingMode;
    }

    public void setDefaultVehicle(EOSVehicle defaultVehicle) {
        this.defaultVehicle = defaultVehicle;
    }

    public EOSVehicle getDefaultVehicle() {
        return defaultVehicle;
    }

    public String getName(){
        // A null name is replaced by "" and stored, so callers never get null from here.
        if(name==null){
            name="";
        }
        return name;
    }

    public EOSKeyValueModel getCountryModel(){
        if(countryModel==null){
            countryModel = EOSKeyValueModel.countryItemForValue(country);
        }
        return countryModel;
    }

    public void setName(String name){
        this.name=name;
    }

    public void setEmail(String email){
        this.email = email;
    }

    /**
     * Keeps the cached model and the raw code in step; the argument must be non-null because its
     * value is read at once.
     */
    public void setLanguage(EOSKeyValueModel language){
        this.languageModel = language;
        this.language = languageModel.getValue();
    }

    /**
     * Like setLanguage: the model and the raw country code are replaced together, and a null
     * argument fails when its value is read.
     */
    public void setCountryModel(EOSKeyValueModel newCountry){
        this.countryModel = newCountry;
        country = countryModel.getValue();
    }

    /**
     * Matches the stored mode string ignoring case, so "start_stop" gives ParkingModeStartAndStop,
     * while any string other than "VALUE" or "START_STOP" falls back to ParkingModeValue;
     * parkingMode must be non-null, because equalsIgnoreCase is called on it.
     */
    public EOSParkingMode getParkingMode() {
        if (parkingMode.equalsIgnoreCase("VALUE")) {
            return EOSParkingMode.ParkingModeValue;
        } else if (parkingMode.equalsIgnoreCase("START_STOP")) {
            return EOSParkingMode.ParkingModeStartAndStop;
        } else {
            return EOSParkingMode.ParkingModeValue;
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {

        JSONObject result = super.toJSONObject();

        result.put(ACTIVE_KEY, active);
        result.put(USER_NAME_KEY, username);
        // Language and country are read through their getters, which rebuild the cached models
        // when needed. The billing account is serialised directly, so it must be set before calling.
        result.put(LANGUAGE_KEY,getLanguage().getValue());
        result.put(TYPE_KEY,type);
        result.put(ACTIVE_BILLING_ACCOUNT_KEY,activeBillingAccount.toJSONObject());
        // When vehicles is null the helper returns null, and putting null into a JSONObject
        // removes the key, so "vehicles" is left out of the output.
        result.put(VEHICLES_KEY,getVehiclesJSONArray());
        result.put(EMAIL_KEY,email);
        result.put(FISCAL_ID_KEY,fiscalId);
        result.put(PARKING_MODE_VALUE_KEY,parkingMode);
        // Unlike vehicles, a missing default vehicle is written as an explicit JSON null, so the
        // "defaultVehicle" key is always present.
        result.put(DEFAULT_VEHICLE_KEY,defaultVehicle==null? JSONObject.NULL : defaultVehicle.toJSONObject());
        result.put(NAME_KEY,name);
        // Goes through getCountryModel, so the country code is resolved into a model first when
        // the cache is empty.
        result.put(COUNTRY_KEY,getCountryModel().getValue());


        return result;
    }
}
