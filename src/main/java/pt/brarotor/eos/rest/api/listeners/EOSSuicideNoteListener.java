/*
 * Callback type that delivers an EOSSuicideNoteResponse or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.rest.api.responseobjects.EOSSuicideNoteResponse;

public interface EOSSuicideNoteListener extends EOSRestApiResponseListener<EOSSuicideNoteResponse> {}
