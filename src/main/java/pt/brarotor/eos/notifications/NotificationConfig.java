/*
 * Supplies the push library with its settings: the GCM sender id from AppConfig, the app's shared
 * preferences for storing registration state, and a log tag. Once registration succeeds, the
 * registration id identifies the user in Mixpanel.
 */
package pt.brarotor.eos.notifications;

import android.content.SharedPreferences;

import libs.com.blissapplications.android.push.PushConfig;

import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.utils.AppConfig;

public class NotificationConfig extends PushConfig {

    @Override
    public String getSenderId() {
        return AppConfig.getGcmSenderId();
    }

    @Override
    public SharedPreferences getSharedPreferences() {

        return PreferencesStore.getInstance().getPreferences();
    }

    @Override
    public void onRegistered() {
        MixpanelTracker.getInstance().identifyUser(getRegistrationId());
    }

    @Override
    public String getLogTag() {
        return "telpark";
    }
}
