/*
 * Callback type that delivers a list of EOSOffenceInformation or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.List;

import pt.brarotor.eos.data.models.EOSOffenceInformation;

public interface EOSOffencesListener
        extends EOSRestApiResponseListener<List<EOSOffenceInformation>> {
}
