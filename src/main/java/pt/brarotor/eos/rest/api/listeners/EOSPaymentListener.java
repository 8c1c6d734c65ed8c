/*
 * Callback type that delivers a list of EOSPayment or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.List;

import pt.brarotor.eos.data.models.EOSPayment;

public interface EOSPaymentListener
        extends EOSRestApiResponseListener<List<EOSPayment>> {
}
