package pt.brarotor.eos.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import pt.brarotor.eos.data.models.EOSCoordinate;

public class LocationUtils {

    /**
     * Return last known phone's location
     * @param context Context
     * @return Last phone's location
     */
    public static Location getLastKnownLocation(Context context) {

        // getLastKnownLocation needs location permission, or it throws a SecurityException.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location localGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location localNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        long GPSLocationTime = 0;
        if (localGPS != null) { GPSLocationTime = localGPS.getTime(); }

        long NetLocationTime = 0;
        if (localNetwork != null) {
            NetLocationTime = localNetwork.getTime();
        }

        // Returns whichever fix is newer. On a tie, including both providers having no fix, the
        // network result wins, so the result can be null.
        if ( NetLocationTime < GPSLocationTime ) {
            return localGPS;
        }
        else {
            return localNetwork;
        }
    }

    /**
     * Convert Location to LatLng format
     * @param loc Location to be converted
     * @return Converted location in LatLng format
     */
    public static LatLng toLatLng(Location loc) {
        // loc must be non-null.
        return new LatLng(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Convert EOSCoordinate to LatLng format
     * @param loc EOSCoordinate to be converted
     * @return Converted location in LatLng format
     */
    public static LatLng toLatLng(EOSCoordinate loc) {
        // loc must be non-null.
        return new LatLng(loc.getLatitude(), loc.getLongitude());
    }

}
