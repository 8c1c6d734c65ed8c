/*
 * Callback type that delivers EOSBillingDetails or an EOSError to callers.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.data.models.EOSBillingDetails;

public interface EOSBillingDetailsListener
        extends EOSRestApiResponseListener<EOSBillingDetails> {}
