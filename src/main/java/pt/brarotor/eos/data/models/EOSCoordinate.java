package pt.brarotor.eos.data.models;

import java.io.Serializable;

/**
 * A latitude/longitude pair in degrees. Stored whole in an ORMLite SERIALIZABLE column, and read by
 * Gson from a point position's "coordinate" object, e.g. {"latitude": 38.71, "longitude": -9.14}.
 */
public class EOSCoordinate implements Serializable {

    private static final long serialVersionUID = 4721938475610293847L;

    private double latitude;
    private double longitude;

    public EOSCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Both values within their degree ranges; 0,0 is what an absent coordinate parses to, so it
     * does not count.
     */
    public boolean isValid() {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }
}
