/*
 * Models a GeoJSON polygon as an ordered list of rings parsed from nested coordinate arrays. It
 * reads them from a bare array or from the coordinates member of a geometry object, and writes
 * them back under coordinates on top of the base serialization.
 */
package libs.com.cocoahero.android.geojson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Polygon extends Geometry
{
    /**
     * This is the live ring list that getRings hands out; setRings clears and refills it in place.
     */
    private final List<Ring> a;

    public Polygon()
    {
        this.a = new ArrayList<>();
    }

    public Polygon(JSONArray json)
    {
        this();

        this.setRings(json);
    }

    public Polygon(JSONObject json)
    {
        super(json);

        this.a = new ArrayList<>();
        // A missing or non-array coordinates member gives null here, which leaves the polygon with
        // no rings.
        this.setRings(json.optJSONArray("coordinates"));
    }

    public List<Ring> getRings()
    {
        return this.a;
    }

    public void setRings(JSONArray json)
    {
        this.a.clear();

        if (json != null)
        {
            for (int r = 0; r < json.length(); r++)
            {
                JSONArray ringJSON = json.optJSONArray(r);

                // Entries that are not arrays are skipped, so the ring count can be smaller than
                // json.length().
                if (ringJSON != null)
                {
                    this.a.add(new Ring(ringJSON));
                }
            }
        }
    }

    @Override
    public String getType()
    {
        return "Polygon";
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = super.toJSON();

        JSONArray ringsJSON = new JSONArray();
        for (Ring ring : this.a)
        {
            ringsJSON.put(ring.toJSON());
        }

        json.put("coordinates", ringsJSON);

        return json;
    }

    public static final Parcelable.Creator<Polygon> CREATOR
            = new Parcelable.Creator<Polygon>()
    {
        public Polygon createFromParcel(Parcel in)
        {
            // The shared reader decides which class to build; the cast assumes the parcel holds a
            // polygon.
            return (Polygon) GeoJSONObject.readParcel(in);
        }

        public Polygon[] newArray(int size)
        {
            return new Polygon[size];
        }
    };
}
