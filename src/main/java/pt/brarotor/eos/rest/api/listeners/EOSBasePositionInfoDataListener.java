/*
 * Callback type that delivers one EOSBasePositionInfoData or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import pt.brarotor.eos.data.models.EOSBasePositionInfoData;

public interface EOSBasePositionInfoDataListener
        extends EOSRestApiResponseListener<EOSBasePositionInfoData> {}
