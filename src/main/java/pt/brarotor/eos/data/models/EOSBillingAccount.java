/*
 * Billing account read from a JSON object with a token, a billing type and a currency unit, and
 * written back under the same keys, so the output of toJSONObject can be fed to the constructor
 * again.
 */
package pt.brarotor.eos.data.models;

import org.json.JSONException;
import org.json.JSONObject;

public class EOSBillingAccount extends EOSBaseModel{

    private static final long serialVersionUID = -1678235057106277847L;

    private static final String BILLING_TYPE_KEY = "billingType";
    private static final String CURRENCY_UNIT_KEY = "currencyUnit";
    private String billingType;
    private String currencyUnit;

    /**
     * getString throws JSONException when "billingType" or "currencyUnit" is missing, and the base
     * constructor does the same for a missing token.
     */
    public EOSBillingAccount(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        billingType = jsonObject.getString(BILLING_TYPE_KEY);
        currencyUnit = jsonObject.getString(CURRENCY_UNIT_KEY);
    }

    public String getBillingType() {
        return billingType;
    }

    public void setBillingType(String billingType) {
        this.billingType = billingType;
    }

    public String getCurrencyUnit() {
        return currencyUnit;
    }

    public void setCurrencyUnit(String currencyUnit) {
        this.currencyUnit = currencyUnit;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {

        // Adds the two billing fields to the token-only object from the base class; a null field
        // drops its key.
        JSONObject result = super.toJSONObject();

        result.put(BILLING_TYPE_KEY, billingType);
        result.put(CURRENCY_UNIT_KEY,currencyUnit);

        return result;
    }
}
