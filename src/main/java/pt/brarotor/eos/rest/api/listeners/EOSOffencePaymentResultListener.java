/*
 * Callback type that delivers an EOSOffencePaymentResult or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.data.models.EOSOffencePaymentResult;

public interface EOSOffencePaymentResultListener
        extends EOSRestApiResponseListener<EOSOffencePaymentResult> {
}
