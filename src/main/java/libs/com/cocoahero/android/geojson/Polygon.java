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
    private final List<Ring> a;

    public Polygon()
    {
        this.a = new ArrayList<>();
    }

    public Polygon(JSONArray json)
    {
        this();

        this.a(json);
    }

    public Polygon(JSONObject json)
    {
        super(json);

        this.a = new ArrayList<>();
        this.a(json.optJSONArray("coordinates"));
    }

    public List<Ring> c()
    {
        return this.a;
    }

    public void a(JSONArray json)
    {
        this.a.clear();

        if (json != null)
        {
            for (int r = 0; r < json.length(); r++)
            {
                JSONArray ringJSON = json.optJSONArray(r);

                if (ringJSON != null)
                {
                    this.a.add(new Ring(ringJSON));
                }
            }
        }
    }

    @Override
    public String a()
    {
        return "Polygon";
    }

    @Override
    public JSONObject b() throws JSONException
    {
        JSONObject json = super.b();

        JSONArray ringsJSON = new JSONArray();
        for (Ring position : this.a)
        {
            ringsJSON.put(position.b());
        }

        json.put("coordinates", ringsJSON);

        return json;
    }

    public static final Parcelable.Creator<Polygon> CREATOR
            = new Parcelable.Creator<Polygon>()
    {
        public Polygon createFromParcel(Parcel in)
        {
            return (Polygon) GeoJSONObject.a(in);
        }

        public Polygon[] newArray(int size)
        {
            return new Polygon[size];
        }
    };
}
