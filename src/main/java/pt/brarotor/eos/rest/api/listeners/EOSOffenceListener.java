/*
 * Callback type that delivers one EOSOffenceInformation or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.data.models.EOSOffenceInformation;

public interface EOSOffenceListener
        extends EOSRestApiResponseListener<EOSOffenceInformation> {
}
