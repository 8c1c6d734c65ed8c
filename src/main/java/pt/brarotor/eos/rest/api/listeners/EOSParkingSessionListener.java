/*
 * Callback type that delivers one EOSParkingSession or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.data.models.EOSParkingSession;

public interface EOSParkingSessionListener
        extends EOSRestApiResponseListener<EOSParkingSession> {
}
