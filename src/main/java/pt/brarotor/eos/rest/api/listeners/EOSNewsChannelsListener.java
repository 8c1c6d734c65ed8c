/*
 * Callback type that delivers a list of EOSNewsChannel or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.List;

import pt.brarotor.eos.data.models.EOSNewsChannel;

public interface EOSNewsChannelsListener
        extends EOSRestApiResponseListener<List<EOSNewsChannel>> {
}
