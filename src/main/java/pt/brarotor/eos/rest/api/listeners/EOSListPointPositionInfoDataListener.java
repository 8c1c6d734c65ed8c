/*
 * Callback type that delivers a list of EOSPointPositionInfoData items or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.List;

import pt.brarotor.eos.data.models.EOSPointPositionInfoData;

public interface EOSListPointPositionInfoDataListener
        extends EOSRestApiResponseListener<List<EOSPointPositionInfoData>> {
}
