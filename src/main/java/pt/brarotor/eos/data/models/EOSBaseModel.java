/*
 * Base for the persisted and JSON-backed models: each one is keyed by a token string, which acts
 * as the ORMLite id column and as the "token" JSON field. Subclasses read the token through the
 * JSONObject constructor, and extend toJSONObject by starting from the object it returns.
 */
package pt.brarotor.eos.data.models;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EOSBaseModel implements Serializable {

    private static final long serialVersionUID = 8201382166647220607L;

    public static final String tokenKey = "token";
    /**
     * The token is the primary key and is indexed, so two rows with the same token are the same
     * record in the database.
     */
    @DatabaseField(id = true, columnName = tokenKey, index = true)
    protected String token;

    public EOSBaseModel(){
        //needed by ormlite
    }

    /**
     * Throws JSONException when "token" is missing, so every model built from JSON must carry one.
     */
    public EOSBaseModel(JSONObject jsonObject) throws  JSONException {
        this.token = jsonObject.getString(tokenKey);
    }

    public String getToken(){
        return token;
    }

    public JSONObject toJSONObject() throws JSONException {

        JSONObject result = new JSONObject();
        // With a null token, put removes the key, so the output has no "token" field at all.
        result.put(tokenKey,token);

        return result;
    }
}
