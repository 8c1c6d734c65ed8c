/*
 * Callback type that delivers an EOSMunicipalContextResponse or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.rest.api.responseobjects.EOSMunicipalContextResponse;

public interface EOSGeoDataListener extends EOSRestApiResponseListener<EOSMunicipalContextResponse> {}
