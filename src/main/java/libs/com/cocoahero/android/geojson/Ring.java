/*
 * A PositionList subtype that Polygon uses for each ring. It adds no behavior beyond its own
 * parcel CREATOR, which rebuilds Ring instances rather than PositionList ones.
 */
package libs.com.cocoahero.android.geojson;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

public class Ring extends PositionList {

    public Ring() {
        super();
    }

    public Ring(JSONArray json) {
        super(json);
    }

    protected Ring(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Ring> CREATOR
            = new Parcelable.Creator<Ring>() {
        public Ring createFromParcel(Parcel in) {
            return new Ring(in);
        }

        public Ring[] newArray(int size) {
            return new Ring[size];
        }
    };
}
