package libs.com.cocoahero.android.geojson;

import org.json.JSONObject;

public abstract class Geometry extends GeoJSONObject
{
    public Geometry()
    {
        super();
    }

    public Geometry(JSONObject json)
    {
        super(json);
    }
}
