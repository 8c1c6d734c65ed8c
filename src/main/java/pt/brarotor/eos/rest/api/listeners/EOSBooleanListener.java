/*
 * Callback type that delivers a Boolean result or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

public interface EOSBooleanListener
        extends EOSRestApiResponseListener<Boolean> {
}
