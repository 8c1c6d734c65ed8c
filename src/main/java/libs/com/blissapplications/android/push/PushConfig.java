package libs.com.blissapplications.android.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Push registration of the app. The registration id is kept in getSharedPreferences(); once a new
 * one is obtained, onRegistered() is called.
 */
public abstract class PushConfig {

    private static final String PROPERTY_REG_ID = "registration_id";

    public abstract String getSenderId();

    public abstract SharedPreferences getSharedPreferences();

    public abstract void onRegistered();

    public abstract String getLogTag();

    /**
     * Requests a registration id when none is stored yet. Always true: the app may go on while
     * the registration is missing.
     */
    public boolean checkReady(Activity activity) {
        if (getRegistrationId().length() == 0) {
            requestDeviceToken(activity);
        }
        return true;
    }

    /**
     * The stored registration id, or "" when there is none.
     */
    public String getRegistrationId() {
        return getSharedPreferences().getString(PROPERTY_REG_ID, "");
    }

    /**
     * Same as getRegistrationId(): never null, "" when not registered.
     */
    public String getDeviceToken() {
        return getRegistrationId();
    }

    /**
     * Registers with the push service for getSenderId() and stores the id it gives. On failure
     * the error is logged and nothing is stored.
     */
    public void requestDeviceToken(Context context) {
        try {
            String registrationId = GoogleCloudMessaging.getInstance(context).register(getSenderId());
            getSharedPreferences().edit().putString(PROPERTY_REG_ID, registrationId).commit();
            Log.i(getLogTag(), "Device registered, registration id: " + registrationId);
            onRegistered();
        } catch (IOException e) {
            Log.e(getLogTag(), "Push registration failed", e);
        }
    }
}
