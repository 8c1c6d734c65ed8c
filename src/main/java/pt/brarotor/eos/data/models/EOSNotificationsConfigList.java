/*
 * Holds the per-channel settings for one notification type, read from JSON or given as a list, and
 * written back to JSON. Lookups by channel go through getItems, which keys items by channel type.
 * getType turns the notification type string into an enum.
 */
package pt.brarotor.eos.data.models;

import java.util.ArrayList;
import java.util.HashMap;

import libs.com.blissapplications.android.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.brarotor.eos.data.enums.EOSChannelType;
import pt.brarotor.eos.data.enums.EOSNotificationType;

/**
 * The JSON constructor fills the items map and config_items, and the list constructor fills only
 * config_items. getItems builds the map from the list when it is needed.
 */
public class EOSNotificationsConfigList extends EOSBaseModel {

    //region Instance Variables
    public static final String PARKING_CREATE = "PARKING_CREATE";
    /**
     * Notification type strings that getType matches after upper-casing notif_type.
     */
    public static final String PARKING_CLOSED = "PARKING_CLOSED";
    public static final String PARKING_EXTENDED = "PARKING_EXTENDED";
    public static final String TIME_TO_END = "TIME_TO_END";
    public static final String OFFENSE_PAYED = "OFFENSE_PAYED";
    public static final String PARKING_INTERRUPTED = "PARKING_INTERRUPTED";
    private static final String NOTIFICATIONS_TYPE_KEY = "notif_type";
    private static final String CONFIG_ITEMS_KEY = "config_items";
    private static final long serialVersionUID = -2193122870470577666L;
    public String notif_type;
    /**
     * Keeps parse order and every entry, including repeated channel types.
     */
    public ArrayList<EOSNotificationConfigItem> config_items;
    /**
     * Transient, so it is null after deserialisation until getItems rebuilds it from config_items.
     */
    private transient HashMap<String, EOSNotificationConfigItem> items;
    //endregion

    //region Constructor
    public EOSNotificationsConfigList(ArrayList<EOSNotificationConfigItem> items) {
        // notif_type is not set here; getType calls toUpperCase on it, so it must be assigned
        // before getType is used.
        this.config_items = items;
    }

    public EOSNotificationsConfigList(JSONObject notificationsObject) throws JSONException {
        super(notificationsObject);

        // getString throws JSONException when notif_type is absent, while config_items is
        // optional.
        this.notif_type = notificationsObject.getString(NOTIFICATIONS_TYPE_KEY);

        if (!notificationsObject.isNull(CONFIG_ITEMS_KEY)) {
            JSONArray itemsArray = notificationsObject.getJSONArray(CONFIG_ITEMS_KEY);
            items = new HashMap<String, EOSNotificationConfigItem>(itemsArray.length());
            config_items = new ArrayList<EOSNotificationConfigItem>(itemsArray.length());

            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject itemJSONObject = itemsArray.getJSONObject(i);

                EOSNotificationConfigItem item = new EOSNotificationConfigItem(itemJSONObject);

                // A repeated channel type replaces the earlier entry in the map, while the list
                // keeps both.
                items.put(item.getChannelType(), item);
                config_items.add(item);
            }
        }
    }
    //endregion

    //region Getters/Setters
    public String getNotificationType() {
        return notif_type;
    }

    public HashMap<String, EOSNotificationConfigItem> getItems() {
        // The map is built once, and only when a list exists; with neither, null is returned.
        if (items == null && this.config_items != null) {
            items = new HashMap<String, EOSNotificationConfigItem>(this.config_items.size());
            for (EOSNotificationConfigItem item : this.config_items) {
                items.put(item.getChannelType(), item);
            }
        }

        return items;
    }

    public EOSNotificationType getType() {
        EOSNotificationType notificationType;

        // Upper-casing lets "time_to_end" match TIME_TO_END; any string not listed yields Unknown.
        switch (notif_type.toUpperCase()) {
            case TIME_TO_END:
                notificationType = EOSNotificationType.TimeToEnd;
                break;
            case PARKING_CLOSED:
                notificationType = EOSNotificationType.ParkingClosed;
                break;
            case PARKING_CREATE:
                notificationType = EOSNotificationType.ParkingCreate;
                break;
            case PARKING_EXTENDED:
                notificationType = EOSNotificationType.ParkingExtended;
                break;
            case PARKING_INTERRUPTED:
                notificationType = EOSNotificationType.ParkingInterrupted;
                break;
            case OFFENSE_PAYED:
                notificationType = EOSNotificationType.OffensePayed;
                break;
            default:
                notificationType = EOSNotificationType.Unknown;
        }

        return notificationType;
    }
    //endregion

    //region Public Instance Methods
    public EOSNotificationConfigItem getConfigItemForChannelType(EOSChannelType channelType) {
        String type = EOSChannelType.getKeyForChannelType(channelType);

        EOSNotificationConfigItem configItem = null;

        // Returns null when the channel type has no key, when there are no items, or when no item
        // has that channel type.
        if (!StringUtils.isEmpty(type) && getItems() != null) {
            configItem = getItems().get(type);
        }

        return configItem;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject object = super.toJSONObject();

        // Items are written from the map, so a repeated channel type appears once and order
        // follows the HashMap, not config_items; an empty set leaves the key out.
        if (getItems() != null && getItems().size() > 0) {
            JSONArray arrayItems = new JSONArray();

            for (EOSNotificationConfigItem item : getItems().values()) {
                arrayItems.put(item.toJSONObject());
            }

            object.put(CONFIG_ITEMS_KEY, arrayItems);
        }

        object.put(NOTIFICATIONS_TYPE_KEY, this.notif_type);

        return object;
    }
    //endregion
}
