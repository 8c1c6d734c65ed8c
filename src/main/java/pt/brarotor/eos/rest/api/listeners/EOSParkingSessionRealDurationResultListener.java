/*
 * Callback type that delivers an EOSParkingSessionRealDurationResult or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.data.models.EOSParkingSessionRealDurationResult;

public interface EOSParkingSessionRealDurationResultListener extends EOSRestApiResponseListener<EOSParkingSessionRealDurationResult> {}
