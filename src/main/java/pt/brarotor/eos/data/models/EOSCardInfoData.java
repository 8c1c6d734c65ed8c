/*
 * Payment card record read from JSON, holding the account and card tokens, a masked number, a type
 * and an expiry string. It writes back under the same keys, and can turn the expiry string into a
 * Date using the app's short month-year format.
 */
package pt.brarotor.eos.data.models;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pt.brarotor.eos.utils.DateTimeUtils;

public class EOSCardInfoData extends EOSBaseModel {


    private static final long serialVersionUID = -3628107536984509731L;

    /**
     * The keys are instance constants, and they are shared by the constructor and toJSONObject so
     * that reading and writing use the same names.
     */
    private final String ACCOUNT_TOKEN_KEY = "account_token";
    private final String CARD_TOKEN_KEY = "card_token";
    private final String EXPIRATION_DATE_KEY = "exp_date";
    private final String NUMBER_KEY = "number";
    private final String TYPE_KEY = "type";

    public String account_token;
    public String card_token;
    public String exp_date;
    public String number;
    public String type;

    /**
     * Every listed key is required: getString throws JSONException when one is missing, so a
     * partial card object is rejected whole.
     */
    public EOSCardInfoData(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        account_token = jsonObject.getString(ACCOUNT_TOKEN_KEY);
        card_token = jsonObject.getString(CARD_TOKEN_KEY);
        exp_date = jsonObject.getString(EXPIRATION_DATE_KEY);
        number = jsonObject.getString(NUMBER_KEY);
        type = jsonObject.getString(TYPE_KEY);

    }

    public String getAccountToken() {
        return account_token;
    }

    public String getCardToken() {
        return card_token;
    }

    public String getExpirationDate() {
        return exp_date;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    /**
     * Parses exp_date with the shared month-year format from DateTimeUtils; a string that does not
     * match is logged and gives null, so callers must handle a null Date.
     */
    public Date getExpirationDateValue(){
        Date result = null;
        try {
            SimpleDateFormat sdf = DateTimeUtils.getInstance().getShortMonthYearFormat();
            result = sdf.parse(exp_date);
        } catch (ParseException e) {
            Log.d("telpark", "error parsing card expiration date");
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {

        // Writes the same five keys the constructor reads on top of the token, so the output can
        // be read back by the constructor.
        JSONObject result = super.toJSONObject();

        result.put(ACCOUNT_TOKEN_KEY, account_token);
        result.put(CARD_TOKEN_KEY, card_token);
        result.put(EXPIRATION_DATE_KEY, exp_date);
        result.put(NUMBER_KEY, number);
        result.put(TYPE_KEY, type);

        return result;
    }
}
