/*
 * Volley JSON-object request with the same API headers, server-time capture and token-refresh
 * retry flow as EOSGsonRequest, plus optional conditional-request support. The constructor that
 * takes a modified-since string and a request number enables 304 handling. It clears the stored
 * Last-Modified value for that number and sends the string as If-Modified-Since. A not-modified
 * response becomes a NotModifiedError; any other response stores its Last-Modified header under
 * the same number. Bodies are decoded as UTF-8 and parsed into a JSONObject, and decode or JSON
 * failures come back as ParseError.
 */
package pt.brarotor.eos.rest.api;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSRestConstants;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.utils.AppConfig;
import pt.brarotor.eos.utils.DateTimeUtils;

public class EOSJsonObjectRequest<T> extends JsonObjectRequest {

    private boolean isIdempotent; // A POST is usually not idempotent, unless it is stated otherwise.

    /**
     * True only when built with modifiedString and requestNumber; it gates 304 handling and
     * Last-Modified storage.
     */
    private boolean handlesNotModified;
    private String modifiedSince;
    /**
     * Slot in PreferencesStore that holds this request's Last-Modified value. It is 0 for the
     * other constructors, which never write to a slot from a response.
     */
    private int requestNumber;
    public int getMaxNumberOfRetries() {
        return maxNumberOfRetries;
    }

    private int maxNumberOfRetries;

    private int retriedTimes;

    private Request.Priority priority;

    public EOSJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        init();
    }
    
    public EOSJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String modifiedString, int requestNumber) {
        super(method, url, jsonRequest, listener, errorListener);
        // The slot is cleared to "" when the request is built, before any response arrives.
        PreferencesStore.getInstance().setLastModifiedSince(requestNumber,"");
        modifiedSince = modifiedString;
        handlesNotModified = true;
        this.requestNumber = requestNumber;
        // init runs after modifiedSince is set, so the given string is kept; only a null value is
        // replaced.
        init();
    }
    

    public EOSJsonObjectRequest(String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
        init();
    }

    private void init() {
        setShouldCache(false);
        maxNumberOfRetries = 3;
        retriedTimes = 0;
        priority = Request.Priority.NORMAL;
        // The other constructors leave modifiedSince null, so it becomes "" here.
        if (modifiedSince == null){
            modifiedSince = "";
        }
      
        
    }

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
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
        if (handlesNotModified){
            if (networkResponse.notModified){
                // Returned before the X-SERVER-NOW capture and body parsing below, so a 304 never
                // updates the stored server date.
                return Response.error(new libs.com.android.volley.NotModifiedError(networkResponse));
            }
            else{
                // A missing headers map or Last-Modified header stores null in this request's
                // slot.
                String header = networkResponse.headers == null? null: networkResponse.headers.get("Last-Modified");
            
                storeServerLastModified(header);
            }
        }
        
        Response<JSONObject> ret;

        try {

            String xServerNow = networkResponse.headers == null? null: networkResponse.headers.get("X-SERVER-NOW");

            storeServerDate(xServerNow);

            // The body is decoded as UTF-8 whatever charset the response headers declare.
            String jsonString = new String(networkResponse.data, "UTF-8");

            // Cache headers are attached as usual, although init turns caching off for this
            // request.
            ret = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (JSONException e) {
            e.printStackTrace();
            ret = Response.error(new ParseError(e));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ret = Response.error(new ParseError(e));
        }

        return ret;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        Map<String, String> headers = new HashMap<>();

        headers.put("X-EOS-CLIENT-TOKEN", AppConfig.getApiToken());
        if (PreferencesStore.getInstance().getUserAccountAuthorizationToken() != null) {
            headers.put("X-EOS-USER-TOKEN", PreferencesStore.getInstance().getUserAccountAuthorizationToken().getUserSessionToken());
        }
        
        // Sent on every request; for constructors without a modified-since string, the header
        // value is empty.
        headers.put("If-Modified-Since", modifiedSince);

        return headers;
    }

    private void storeServerDate(String xServerNow) {
        // Stores server date & time
        if (xServerNow == null || xServerNow.length() == 0) {
            Log.e("telpark", "No X-SERVER-NOW detected on request headers");
            return;
        }

        Date serverDateTime = DateTimeUtils.getInstance().parseIsoDate(xServerNow);
        if (serverDateTime != null) {
            PreferencesStore.getInstance().setServerDate(serverDateTime);
        }
    }

    /**
     * With the default maximum of 3, the first and second authentication errors lead to token
     * refreshes and the third reaches the error listener.
     */
    @Override
    public void deliverError(VolleyError error) {
        incrementRetriedTimes();

        boolean needsRefreshToken = needsRefreshToken(error);

        if (needsRefreshToken && !hasRequestReachedTTL()) {
            Log.d("telpark", "Retrying again");
            EOSContentManager.getInstance().refreshToken(this, 1);
        } else if (needsRefreshToken && hasRequestReachedTTL()) {
            super.deliverError(error);
        } else {
            super.deliverError(error);
        }
    }

    private boolean needsRefreshToken(VolleyError error) {


        boolean needsRefreshToken = false;

        // Any URL containing the login URL counts as a login call and never triggers a refresh.
        boolean isLoginCalled = getUrl().contains(EOSRestConstants.LOGIN); // detects that the call was on login, if yes, do not refresh

        if (!isLoginCalled && error instanceof NoConnectionError && error.getLocalizedMessage() != null) {

            if (error.getLocalizedMessage().equals("java.io.IOException: No authentication challenges found") ||
                    error.getLocalizedMessage().equals("java.io.IOException: Received authentication challenge is null")) {

                needsRefreshToken = true;
            }
        }

        // Any AuthFailureError on a non-login URL needs a refresh, whatever its message.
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
     * With a maximum of 0, this is true on the first error, so no refresh is attempted.
     */
    public boolean hasRequestReachedTTL() {
        return (retriedTimes >= maxNumberOfRetries);
    }
    
    /**
     * Stores the given value, possibly null, under this request's requestNumber slot.
     */
    private void storeServerLastModified(String lastModified) {
        PreferencesStore.getInstance().setLastModifiedSince(this.requestNumber,lastModified);
    }
}
