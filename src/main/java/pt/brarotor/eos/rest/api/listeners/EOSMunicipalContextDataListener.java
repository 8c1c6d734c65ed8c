/*
 * Callback type that delivers one EOSMunicipalContextData or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.data.models.EOSMunicipalContextData;

public interface EOSMunicipalContextDataListener
        extends EOSRestApiResponseListener<EOSMunicipalContextData> {
}
