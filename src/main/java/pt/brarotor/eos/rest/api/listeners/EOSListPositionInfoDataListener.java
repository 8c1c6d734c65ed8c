/*
 * Callback type that delivers a list of EOSPositionInfoData or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.List;

import pt.brarotor.eos.data.models.EOSPositionInfoData;

public interface EOSListPositionInfoDataListener
        extends EOSRestApiResponseListener<List<EOSPositionInfoData>> {
}
