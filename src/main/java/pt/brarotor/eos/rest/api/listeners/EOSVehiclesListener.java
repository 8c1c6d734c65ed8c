/*
 * Callback type that delivers a list of EOSVehicle or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.List;

import pt.brarotor.eos.data.models.EOSVehicle;

public interface EOSVehiclesListener
        extends EOSRestApiResponseListener<List<EOSVehicle>> {
}
