/*
 * Callback type that delivers EOSCardInfoData or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.data.models.EOSCardInfoData;

public interface EOSPaymentsCardInfoListener extends EOSRestApiResponseListener<EOSCardInfoData> {}
