package libs.com.cocoahero.android.geojson;

import org.json.JSONObject;

import libs.com.cocoahero.android.geojson.util.JSONUtils;

public class GeoJSON
{
    /**
     * Builds the object named by the "type" member. The fork has only Polygon, so any other type
     * gives null.
     */
    public static GeoJSONObject parse(JSONObject json)
    {
        String type = JSONUtils.optString(json, "type");

        if ("Polygon".equalsIgnoreCase(type))
        {
            return new Polygon(json);
        }

        return null;
    }
}
