/*
 * Reads a string value from a JSONObject, giving the fallback when the key is missing or JSON
 * null.
 */
package libs.com.cocoahero.android.geojson.util;

import org.json.JSONObject;

public class JSONUtils {

    public static String optString(JSONObject json, String key)
    {
        return optString(json, key, null);
    }

    public static String optString(JSONObject json, String key, String fallback)
    {
        if(json != null)
        {
            // isNull is true for both absent keys and explicit JSON null, so neither reaches
            // optString.
            if (!json.isNull(key))
            {
                return json.optString(key, fallback);
            }
            else
            {
                return fallback;
            }
        }
        else
        {
            // A null object returns null, ignoring any fallback.
            return null;
        }
    }
}
