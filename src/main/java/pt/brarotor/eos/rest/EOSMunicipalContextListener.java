/*
 * Callback type for REST responses that carry EOSMunicipalContextData; it adds no methods of its
 * own.
 */
package pt.brarotor.eos.rest;

import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.rest.api.listeners.EOSRestApiResponseListener;

public interface EOSMunicipalContextListener extends EOSRestApiResponseListener<EOSMunicipalContextData> {

}
