/*
 * Callback type that delivers EOSFaresData or an EOSError to callers.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.data.models.EOSFaresData;

public interface EOSFaresDataListener extends EOSRestApiResponseListener<EOSFaresData> {}
