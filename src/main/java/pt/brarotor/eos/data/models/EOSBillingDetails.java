/*
 * Holds a user's billing address and fiscal details, read from and written to JSON. Country and
 * VAT country are kept both as raw codes and as EOSKeyValueModel objects, which are cached in
 * transient fields and resolved lazily when missing. The fiscal id exists in two forms: a cached
 * string, and a nested FiscalObject that mirrors the JSON shape. The setters keep these in step,
 * and toJSONObject reads through the getters so that an empty cache is filled from the raw data.
 */
package pt.brarotor.eos.data.models;

import java.io.Serializable;

import libs.com.blissapplications.android.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EOSBillingDetails extends EOSBaseModel {

    private static final long serialVersionUID = 2050167228756015429L;

    private static final String ACCOUNT_KEY = "account";
    private static final String ADDRESS_KEY = "address";
    private static final String CITY_KEY = "city";
    private static final String COUNTRY_KEY = "country";
    private static final String COUNTY_KEY = "county";
    private static final String FISCAL_ID_KEY = "fiscal_id";
    private static final String FISCAL_ID_TYPE_KEY = "type";
    private static final String NAME_KEY = "name";
    private static final String VAT_COUNTRY_KEY = "vat_country";
    private static final String ZIP_KEY = "zip";
    public String account;
    public String address;
    public String city;
    public String country;
    public String county;
    /**
     * A transient cache of the fiscal id string; getFiscalId refills it from fiscal_id when it is
     * empty.
     */
    private transient String fiscalId = "";
    /**
     * The nested form, matching JSON such as {"fiscal_id":{"type":"GENERIC","fiscal_id":"123"}}.
     */
    public FiscalObject fiscal_id;
    public String name = "";
    private transient EOSKeyValueModel vatCountry;
    public String vat_country;
    public String zip = "";
    private transient EOSKeyValueModel countryModel;
    public String type;

    /**
     * An inner class, not a static one, so each instance is tied to the EOSBillingDetails that
     * created it; it implements Serializable so it can be written out with its owner.
     */
    public class FiscalObject implements Serializable{

        public String type; //GENERIC
        public String fiscal_id;

        private static final long serialVersionUID = 4218509776000837587L;
    }

    /**
     * getString throws JSONException for any missing required key: account, address, city, county,
     * zip, vat_country or country.
     */
    public EOSBillingDetails(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        account = jsonObject.getString(ACCOUNT_KEY);

        address = jsonObject.getString(ADDRESS_KEY);

        city = jsonObject.getString(CITY_KEY);

        county = jsonObject.getString(COUNTY_KEY);

        // isNull is true both for an absent key and for a JSON null, so either case leaves the
        // fiscal id as "".
        if (!jsonObject.isNull(FISCAL_ID_KEY)) {

            JSONObject fiscalIdObject = jsonObject.getJSONObject(FISCAL_ID_KEY);
            // The same key is used twice: the outer "fiscal_id" holds an object whose own
            // "fiscal_id" is the string, so {"fiscal_id":{"fiscal_id":"123"}} gives "123".
            setFiscalId(fiscalIdObject.getString(FISCAL_ID_KEY));

        } else {
            fiscalId = "";
        }

        // A missing or null name becomes "" rather than throwing, unlike the required fields
        // above.
        if (jsonObject.isNull(NAME_KEY)) {
            name = "";
        } else {
            name = jsonObject.getString(NAME_KEY);
        }

        zip = jsonObject.getString(ZIP_KEY);

        // These go through the setters so that the cached models are built together with the raw
        // codes.
        setVatCountryCode(jsonObject.getString(VAT_COUNTRY_KEY));

        setCountryCode(jsonObject.getString(COUNTRY_KEY));

    }

    /**
     * Only address, city and county are set here; name, zip and the fiscal id cache get "" from
     * their initialisers, and both country codes stay null.
     */
    public EOSBillingDetails(){
        super();
        address = "";
        city = "";
        county = "";
    }

    public String getAccountToken() {
        return account;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public EOSKeyValueModel getCountry() {

        // Returns null while the raw country code is null, because no model can be built from it.
        if (countryModel == null && country != null) {
            countryModel = EOSKeyValueModel.countryItemForValue(country);
        }

        return countryModel;
    }

    public void setCountry(EOSKeyValueModel country) {
        this.countryModel = country;
        this.country = countryModel.getValue();
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getFiscalId() {

        // Only an empty cache is refilled, so once it is non-empty, direct changes to
        // fiscal_id.fiscal_id are not seen here; use setFiscalId, which updates both forms.
        if (StringUtils.isNullOrEmpty(fiscalId)) {
            if (fiscal_id != null) {
                this.fiscalId = fiscal_id.fiscal_id;
            } else {
                this.fiscalId = "";
            }
        }

        return fiscalId;
    }

    /**
     * Creates the nested object on first use, and sets its type to "GENERIC" on every call.
     */
    public void setFiscalId(String fiscalId) {
        this.fiscalId = fiscalId;
        if (fiscal_id == null) {
            fiscal_id = new FiscalObject();
            fiscal_id.type = "GENERIC";
        }
        fiscal_id.fiscal_id = fiscalId;
        fiscal_id.type = "GENERIC";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Like getCountry: it builds the model once from vat_country, and returns null while that code
     * is null.
     */
    public EOSKeyValueModel getVatCountry() {

        if (vatCountry == null && vat_country != null) {
            vatCountry = EOSKeyValueModel.vatCountryItemForValue(vat_country);
        }

        return vatCountry;
    }

    public void setVatCountry(EOSKeyValueModel vatCountry) {
        this.vatCountry = vatCountry;
        // A null model clears the raw code to "" rather than to null.
        vat_country = vatCountry != null ? vatCountry.getValue() : "";
    }

    /**
     * Takes a raw code and resolves it, the reverse of setVatCountry, which takes a model and
     * stores its code.
     */
    public void setVatCountryCode(String vatCountry) {
        this.vatCountry = EOSKeyValueModel.vatCountryItemForValue(vatCountry);
        this.vat_country = vatCountry;
    }

    public void setCountryCode(String country) {
        this.countryModel = EOSKeyValueModel.countryItemForValue(country);
        this.country = country;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * The country, fiscal id and VAT country are read through their getters, so the raw values
     * serve when the cached ones are unset.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {

        JSONObject result = super.toJSONObject();

        result.put(ACCOUNT_KEY, account);
        result.put(ADDRESS_KEY, address);
        result.put(CITY_KEY, city);
        result.put(COUNTRY_KEY, getCountry().getValue());
        result.put(COUNTY_KEY, county);

        JSONObject fiscalIdObject = new JSONObject();
        // The type is always written as "GENERIC", whatever is stored in fiscal_id.type.
        fiscalIdObject.put(FISCAL_ID_TYPE_KEY, "GENERIC");
        fiscalIdObject.put(FISCAL_ID_KEY, getFiscalId());
        result.put(FISCAL_ID_KEY, fiscalIdObject);

        result.put(NAME_KEY, name);
        result.put(VAT_COUNTRY_KEY, getVatCountry().getValue());
        result.put(ZIP_KEY, zip);

        return result;
    }
}
