/*
 * Callback type that delivers a map from string keys to EOSNotificationsConfigList, or an
 * EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.HashMap;

import pt.brarotor.eos.data.models.EOSNotificationsConfigList;

public interface EOSNotificationsMapListener extends EOSRestApiResponseListener<HashMap<String,EOSNotificationsConfigList>> {}
