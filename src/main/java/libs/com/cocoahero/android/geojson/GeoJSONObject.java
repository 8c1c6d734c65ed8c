package libs.com.cocoahero.android.geojson;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every GeoJSON object of the fork. It declares no fields, because Gson reflects the
 * subclasses and a field name may appear only once in a class hierarchy.
 */
public abstract class GeoJSONObject implements Parcelable, Serializable
{
    public GeoJSONObject()
    {
    }

    public GeoJSONObject(JSONObject json)
    {
    }

    /**
     * The GeoJSON "type" member, e.g. "Polygon".
     */
    public abstract String getType();

    /**
     * The GeoJSON form of this object; subclasses add their members to it.
     */
    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();

        json.put("type", this.getType());

        return json;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        try
        {
            parcel.writeString(this.toJSON().toString());
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads back an object written by writeToParcel.
     */
    public static GeoJSONObject readParcel(Parcel parcel)
    {
        try
        {
            return GeoJSON.parse(new JSONObject(parcel.readString()));
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
    }
}
