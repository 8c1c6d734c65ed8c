/*
 * Callback type that delivers a list of EOSBasePositionInfoData or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.List;

import pt.brarotor.eos.data.models.EOSBasePositionInfoData;

public interface EOSListBasePositionInfoDataListener extends EOSRestApiResponseListener<List<EOSBasePositionInfoData>> {}
