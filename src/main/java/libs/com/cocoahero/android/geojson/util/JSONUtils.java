package libs.com.cocoahero.android.geojson.util;

import org.json.JSONObject;

public class JSONUtils {

    public static String a(JSONObject json, String key)
    {
        return a(json, key, null);
    }

    public static String a(JSONObject json, String key, String fallback)
    {
        if(json != null)
        {
            if (!json.isNull(key))
            {
                String s = json.optString(key, fallback);

                return s;
            }
            else
            {
                return fallback;
            }
        }
        else
        {
            return null;
        }
    }
}
