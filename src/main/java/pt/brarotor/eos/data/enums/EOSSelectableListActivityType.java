/*
 * Names the kinds of selectable list screen, and lets a value be put into an Android Parcel and
 * read back as a single int holding its ordinal.
 */
package pt.brarotor.eos.data.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum EOSSelectableListActivityType implements Parcelable {

    COUNTRY_PLATES,
    COUNTRY,
    LANGUAGE,
    VEHICLE,
    MUNICIPAL_CONTEXT,
    MUNICIPAL_CONTEXT_OFFENCE,
    BASE_POSITION_INFO,
    COST_TIME,
    COST_TIME_EXTENSION,
    PARKING_COUNTRIES,
    OFFENCE_COUNTRIES;

    public static final Parcelable.Creator<EOSSelectableListActivityType> CREATOR = new Parcelable.Creator<EOSSelectableListActivityType>() {

        @Override
        public EOSSelectableListActivityType[] newArray(int size) {
            return new EOSSelectableListActivityType[size];
        }

        @Override
        public EOSSelectableListActivityType createFromParcel(Parcel source) {
            // Reads back the ordinal written by writeToParcel, so the order of the constants must
            // match on both sides; adding or moving a constant changes which value an int stands
            // for, and an int outside the range throws ArrayIndexOutOfBoundsException.
            return EOSSelectableListActivityType.values()[source.readInt()];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, and the Parcel flags are ignored.
        dest.writeInt(ordinal());
    }


}
