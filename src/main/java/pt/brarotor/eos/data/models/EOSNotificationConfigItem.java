/*
 * Holds whether one notification channel type is enabled. It is read from and written to JSON
 * under the same two keys, on top of the base model's fields.
 */
package pt.brarotor.eos.data.models;

import org.json.JSONException;
import org.json.JSONObject;

public class EOSNotificationConfigItem extends EOSBaseModel {

    //region Instance Variables
    private static final String CHANNEL_TYPE_KEY = "channel_type";
    private static final String IS_ENABLED_KEY = "is_enabled";

    private static final long serialVersionUID = 8416731021079796139L;
    public String channel_type;
    public boolean is_enabled;
    //endregion

    //region Constructor
    public EOSNotificationConfigItem(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // Both keys are required: getString and getBoolean throw JSONException when either is
        // absent.
        this.channel_type = jsonObject.getString(CHANNEL_TYPE_KEY);
        this.is_enabled = jsonObject.getBoolean(IS_ENABLED_KEY);
    }
    //endregion

    //region Getters/Setters
    public String getChannelType() {
        return channel_type;
    }

    public void setChannelType(String channel_type) {
        this.channel_type = channel_type;
    }

    public boolean isEnabled() {
        return is_enabled;
    }

    public void setEnabled(boolean is_enabled) {
        this.is_enabled = is_enabled;
    }
    //endregion

    //region Public Instance Methods
    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Adds the two fields to what the base class writes, so the result can be read back by the
        // JSON constructor.
        JSONObject object = super.toJSONObject();

        object.put(CHANNEL_TYPE_KEY, this.channel_type);
        object.put(IS_ENABLED_KEY, this.is_enabled);

        return object;
    }
    // endregion
}
