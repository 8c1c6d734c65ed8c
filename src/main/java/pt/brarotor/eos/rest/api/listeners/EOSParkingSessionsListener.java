/*
 * Callback type that delivers a list of EOSParkingSession or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.List;

import pt.brarotor.eos.data.models.EOSParkingSession;

public interface EOSParkingSessionsListener
        extends EOSRestApiResponseListener<List<EOSParkingSession>> {
}
