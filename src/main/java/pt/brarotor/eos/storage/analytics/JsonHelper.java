/*
 * Helpers behind EventProperties: null-tolerant JSON building and enum-to-label mapping.
 */
package pt.brarotor.eos.storage.analytics;

import org.json.JSONObject;

class JsonHelper {

    /**
     * Creates the object when given null and swallows put failures such as a non-finite number,
     * leaving that key out; callers always get the object back.
     */
    public static JSONObject put(JSONObject json, String key, Object value) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static String screenContextName(ScreenContext context) {
        // A null argument throws NullPointerException from the switch.
        switch (context) {
            case NewParking:
                return "New parking";
            case Vehicles:
                return "Vehicles";
            default:
                return "UnexpectedContext";
        }
    }

    public static String entryPointName(EntryPoint entryPoint) {
        switch (entryPoint) {
            case NewParking:
                return "New parking";
            case Settings:
                return "Settings";
            default:
                return "UnexpectedContext";
        }
    }
}
