/*
 * Callback type that delivers a list of EOSHistoryParkingSession items or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.List;

import pt.brarotor.eos.data.models.EOSHistoryParkingSession;

public interface EOSParkingSessionHistoryListener
        extends EOSRestApiResponseListener<List<EOSHistoryParkingSession>> {
}
