/*
 * Stores one GeoJSON position as a fixed three-slot array in longitude, latitude, altitude order,
 * and fills absent values with zero. Equality, hashing, text and parcel form all use that whole
 * array, so a 2D input and a 3D input with altitude 0 compare equal.
 */
package libs.com.cocoahero.android.geojson;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class Position implements Parcelable, Serializable
{
    private final double[] a;

    /**
     * Accepts only arrays of length 2 or 3; any other length leaves all three values at zero, and
     * a null array throws NullPointerException. Example: {-9.1, 38.7} becomes {-9.1, 38.7, 0}.
     */
    public Position(double[] coordinates)
    {
        this.a = new double[3];

        if (coordinates.length == 2)
        {
            this.a[0] = coordinates[0];
            this.a[1] = coordinates[1];
        }
        else if (coordinates.length == 3)
        {
            this.a[0] = coordinates[0];
            this.a[1] = coordinates[1];
            this.a[2] = coordinates[2];
        }
    }

    public Position(JSONArray array)
    {
        this.a = new double[3];
        // optDouble yields 0 for a missing or non-numeric element, so short or malformed arrays
        // still give a full three-value position.
        this.a[0] = array.optDouble(0, 0);
        this.a[1] = array.optDouble(1, 0);
        this.a[2] = array.optDouble(2, 0);
    }

    public double getLatitude()
    {
        return this.a[1];
    }

    public double getLongitude()
    {
        return this.a[0];
    }

    public double getAltitude()
    {
        return this.a[2];
    }

    public JSONArray toJSON() throws JSONException
    {
        JSONArray arr = new JSONArray();

        // Writing index 1 first pads index 0 with null, which the next put replaces; the result
        // always has three elements in the order longitude, latitude, altitude.
        arr.put(1, this.getLatitude());
        arr.put(0, this.getLongitude());
        arr.put(2, this.getAltitude());

        return arr;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        else if (!(o instanceof Position))
        {
            return false;
        }

        Position position = (Position)o;

        return Arrays.equals(this.a, position.a);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(this.a);
    }

    @Override
    public String toString()
    {
        return Arrays.toString(this.a);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeDoubleArray(this.a);
    }

    private Position(Parcel parcel)
    {
        // The parcel always holds the three stored values, so this goes through the length-3
        // branch of the array constructor.
        this(parcel.createDoubleArray());
    }

    public static final Parcelable.Creator<Position> CREATOR = new Parcelable.Creator<Position>()
    {
        public Position createFromParcel(Parcel parcel)
        {
            return new Position(parcel);
        }

        public Position[] newArray(int i)
        {
            return new Position[i];
        }
    };
}
