/*
 * Callback that receives only an EOSError, with no result value.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.rest.EOSError;

public interface EOSErrorListener {
    void onErrorResponse(EOSError error);
}
