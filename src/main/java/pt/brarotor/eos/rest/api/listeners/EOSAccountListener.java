/*
 * Callback type that delivers an EOSAccount result or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.data.models.EOSAccount;

public interface EOSAccountListener extends EOSRestApiResponseListener<EOSAccount> {
}
