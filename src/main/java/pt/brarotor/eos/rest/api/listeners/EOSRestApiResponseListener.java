/*
 * Shared callback: receives a typed result or an EOSError; error paths pass null.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.rest.EOSError;

public interface EOSRestApiResponseListener<T> {
    void onResult(T result, EOSError error);
}
