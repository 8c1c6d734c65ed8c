/*
 * Callback type that delivers a list of EOSMunicipalContextData items or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.List;

import pt.brarotor.eos.data.models.EOSMunicipalContextData;

public interface EOSListMunicipalContextDataListener
        extends EOSRestApiResponseListener<List<EOSMunicipalContextData>> {}
