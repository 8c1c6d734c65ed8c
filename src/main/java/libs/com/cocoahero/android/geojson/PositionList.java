/*
 * Keeps an ordered, mutable list of positions that can be filled from a JSON array of coordinate
 * arrays or from another list. It can also be serialized back to a JSON array and passed through a
 * Parcel as a typed list.
 */
package libs.com.cocoahero.android.geojson;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PositionList implements Parcelable, Serializable
{
    /**
     * getPositions hands out this list itself, so changes made by callers show up in later toJSON
     * and parcel output.
     */
    private final List<Position> a;

    public PositionList()
    {
        this.a = new ArrayList<>();
    }

    public PositionList(JSONArray json)
    {
        this();

        this.setPositions(json);
    }

    public List<Position> getPositions()
    {
        return this.a;
    }

    public void setPositions(JSONArray json)
    {
        this.a.clear();

        if (json != null)
        {
            // Non-array entries are skipped, and a null array leaves the list empty.
            for (int i = 0; i < json.length(); i++)
            {
                JSONArray positionJSON = json.optJSONArray(i);

                if (positionJSON != null)
                {
                    this.a.add(new Position(positionJSON));
                }
            }
        }
    }

    public void setPositions(List<Position> positions)
    {
        this.a.clear();

        if (positions != null)
        {
            // Copies the element references into this list; a null argument just empties it.
            this.a.addAll(positions);
        }
    }

    public JSONArray toJSON() throws JSONException
    {
        JSONArray json = new JSONArray();
        for (Position position : this.a)
        {
            json.put(position.toJSON());
        }

        return json;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeTypedList(this.a);
    }

    protected PositionList(Parcel parcel)
    {
        this.a = new ArrayList<>();
        // The list must exist before setPositions runs, because that method clears it first;
        // entries come back in the order writeTypedList wrote them.
        this.setPositions(parcel.createTypedArrayList(Position.CREATOR));
    }

    public static final Parcelable.Creator<PositionList> CREATOR = new Parcelable.Creator<PositionList>()
    {
        public PositionList createFromParcel(Parcel parcel)
        {
            return new PositionList(parcel);
        }

        public PositionList[] newArray(int i)
        {
            return new PositionList[i];
        }
    };
}
