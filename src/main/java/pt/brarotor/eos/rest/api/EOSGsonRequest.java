/*
 * Volley request whose response is mapped by Gson, with the API's headers, server-time capture and
 * token-refresh retries added. Each request sends the client token and, when a user session
 * exists, the user token. Each parsed response stores its X-SERVER-NOW header as the server date.
 * When an error looks like an authentication failure on a non-login URL, deliverError asks
 * EOSContentManager to refresh the token with this same request instead of reporting the error,
 * until the retry count reaches its maximum. onFinish is left empty so the listeners survive that
 * reuse.
 */
package pt.brarotor.eos.rest.api;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import libs.com.android.volley.toolbox.GsonRequest;
import libs.com.blissapplications.android.utils.Logger;

import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSRestConstants;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.utils.AppConfig;
import pt.brarotor.eos.utils.DateTimeUtils;

public class EOSGsonRequest<T> extends GsonRequest<T> {

    private static final String TAG = "EOSGsonRequest";

    /**
     * Defaults to false; only the constructor that takes an isIdempotent flag sets it.
     */
    private boolean isIdempotent; // A POST is usually not idempotent, unless it is stated otherwise.

    public int getMaxNumberOfRetries() {
        return maxNumberOfRetries;
    }

    /**
     * Cap on refresh attempts triggered by authentication errors; it is 3 by default and changed
     * by setNumberOfRetries.
     */
    private int maxNumberOfRetries;

    /**
     * Counts deliverError calls on this instance, and the count carries over when the same request
     * is reused after a token refresh.
     */
    private int retriedTimes;

    private Request.Priority priority;

    public EOSGsonRequest(int method, String url, Class<T> clazz,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, new EOSRetryPolicy(), listener, errorListener);
        // init runs after super in both base constructors, so caching is off, the counters are
        // reset and priority is NORMAL for every constructor path.
        init();
    }

    public EOSGsonRequest(int method, String url, Class<T> clazz, String jsonString,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, jsonString, new EOSRetryPolicy(), listener, errorListener);
        init();
    }

    public EOSGsonRequest(int method, String url, Class<T> clazz,
                          Response.Listener<T> listener, Response.ErrorListener errorListener, Request.Priority priority) {
        this(method, url, clazz, listener, errorListener);
        // Assigned after this(...) because init resets priority to NORMAL.
        this.priority = priority;
    }

    public EOSGsonRequest(int method, String url, Class<T> clazz, String jsonString, boolean isIdempotent,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, clazz, jsonString, listener, errorListener);

        // Assigned after the chained constructor; init does not touch this field.
        this.isIdempotent = isIdempotent;
    }


    private void init() {
        setShouldCache(false);
        maxNumberOfRetries = 3;
        retriedTimes = 0;
        priority = Request.Priority.NORMAL;

    }

    /**
     * hasRequestReachedTTL reads this field on each error, so a change takes effect on the next
     * error.
     */
    public void setNumberOfRetries(int numberOfRetries) {
        this.maxNumberOfRetries = numberOfRetries;
    }

    public boolean isIdempotent() {
        return isIdempotent;
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        Logger.log(TAG, "requested: " + getUrl());

        // A missing headers map or header gives null, which storeServerDate only logs.
        String xServerNow = response.headers == null? null: response.headers.get("X-SERVER-NOW");

        storeServerDate(xServerNow);

        // The server date is captured before parsing, so it is stored even when the body then
        // fails to parse.
        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        Map<String, String> headers = new HashMap<String, String>();

        headers.put("X-EOS-CLIENT-TOKEN", AppConfig.getApiToken());
        // The stored authorization token is read twice. If it is present, its session token is
        // added; otherwise only the client token is sent.
        if (PreferencesStore.getInstance().getUserAccountAuthorizationToken() != null) {
            headers.put("X-EOS-USER-TOKEN", PreferencesStore.getInstance().getUserAccountAuthorizationToken().getUserSessionToken());
        }

        return headers;
    }

    private void storeServerDate(String xServerNow) {
        // Stores server date & time
        if (xServerNow == null || xServerNow.length() == 0) {
            Log.e("telpark", "No X-SERVER-NOW detected on request headers");
            return;
        }

        // When parsing gives null, the previously stored server date is kept.
        Date serverDateTime = DateTimeUtils.getInstance().parseIsoDate(xServerNow);
        if (serverDateTime != null) {
            PreferencesStore.getInstance().setServerDate(serverDateTime);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // The counter goes up first. With the default maximum of 3, the first two authentication
        // errors trigger refreshes (counts 1 and 2 are below 3) and the third is delivered (count
        // 3 reaches it).
        incrementRetriedTimes();

        Logger.log(TAG, "deliveryError: contains login - " + getUrl());
        Logger.log(TAG, "deliveryError: getLocalizedMessage - " + error.getLocalizedMessage());
        Logger.log(TAG, "deliveryError: logginhammer1 ");
        boolean needsRefreshToken = needsRefreshToken(error);

        // Passes this request to EOSContentManager.refreshToken and returns without calling the
        // error listener.
        if (needsRefreshToken && !hasRequestReachedTTL()) {
            Log.d("telpark", "Retrying again");
            EOSContentManager.getInstance().refreshToken(this, 1);
        } else if (needsRefreshToken && hasRequestReachedTTL()) {
            Logger.log(TAG, "needs token refresh and the retried times are at least the max number of retries...");
            super.deliverError(error);
        } else {
            super.deliverError(error);
        }
    }

    @Override
    protected void onFinish() {
        // Volley drops the error listener when a request finishes, but this request is queued
        // again after a token refresh, so the listener is kept for its later answer.
    }

    private boolean needsRefreshToken(VolleyError error) {


        boolean needsRefreshToken = false;

        // This is a substring check, so any URL containing the login URL, including longer paths
        // under it, never triggers a refresh.
        boolean isLoginCalled = getUrl().contains(EOSRestConstants.LOGIN); // detects that the call was on login, if yes, do not refresh

        if (!isLoginCalled && error instanceof NoConnectionError && error.getLocalizedMessage() != null) {

            // Matched against the exact text of the underlying IOException message, so different
            // wording does not trigger a refresh.
            if (error.getLocalizedMessage().equals("java.io.IOException: No authentication challenges found") ||
                    error.getLocalizedMessage().equals("java.io.IOException: Received authentication challenge is null")) {

                needsRefreshToken = true;
            }
        }

        // Any AuthFailureError on a non-login URL also triggers a refresh, whatever its message.
        needsRefreshToken |= !isLoginCalled && error instanceof AuthFailureError;

        Log.e("telpark", "needsRefreshToken: " + needsRefreshToken);

        return needsRefreshToken;
    }

    public void incrementRetriedTimes() {
        this.retriedTimes++;
    }

    public int getRetriesTimes() {
        return this.retriedTimes;
    }

    /**
     * True once retriedTimes reaches maxNumberOfRetries; with a maximum of 0 it is true on the
     * first error.
     */
    public boolean hasRequestReachedTTL() {
        return (retriedTimes >= maxNumberOfRetries);
    }
}
