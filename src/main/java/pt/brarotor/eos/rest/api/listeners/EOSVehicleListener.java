/*
 * Callback type that delivers one EOSVehicle or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.data.models.EOSVehicle;

public interface EOSVehicleListener
        extends EOSRestApiResponseListener<EOSVehicle> {
}
