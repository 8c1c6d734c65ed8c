/*
 * Holds the parking choice in progress (zone, vehicle, municipal context and vehicle index) as one
 * shared instance, and keeps it across restarts through PreferencesStore. save updates memory and
 * the stored selection together. load rebuilds the zone and municipal context from their stored
 * tokens through DataRepository, so what it finds depends on what that repository holds when load
 * runs.
 */
package pt.brarotor.eos.storage;

import pt.brarotor.eos.activities.parking.session.ParkingSelection;
import pt.brarotor.eos.data.database.DataRepository;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSVehicle;

public class ParkingState {

    private int vehicleIndex;
    private EOSVehicle vehicle;
    private EOSBasePositionInfoData positionInfo;
    private EOSMunicipalContextData municipalContext;

    public static ParkingState instance;

    /**
     * Creates the instance on first call with all fields empty; nothing is read from storage until
     * load is called.
     */
    public static ParkingState getInstance() {
        if (instance == null) {
            instance = new ParkingState();
        }

        return instance;
    }

    public void load() {
        ParkingSelection sel = PreferencesStore.getInstance().getLastParkingSession();
        // With no stored selection, the current fields are left unchanged.
        if (sel != null) {
            this.vehicle = sel.vehicle;
            // The index is read back from the selection's duration field.
            this.vehicleIndex = sel.duration;
            this.positionInfo = DataRepository.getInstance().findPositionByToken(sel.zone);
            this.municipalContext = DataRepository.getInstance().findMunicipalContextByToken(sel.tariffCode);
        }
    }

    public void save(EOSBasePositionInfoData zone, EOSVehicle vehicle, EOSMunicipalContextData municipalContext, int vehicleIndex) {
        this.positionInfo = zone;
        this.vehicle = vehicle;
        this.municipalContext = municipalContext;
        this.vehicleIndex = vehicleIndex;

        // zone and municipalContext must be non-null because their tokens are read here, after the
        // fields above have already been replaced.
        ParkingSelection sel = new ParkingSelection(zone.getToken(), vehicle, municipalContext.getToken(), vehicleIndex);
        PreferencesStore.getInstance().setLastParkingSession(sel);
    }

    public EOSBasePositionInfoData getPositionInfo() {
        return positionInfo;
    }

    public EOSMunicipalContextData getMunicipalContext() {
        return municipalContext;
    }

    public EOSVehicle getVehicle() {
        return vehicle;
    }

    public int getVehicleIndex() {
        return vehicleIndex;
    }
}
