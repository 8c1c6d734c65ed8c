/*
 * Carries one parking choice (zone, vehicle, tariff code and duration) as public fields of a
 * Serializable object. It is built either empty or all at once, and the constructor takes the
 * tariff code before the duration.
 */
package pt.brarotor.eos.activities.parking.session;

import java.io.Serializable;

import pt.brarotor.eos.data.models.EOSVehicle;

public class ParkingSelection implements Serializable {

    public String zone;
    public EOSVehicle vehicle;
    public int duration;
    public String tariffCode;

    public ParkingSelection() {
    }

    public ParkingSelection(String zone, EOSVehicle vehicle, String tariffCode, int duration) {
        this.zone = zone;
        this.tariffCode = tariffCode;
        this.vehicle = vehicle;
        this.duration = duration;
    }

}
