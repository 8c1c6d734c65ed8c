/*
 * Single client for the parking backend's REST endpoints. Each request method builds a Volley
 * request, serializes any body with the shared Gson, queues it through addRequestToQueue, and
 * reports back through a typed listener as a (result, error) pair, with failures produced by
 * EOSRestApiErrorFactory.wrap. Many URLs carry the account token from getAccountToken, which reads
 * the login token kept in PreferencesStore and gives an empty string when none is stored, so login
 * or refreshToken must succeed before those calls. Successful responses also refresh
 * PreferencesStore, which caches the account, vehicles, card, fares and active-session tokens for
 * the synchronous getters; logout wipes that cache. Geo position data is parsed by hand from raw
 * JSON, while the other endpoints map straight onto model classes.
 */
package pt.brarotor.eos.rest;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import libs.com.blissapplications.android.cache.BitmapLruCache;
import libs.com.blissapplications.android.utils.Logger;
import libs.com.cocoahero.android.geojson.GeoJSON;
import libs.com.cocoahero.android.geojson.GeoJSONObject;
import libs.com.cocoahero.android.geojson.Polygon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.brarotor.eos.TelparkApplication;
import pt.brarotor.eos.data.database.DataRepository;
import pt.brarotor.eos.data.enums.EOSBasePositionType;
import pt.brarotor.eos.data.models.EOSAccount;
import pt.brarotor.eos.data.models.EOSBaseModel;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSBillingDetails;
import pt.brarotor.eos.data.models.EOSCardInfoData;
import pt.brarotor.eos.data.models.EOSCoordinate;
import pt.brarotor.eos.data.models.EOSCostTimePair;
import pt.brarotor.eos.data.models.EOSFaresData;
import pt.brarotor.eos.data.models.EOSHistoryParkingSession;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSNewsArticleResult;
import pt.brarotor.eos.data.models.EOSNewsChannel;
import pt.brarotor.eos.data.models.EOSNotificationsConfigList;
import pt.brarotor.eos.data.models.EOSOffenceInformation;
import pt.brarotor.eos.data.models.EOSOffencePayment;
import pt.brarotor.eos.data.models.EOSOffencePaymentResult;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.data.models.EOSParkingSessionRealDurationResult;
import pt.brarotor.eos.data.models.EOSPayment;
import pt.brarotor.eos.data.models.EOSPlateRegistration;
import pt.brarotor.eos.data.models.EOSPointPositionInfoData;
import pt.brarotor.eos.data.models.EOSPositionInfoData;
import pt.brarotor.eos.data.models.EOSStrippedParkingStay;
import pt.brarotor.eos.data.models.EOSUserAccountAuthorizationToken;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.rest.api.EOSGsonRequest;
import pt.brarotor.eos.rest.api.EOSJsonObjectRequest;
import pt.brarotor.eos.rest.api.EOSRestApiErrorFactory;
import pt.brarotor.eos.rest.api.listeners.EOSAccountListener;
import pt.brarotor.eos.rest.api.listeners.EOSBasePositionInfoDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSBillingDetailsListener;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSFaresDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSGeoDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSListBasePositionInfoDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSLoginListener;
import pt.brarotor.eos.rest.api.listeners.EOSNewsArticlesListener;
import pt.brarotor.eos.rest.api.listeners.EOSNewsChannelsListener;
import pt.brarotor.eos.rest.api.listeners.EOSNotificationsMapListener;
import pt.brarotor.eos.rest.api.listeners.EOSOffenceListener;
import pt.brarotor.eos.rest.api.listeners.EOSOffencePaymentResultListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionHistoryListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionRealDurationResultListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionsListener;
import pt.brarotor.eos.rest.api.listeners.EOSPaymentListener;
import pt.brarotor.eos.rest.api.listeners.EOSPaymentsCardInfoListener;
import pt.brarotor.eos.rest.api.listeners.EOSSuicideNoteListener;
import pt.brarotor.eos.rest.api.listeners.EOSVehicleListener;
import pt.brarotor.eos.rest.api.listeners.EOSVehiclesListener;
import pt.brarotor.eos.rest.api.requestobjects.EOSGeoPointPositionInfoDataRequest;
import pt.brarotor.eos.rest.api.requestobjects.EOSLoginRequestObject;
import pt.brarotor.eos.rest.api.requestobjects.EOSParkingSessionHistoryRequest;
import pt.brarotor.eos.rest.api.requestobjects.EOSParkingSessionRequest;
import pt.brarotor.eos.rest.api.requestobjects.EOSPasswordChangeRequestObject;
import pt.brarotor.eos.rest.api.requestobjects.EOSPaymentHistoryRequestObject;
import pt.brarotor.eos.rest.api.requestobjects.EOSSignUpRequestObject;
import pt.brarotor.eos.rest.api.responseobjects.EOSMunicipalContextResponse;
import pt.brarotor.eos.rest.api.responseobjects.EOSSuicideNoteResponse;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.utils.AppConfig;
import pt.brarotor.eos.utils.DateTimeUtils;

/**
 * The request methods are asynchronous. The cache getters and logout act on PreferencesStore
 * directly and return at once without any network traffic.
 */
public class EOSRestApi {

    private static final String TAG = "EOSRestApi";
    /**
     * These are the header names for the user token, client token and server time, plus the JSON
     * content type. They are public so code outside this class can read them.
     */
    public static final String USER_TOKEN_KEY = "X-EOS-USER-TOKEN";
    public static final String EOS_TOKEN_KEY = "X-EOS-CLIENT-TOKEN";
    public static final String EOS_SERVER_DATE = "X-SERVER-NOW";
    public static final String EOS_CONTENT_TYPE = "application/json; charset=utf-8";
    /**
     * This is read from AppConfig once, during class initialization, because it is a static final
     * field. Later changes to the configuration are not seen.
     */
    public static final String EOS_TOKEN_VALUE = AppConfig.getApiToken();
    
    /**
     * Built eagerly during class initialization. The constructor creates Volley queues from
     * TelparkApplication.getAppContext(), so that context must already exist the first time this
     * class is touched.
     */
    private static EOSRestApi ourInstance = new EOSRestApi();
    /**
     * The field is static but is assigned by the instance constructor through createImageLoader.
     * getImageLoader returns it.
     */
    private static ImageLoader imageLoader;

    /**
     * Queue for all API requests. They all enter through addRequestToQueue.
     */
    private final RequestQueue requestQueue;
    /**
     * Shared Gson that serializes request bodies. isSessionExpired and parsePointPositionsJson
     * create their own local instances instead.
     */
    private final Gson gson;

    /**
     * Bitmap memory cache that backs imageLoader. Its size is computed in createImageLoader from
     * the device's memory class.
     */
    private BitmapLruCache imageCache;
    
    /**
     * Not synchronized. The eager field initializer has already built the instance, so this
     * normally just returns it, and the null check is only a fallback.
     */
    public static EOSRestApi getInstance() {
        if(ourInstance == null) {
            ourInstance = new EOSRestApi();
        }

        return ourInstance;
    }
    
    /**
     * The API queue and Gson are set before createImageLoader runs. That method builds a separate
     * queue of its own for images.
     */
    private EOSRestApi() {
        requestQueue = Volley.newRequestQueue(TelparkApplication.getAppContext());
        gson = new Gson();
        createImageLoader();
    }
    
    public ImageLoader getImageLoader() {
        return imageLoader;
    }
    
    private void createImageLoader() {
        // This local variable shadows the requestQueue field. Image downloads therefore run on a
        // second Volley queue, apart from the API calls.
        RequestQueue requestQueue = Volley.newRequestQueue(TelparkApplication.getAppContext());

        // getMemoryClass returns the approximate per-process heap limit for this app, in
        // megabytes.
        final int memoryClass = ((ActivityManager) TelparkApplication.getAppContext().getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The cache gets one third of that heap, in bytes. For example, a memory class of 192
        // gives 1024 * 1024 * 192 / 3 = 67108864 bytes (64 MB). The product is computed in int
        // arithmetic and stays in range only while the memory class is below 2048.
        final int cacheSize = 1024 * 1024 * memoryClass / 3;
        imageCache = new BitmapLruCache(cacheSize);

        imageLoader = new ImageLoader(requestQueue, imageCache);
    }

    /**
     * Decodes the raw error body with the platform default charset into an EOSError. It returns
     * true only when the error type is exactly "authenticationFailed". It requires
     * error.networkResponse and its data to be non-null, and the body must parse into an object
     * with a non-null type.
     */
    public static boolean isSessionExpired(VolleyError error) {
        Gson gson = new Gson();
        EOSError errorObject = gson.fromJson(new String(error.networkResponse.data), EOSError.class);
        return (errorObject.type.equals("authenticationFailed"));
    }

    /**
     * Being logged in here means only that an authorization token object is stored. The token's
     * validity on the server is not checked.
     */
    private static boolean isLoggedIn() {
        return PreferencesStore.getInstance().getUserAccountAuthorizationToken() != null;
    }

    /**
     * Single funnel into the API queue. Every request method uses it, and so does refreshToken
     * when it re-queues the original request.
     */
    private void addRequestToQueue(Request request) {
        requestQueue.add(request);
    }

    /**
     * Logs in again with the stored default username and the password saved for it, then re-queues
     * refreshRequest. The stored token is cleared first, so getAccountToken returns an empty
     * string until the new token arrives. Each failed attempt calls this method again with the
     * count plus one while the count is at most 2. Starting from 0, that allows up to four login
     * attempts (counts 0, 1, 2 and 3).
     */
    public void refreshToken(final Request refreshRequest, final int numberOfRetriedTimes) {
        Logger.log("parkapp","Trying to refresh token for time nº: "+numberOfRetriedTimes);
        String defaultUsername = PreferencesStore.getInstance().getDefaultUsername();
        String defaultUserPassword = PreferencesStore.getInstance().getPassword(defaultUsername);
        PreferencesStore.getInstance().setUserAccountAuthorizationToken(null);

        final EOSLoginRequestObject loginRequestObject = new EOSLoginRequestObject(defaultUsername, defaultUserPassword);
        addRequestToQueue(new EOSGsonRequest<EOSUserAccountAuthorizationToken>(Request.Method.POST,
                EOSRestConstants.LOGIN,
                EOSUserAccountAuthorizationToken.class,
                gson.toJson(loginRequestObject),
                new Response.Listener<EOSUserAccountAuthorizationToken>() {
                    @Override
                    public void onResponse(EOSUserAccountAuthorizationToken response) {
                        // Saves the fresh token for later calls to getAccountToken and
                        // getUserSessionToken. Only then is the same Request object queued again.
                        PreferencesStore.getInstance().setUserAccountAuthorizationToken(response);
                        Logger.log("parkapp","Refreshed token.");
                        Logger.log("parkapp","Calling original request again.");
                        addRequestToQueue(refreshRequest);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Builds a log line from whatever is available: the error's class and
                        // message. These details are only logged and are not passed to any
                        // listener.
                        if(error != null){
                            String errorClass = "";
                            if(error.getClass() != null){
                                errorClass = error.getClass().toString();
                            }
                            if(error.getMessage()!=null){
                                Logger.log("parkapp", "Couldn't refresh token: "+error.getMessage()+". Error Class: "+errorClass);
                            }else{
                                Logger.log("parkapp", "Couldn't refresh token. Error Class: "+errorClass);
                            }
                        }else{
                            Logger.log("parkapp", "Couldn't refresh token");
                        }
                        // Counts 0 through 2 retry the login. A failure at count 3 stops retrying,
                        // and the original request is queued again without a fresh token.
                        if(numberOfRetriedTimes<=2){
                            refreshToken(refreshRequest, numberOfRetriedTimes+1);
                        }else{
                            Logger.log("parkapp","Calling original request again.");
                            addRequestToQueue(refreshRequest);
                        }

                    }
                }));
    }

    /**
     * Creates an account on the server. On success the server's EOSAccount is handed to the
     * listener. Unlike login, nothing is stored locally, so no token exists afterwards.
     */
    public void register(String email,
                         String password,
                         String country,
                         final EOSAccountListener listener) {
        // Callers pass email, password and country; the account takes the app's current language.
        final EOSSignUpRequestObject requestObject = new EOSSignUpRequestObject(email, password, country, PreferencesStore.getInstance().getLanguage());
        addRequestToQueue(new EOSGsonRequest<EOSAccount>(Request.Method.POST,
                EOSRestConstants.REGISTER,
                EOSAccount.class,
                gson.toJson(requestObject),
                new Response.Listener<EOSAccount>() {
                    @Override
                    public void onResponse(EOSAccount response) {
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Logs in and then finishes session setup in a fixed order: store the token, save the
     * credentials, register for push notifications, fetch the account info. The listener receives
     * true only after the account fetch succeeds and reports an active account. An inactive
     * account produces the not-activated error, and any error from the account fetch is passed
     * through unchanged.
     */
    public void login(final String email,
                      final String password,
                      final EOSLoginListener listener) {
        final EOSLoginRequestObject requestObject = new EOSLoginRequestObject(email, password);
        //Clear the current user token before logging in.
        PreferencesStore.getInstance().setUserAccountAuthorizationToken(null);
        addRequestToQueue(new EOSGsonRequest<EOSUserAccountAuthorizationToken>(Request.Method.POST,

                EOSRestConstants.LOGIN,
                EOSUserAccountAuthorizationToken.class,
                gson.toJson(requestObject),
                new Response.Listener<EOSUserAccountAuthorizationToken>() {
                    @Override
                    public void onResponse(EOSUserAccountAuthorizationToken response) {
                        // The token must be stored before the next steps, because registerDevice
                        // and getAccountInfo build their URLs from getAccountToken, which reads
                        // this stored value.
                        PreferencesStore.getInstance().setUserAccountAuthorizationToken(response);
                        // Credentials are kept in PreferencesStore. refreshToken later reads its
                        // username and password back from the same store.
                        PreferencesStore.getInstance().saveCredentials(email, password);
                        // Fire-and-forget: the outcome of device registration does not affect the
                        // login result.
                        registerDevice();
                        getAccountInfo(new EOSAccountListener() {
                            @Override
                            public void onResult(EOSAccount account, EOSError eosError) {
                                if(eosError==null) {
                                    // For an inactive account, the token and credentials stored
                                    // above stay in place. Only the listener is told about the
                                    // error.
                                    if (account.isActive()) {
                                        MixpanelTracker.getInstance().registerUser(EOSContentManager.getInstance().getAccountToken());
                                        MixpanelTracker.getInstance().trackLoggedIn();
                                        listener.onResult(true, null);
                                    } else {
                                        listener.onResult(null, EOSRestApiErrorFactory.getAccountNotActivatedError());
                                    }
                                }else{
                                    listener.onResult(null,eosError);
                                }
                            }
                        });
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Registers this device's push token with the backend when one is available. If no token is
     * stored yet, it asks the notification manager for one and then reads the token again. A
     * request is queued only when that second read is non-empty. Otherwise nothing is sent, and a
     * later call from login or getParkingSessions tries again.
     */
    private void registerDevice(){
        if(TelparkApplication.getNotificationManager().getDeviceToken().length() == 0){
            TelparkApplication.getNotificationManager().requestDeviceToken(TelparkApplication.getAppContext());
        }
        Log.i("gcm", "registerDevice - "+TelparkApplication.getNotificationManager().getDeviceToken());
        if(TelparkApplication.getNotificationManager().getDeviceToken().length() != 0){
            // The listener is empty, so the registration result is ignored.
            registerDevice(TelparkApplication.getNotificationManager().getDeviceToken(),new EOSBooleanListener() {
                @Override
                public void onResult(Boolean result, EOSError eosError) {
                }
            });
        }
    }

    /**
     * Both URL placeholders are filled before the request is sent; with no login, the
     * account-token part becomes an empty string. The request is queued at LOW priority, so Volley
     * dispatches it after higher-priority requests waiting in the same queue.
     */
    private void registerDevice (String token, final EOSBooleanListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSBaseModel>(Request.Method.POST,
                EOSRestConstants.NOTIFICATIONS_REGISTER
                        .replace("[gcm_token]", token)
                        .replace("[token]", getAccountToken()),
                EOSBaseModel.class,
                new Response.Listener<EOSBaseModel>() {
                    @Override
                    public void onResponse(EOSBaseModel response) {
                        listener.onResult(true, null);
                    }
                }
                ,
                EOSRestApiErrorFactory.wrap(listener)
                ,   Request.Priority.LOW));
    }

    /**
     * Purely local: no request reaches the server. It clears the cached account, vehicles, card
     * and token, the saved credentials and country code, and the tokens of the active parking and
     * offence contexts. It then calls the listener synchronously with true.
     */
    public void logout(final EOSBooleanListener listener) {

        PreferencesStore.getInstance().setAccount(null);
        PreferencesStore.getInstance().setVehicles(null);
        PreferencesStore.getInstance().setCardInfo(null);
        PreferencesStore.getInstance().setUserAccountAuthorizationToken(null);
        // This must run before the default username is blanked on the next line, because it looks
        // up the password entry by that username.
        PreferencesStore.getInstance().setPassword(PreferencesStore.getInstance().getDefaultUsername(), "");
        PreferencesStore.getInstance().setDefaultUsername("");
        PreferencesStore.getInstance().setCountryCode("");
        PreferencesStore.getInstance().setParkingVehicleToken("");
        PreferencesStore.getInstance().setParkingMunicipalContextToken("");
        PreferencesStore.getInstance().setParkingPositionInfoToken("");
        PreferencesStore.getInstance().setOffenceMunicipalContextToken("");

        MixpanelTracker.getInstance().trackLoggedOut();

        listener.onResult(true, null);
    }
    
    /**
     * Queues a card-info fetch and the account fetch side by side, and the two responses may
     * arrive in either order. This method ignores the card result, but getPaymentsCardInfo still
     * caches the card when that fetch succeeds.
     */
    public void getAccountInfo(final EOSAccountListener listener) {
        getPaymentsCardInfo(new EOSPaymentsCardInfoListener() {
            @Override
            public void onResult(EOSCardInfoData cardInfoData, EOSError eosError) {
                //Even if we can't get the card information, we'll still carry on.
            }
        });
        getAccount(listener);
    }
    
    /**
     * Fetches the account. Before notifying the listener, it refreshes the country code, app
     * language, cached account and cached vehicle list from the response.
     */
    public void getAccount(final EOSAccountListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSAccount>(Request.Method.GET,
                EOSRestConstants.ACCOUNTS.replace("[token]", getAccountToken()),
                EOSAccount.class,
                new Response.Listener<EOSAccount>() {
                    @Override
                    public void onResponse(EOSAccount response) {
                        PreferencesStore.getInstance().setCountryCode(response.getCountryModel().getValue());
                        TelparkApplication.setLanguage(response.getLanguage().getValue()); //set app language
                        PreferencesStore.getInstance().setAccount(response);
                        PreferencesStore.getInstance().setVehicles(response.getVehicles());
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * PUTs the whole account and applies the returned copy the same way getAccount does. The
     * exception is an inactive result: it clears the cached account and leaves the cached vehicles
     * as they were. The listener receives the response in both cases.
     */
    public void updateAccount(EOSAccount account, final EOSAccountListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSAccount>(Request.Method.PUT,
                EOSRestConstants.ACCOUNTS.replace("[token]", getAccountToken()),
                EOSAccount.class,
                gson.toJson(account),
                new Response.Listener<EOSAccount>() {
                    @Override
                    public void onResponse(EOSAccount response) {
                        PreferencesStore.getInstance().setCountryCode(response.getCountryModel().getValue());
                        TelparkApplication.setLanguage(response.getLanguage().getValue()); //set app language
                        if (response.isActive()) {
                            PreferencesStore.getInstance().setAccount(response);
                            PreferencesStore.getInstance().setVehicles(response.getVehicles());
                        } else {
                            PreferencesStore.getInstance().setAccount(null);
                        }
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * GETs the municipal contexts and passes the response on unchanged. Callers outside this class
     * reach it through getMunicipalContextData.
     */
    private void getNewGeoData(final EOSGeoDataListener listener){
        addRequestToQueue(new EOSGsonRequest<EOSMunicipalContextResponse>(Request.Method.GET,
                    EOSRestConstants.NEW_GEO,
                    EOSMunicipalContextResponse.class,
                    new Response.Listener<EOSMunicipalContextResponse>() {
                        @Override
                        public void onResponse(EOSMunicipalContextResponse response) {
                            listener.onResult(response,null);
                        }
                    },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Stamps the municipal context with the last-modified value that PreferencesStore keeps under
     * requestNumber, then persists the context through DataRepository. requestNumber must be the
     * same number that was passed to that request's EOSJsonObjectRequest, so the lookup matches
     * the response in hand.
     */
    private void storeIfModifiedSince(int requestNumber, EOSMunicipalContextData municipalContextData){
        Logger.log("EOSRestApi","Check if was modified since...");
        municipalContextData.setIfModifiedSince(PreferencesStore.getInstance().getLastModifiedSince(requestNumber));
        DataRepository.getInstance().saveMunicipalContext(municipalContextData);
    }

    /**
     * Turns the "result" array into position models. "ZONE_POSITION" items become
     * EOSPositionInfoData and "POINT_POSITION" items become EOSPointPositionInfoData, each tagged
     * with its EOSBasePositionType; items of any other type are skipped. A missing "result" makes
     * getJSONArray throw, which ends in the generic error. An empty array also yields the generic
     * error rather than an empty list.
     */
    private void parsePointPositionsJson(JSONObject response, final EOSListBasePositionInfoDataListener listener){
        Gson gson = new Gson();
        try {

            if(response.getJSONArray("result")!=null && response.getJSONArray("result").length()>0){

                ArrayList<EOSBasePositionInfoData> basePositionInfoDatas = new ArrayList<EOSBasePositionInfoData>();

                JSONArray pointPositions = response.getJSONArray("result");
                for (int i = 0; i < pointPositions.length(); i++) {

                    // get("type") throws if an item lacks the key. That aborts the whole parse,
                    // and the listener gets the generic error for the entire array.
                    if (pointPositions.getJSONObject(i).get("type").equals("ZONE_POSITION")) {
                        JSONObject jsonObject = pointPositions.getJSONObject(i);
                        EOSPositionInfoData positionInfoData = gson.fromJson(jsonObject.toString(), EOSPositionInfoData.class);
                        // geoInfo is optional. When present it is parsed as GeoJSON and kept only
                        // if it is a Polygon, so zones with any other geometry type carry no
                        // shape.
                        if (!jsonObject.isNull("geoInfo")) {
                            JSONObject jsonGeoObject = jsonObject.getJSONObject("geoInfo");
                            if (jsonGeoObject != null) {
                                GeoJSONObject geoJSONObject = GeoJSON.parse(jsonGeoObject);
                                if (geoJSONObject != null) {
                                    if (geoJSONObject.getType().equalsIgnoreCase("Polygon")) {
                                        positionInfoData.setGeoInfo((Polygon) geoJSONObject);
                                    }
                                }
                            }
                        }
                        positionInfoData.setBasePositionType(EOSBasePositionType.ZONE_POSITION);
                        basePositionInfoDatas.add(positionInfoData);
                    } else if (pointPositions.getJSONObject(i).get("type").equals("POINT_POSITION")) {
                        EOSPointPositionInfoData newData = gson.fromJson(pointPositions.getJSONObject(i).toString(), EOSPointPositionInfoData.class);
                        // Point items are deserialized straight from their JSON text. Their type
                        // tag is set explicitly, just as for zones.
                        newData.setBasePositionType(EOSBasePositionType.POINT_POSITION);
                        basePositionInfoDatas.add(newData);
                    }
                }
                // The listener is called once, with every item of a known type in array order.
                listener.onResult(basePositionInfoDatas, null);
            }else{
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("area", "parsePointPositionsJson");
                map.put("error message", "parsePointPositionsJson empty");
                map.put("user_account_token", EOSContentManager.getInstance().getAccountToken());
                if(response!=null){
                   map.put("response",response.toString());
                }
                listener.onResult(null, EOSRestApiErrorFactory.getGenericError());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure reaches the listener as the generic error, so callers never see the
            // JSONException itself.
            listener.onResult(null, EOSRestApiErrorFactory.getGenericError());
        }
    }

    /**
     * Fetches the positions of one municipal context with a conditional request. The context's
     * stored If-Modified-Since value and a fresh random number are handed to EOSJsonObjectRequest.
     * On success, that number is used to stamp and save the context before the JSON is parsed.
     */
    public void getBasePositionInfoDatasByMunicipalToken(final EOSMunicipalContextData municipalContextData, final EOSListBasePositionInfoDataListener listener) {
        String newGeoParameters = EOSGeoPointPositionInfoDataRequest.newGeoParameters(municipalContextData.getToken(),"");
        String ifModifiedSinceSet = municipalContextData.getIfModifiedSince();

        // Random value from 0 to Integer.MAX_VALUE - 1. It labels this request so that
        // storeIfModifiedSince can read the value stored under it.
        final int requestNumber = new Random().nextInt(Integer.MAX_VALUE);
        Logger.debug("EOSRestApi", "Generating a new random number: " + requestNumber);
        Logger.debug("EOSRestApi", "getBasePositionInfoDatasByMunicipalToken: url - "+EOSRestConstants.GEO_POSITION_INFO +newGeoParameters);

        addRequestToQueue(new EOSJsonObjectRequest(
                Request.Method.GET,
                EOSRestConstants.GEO_POSITION_INFO +newGeoParameters,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Saving runs before parsing, so the context is stored even when the parse
                        // then reports an error.
                        storeIfModifiedSince(requestNumber,municipalContextData);
                        parsePointPositionsJson(response,listener);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener),ifModifiedSinceSet, requestNumber));
    }

    /**
     * Looks up positions by a single position token, leaving the other query parameters empty.
     * Unlike the municipal variant, it sends no If-Modified-Since value and saves nothing.
     */
    public void getBasePositionInfoDatasByPositionToken(String token, final EOSListBasePositionInfoDataListener listener) {
        String newGeoParameters = EOSGeoPointPositionInfoDataRequest.newGeoParameters("",token,"");

        addRequestToQueue(new EOSJsonObjectRequest(
                Request.Method.GET,
                EOSRestConstants.GEO_POSITION_INFO +newGeoParameters,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parsePointPositionsJson(response,listener);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Like the single-token lookup, but every token in the list goes into one request. The results
     * come back through the same parser.
     */
    public void getBasePositionInfoDatasByPositionTokens(List<String> tokens, final EOSListBasePositionInfoDataListener listener) {
        String newGeoParameters = EOSGeoPointPositionInfoDataRequest.newGeoParameters(tokens);

        addRequestToQueue(new EOSJsonObjectRequest(
                Request.Method.GET,
                EOSRestConstants.GEO_POSITION_INFO +newGeoParameters,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parsePointPositionsJson(response,listener);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Only the first card in the response is cached and returned. An empty array calls the
     * listener with both card and error null, and leaves any previously cached card in place.
     */
    public void getPaymentsCardInfo(final EOSPaymentsCardInfoListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSCardInfoData[]>(Request.Method.GET,
                EOSRestConstants.PAYMENT_METHODS.replace("[token]", getAccountToken()),
                EOSCardInfoData[].class,
                new Response.Listener<EOSCardInfoData[]>() {
                    @Override
                    public void onResponse(EOSCardInfoData[] response) {
                        if (response.length > 0) {
                            PreferencesStore.getInstance().setCardInfo(response[0]);
                            listener.onResult(response[0], null);
                        } else {
                            listener.onResult(null, null);
                        }
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * The URL carries the card's own token, not the account token. On success the cached card is
     * cleared before the listener gets true.
     */
    public void deletePaymentCard(EOSCardInfoData cardInfoData, final EOSBooleanListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSBaseModel>(Request.Method.DELETE,
                EOSRestConstants.PAYMENTS_REMOVE_CARD.replace("[token]", cardInfoData.getToken()),
                EOSBaseModel.class,
                new Response.Listener<EOSBaseModel>() {
                    @Override
                    public void onResponse(EOSBaseModel response) {
                        PreferencesStore.getInstance().setCardInfo(null);
                        listener.onResult(true, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Indexes the configurations by notification type; if two share a type, the later one in the
     * array wins. An empty array gives a null map with a null error, not an empty map.
     */
    public void getNotificationsConfiguration(final EOSNotificationsMapListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSNotificationsConfigList[]>(Request.Method.GET,
                EOSRestConstants.NOTIFICATIONS.replace("[token]", getAccountToken()),
                EOSNotificationsConfigList[].class,
                new Response.Listener<EOSNotificationsConfigList[]>() {
                    @Override
                    public void onResponse(EOSNotificationsConfigList[] response) {
                        HashMap<String, EOSNotificationsConfigList> configListMap = null;
                        if (response.length > 0) {
                            configListMap = new HashMap(response.length);
                            for (EOSNotificationsConfigList configList : response) {
                                configListMap.put(configList.getNotificationType(), configList);
                            }
                        }
                        listener.onResult(configListMap, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Sends the map's values as a JSON array. The keys are dropped, so only the type stored inside
     * each configuration is sent. The array order follows the HashMap's iteration order.
     */
    public void updateNotificationsConfiguration(HashMap<String, EOSNotificationsConfigList> configMap, final EOSBooleanListener listener) {
        ArrayList<EOSNotificationsConfigList> configList = new ArrayList<>(configMap.size());
        for (EOSNotificationsConfigList configListItem : configMap.values()) {
            configList.add(configListItem);
        }

        addRequestToQueue(new EOSGsonRequest<EOSBaseModel>(Request.Method.POST,
                EOSRestConstants.NOTIFICATIONS.replace("[token]", getAccountToken()),
                EOSBaseModel.class,
                gson.toJson(configList),
                new Response.Listener<EOSBaseModel>() {
                    @Override
                    public void onResponse(EOSBaseModel response) {
                        listener.onResult(true, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }
    
    /**
     * Replaces the cached vehicle list with the server's full list before the listener is
     * notified.
     */
    public void getVehicles(final EOSVehiclesListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSVehicle[]>(Request.Method.GET,
                EOSRestConstants.VEHICLES.replace("[token]", getAccountToken()),
                EOSVehicle[].class,
                new Response.Listener<EOSVehicle[]>() {
                    @Override
                    public void onResponse(EOSVehicle[] response) {
                        ArrayList<EOSVehicle> vehicles = new ArrayList<EOSVehicle>(Arrays.asList(response));
                        PreferencesStore.getInstance().setVehicles(vehicles);
                        listener.onResult(vehicles, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Adds the vehicle on the server, then appends the server's returned copy, not the argument,
     * to the cached list.
     */
    public void addVehicle(EOSVehicle vehicle, final EOSVehicleListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSVehicle>(Request.Method.POST,
                EOSRestConstants.VEHICLES.replace("[token]", getAccountToken()),
                EOSVehicle.class,
                gson.toJson(vehicle),
                new Response.Listener<EOSVehicle>() {
                    @Override
                    public void onResponse(EOSVehicle response) {
                        List<EOSVehicle> vehicleList = PreferencesStore.getInstance().getVehicles();
                        vehicleList.add(response);
                        PreferencesStore.getInstance().setVehicles(vehicleList);
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Reads from the cached account, so it reflects the last account fetched or updated. A cached
     * account must be present.
     */
    public EOSVehicle getDefaultVehicle() {
        return PreferencesStore.getInstance().getAccount().getDefaultVehicle();
    }

    /**
     * Stores an empty list when none is cached, so callers get a list rather than null.
     */
    public List<EOSVehicle> getVehiclesList(){
        if(PreferencesStore.getInstance().getVehicles()==null) {
            PreferencesStore.getInstance().setVehicles(new ArrayList<EOSVehicle>());
        }
        return PreferencesStore.getInstance().getVehicles();
    }

    /**
     * Linear search of the cached vehicles by token, ignoring case. The first match wins, and it
     * returns null when nothing matches or no list is cached.
     */
    public EOSVehicle getVehicle(String token){
        List<EOSVehicle> list = PreferencesStore.getInstance().getVehicles();
        if(list!=null){
            for(EOSVehicle v: list){
                if(v.getToken().equalsIgnoreCase(token)){
                    return v;
                }
            }
        }
        return null;
    }
    
    /**
     * Deletes the vehicle on the server, then updates the cache. The account's default vehicle is
     * cleared if it equals the removed one, and the vehicle is taken out of the cached list.
     */
    public void removeVehicle(final EOSVehicle vehicle, final EOSBooleanListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSBaseModel>(Request.Method.DELETE,
                EOSRestConstants.VEHICLES_UPDATE
                        .replace("[token]", getAccountToken())
                        .replace("[vehicle_token]", vehicle.getToken()),
                EOSBaseModel.class,
                new Response.Listener<EOSBaseModel>() {
                    @Override
                    public void onResponse(EOSBaseModel response) {
                        List<EOSVehicle> vehicles = PreferencesStore.getInstance().getVehicles();
                        EOSVehicle defaultVehicle = getDefaultVehicle();
                        if (defaultVehicle != null && defaultVehicle.equals(vehicle)) {
                            EOSAccount account = PreferencesStore.getInstance().getAccount();
                            account.setDefaultVehicle(null);
                            PreferencesStore.getInstance().setAccount(account);
                        }
                        // List.remove(Object) matches by EOSVehicle.equals, the same comparison
                        // used for the default-vehicle check above.
                        vehicles.remove(vehicle);
                        PreferencesStore.getInstance().setVehicles(vehicles);
                        listener.onResult(true, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * After the server accepts the update, the old entry is removed by equals and the returned
     * copy is appended. The updated vehicle therefore moves to the end of the cached list.
     */
    public void updateVehicle(final EOSVehicle vehicle, final EOSVehicleListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSVehicle>(Request.Method.PUT,
                EOSRestConstants.VEHICLES_UPDATE
                        .replace("[token]", getAccountToken())
                        .replace("[vehicle_token]", vehicle.getToken()),
                EOSVehicle.class,
                gson.toJson(vehicle),
                new Response.Listener<EOSVehicle>() {
                    @Override
                    public void onResponse(EOSVehicle response) {
                        List<EOSVehicle> vehicles = PreferencesStore.getInstance().getVehicles();
                        vehicles.remove(vehicle);
                        vehicles.add(response);
                        PreferencesStore.getInstance().setVehicles(vehicles);
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Fetches sessions filtered to state "ACTIVE"; the query string comes from
     * EOSParkingSessionRequest.toString(). It retries device registration, and links each
     * session's plate to the cached vehicle with the same number when one exists.
     */
    public void getParkingSessions(final EOSParkingSessionsListener listener) {

        EOSParkingSessionRequest request = new EOSParkingSessionRequest(getAccountToken(), "ACTIVE");
                
        addRequestToQueue(new EOSGsonRequest<EOSParkingSession[]>(Request.Method.GET,
                EOSRestConstants.PARKING_SESSIONS + request.toString(),
                EOSParkingSession[].class,
                new Response.Listener<EOSParkingSession[]>() {
                    @Override
                    public void onResponse(EOSParkingSession[] response) {
                        // Runs on every successful fetch, which gives push registration another
                        // attempt.
                        registerDevice();
                        // Null sessions and sessions without a plate registration are passed
                        // through untouched.
                        for(EOSParkingSession parkingSession: response){
                            if(parkingSession!=null && parkingSession.getPlateRegistration()!=null){

                                EOSVehicle vehicle = getVehicleFromNumber(parkingSession.getPlateRegistration().getPlate());
                                if(vehicle!=null){
                                    parkingSession.getPlateRegistration().setVehicle(vehicle);
                                }
                            }
                        }
                        ArrayList<EOSParkingSession> parkingSessions = new ArrayList<EOSParkingSession>(Arrays.asList(response));
                        listener.onResult(parkingSessions, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)) {

            // This GET carries no body. The override reports an empty content type for it instead
            // of whatever EOSGsonRequest would return.
            @Override
            public String getBodyContentType() {
                return "";
            }
        });
    }

    /**
     * Delegates using the session's own token.
     */
    public void deleteParkingSession(EOSParkingSession parkingSession, final EOSBooleanListener listener) {
        deleteParkingSession(parkingSession.getToken(), listener);
    }

    /**
     * Ends a session by POSTing to its end URL. The token is the parking session's token, not the
     * account token.
     */
    public void deleteParkingSession(String token, final EOSBooleanListener listener) {

        EOSGsonRequest request = new EOSGsonRequest<EOSBaseModel>(Request.Method.POST,
                EOSRestConstants.PARKING_SESSION_END.replace("[token]", token),
                EOSBaseModel.class,
                new Response.Listener<EOSBaseModel>() {
                    @Override
                    public void onResponse(EOSBaseModel response) {
                        listener.onResult(true, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener));

        Logger.log("parkapp", "Added a Delete Parking Session to queue");
        addRequestToQueue(request);
    }

    /**
     * Serializes the whole session as the request body and returns the server's duration result
     * unchanged. The JSON body is also written to the log.
     */
    public void getFareRealDuration(EOSParkingSession parkingSession, final EOSParkingSessionRealDurationResultListener listener) {
        String requestFares = gson.toJson(parkingSession);
        Logger.log("FARES_REQUEST", requestFares);
        addRequestToQueue(new EOSGsonRequest<EOSParkingSessionRealDurationResult>(Request.Method.POST,
                EOSRestConstants.PARKING_FARES_DURATION,
                EOSParkingSessionRealDurationResult.class,
                requestFares,
                new Response.Listener<EOSParkingSessionRealDurationResult>() {
                    @Override
                    public void onResponse(EOSParkingSessionRealDurationResult response) {
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));

    }

    /**
     * Case-insensitive match of plate numbers over the cached vehicles. Returns null when nothing
     * matches or no list is cached.
     */
    public EOSVehicle getVehicleFromNumber(String number){
        List<EOSVehicle> list = PreferencesStore.getInstance().getVehicles();
        if(list!=null){
            for(EOSVehicle v: list){
                if(v.getNumber().equalsIgnoreCase(number)){
                    return v;
                }
            }
        }
        return null;

    }

    /**
     * Requests fares for a vehicle at a position. It builds a throwaway "MANAGED" session holding
     * the account token, the vehicle's plate registration and the position token, and POSTs it to
     * the fares endpoint.
     */
    public void getFares(EOSVehicle vehicle, Date date, EOSBasePositionInfoData basePositionInfoData, final EOSFaresDataListener listener) {
        EOSParkingSession tempparkingSession = new EOSParkingSession();
        tempparkingSession.setAccountToken(getAccountToken());
        tempparkingSession.setType("MANAGED");
        EOSPlateRegistration plateRegistration = new EOSPlateRegistration(vehicle);
        tempparkingSession.setPlateRegistration(plateRegistration);
        tempparkingSession.setPositionToken(basePositionInfoData.getToken());
        final EOSBasePositionInfoData tempBasePositionInfoData = basePositionInfoData;
        addRequestToQueue(new EOSGsonRequest<EOSFaresData>(Request.Method.POST,
                EOSRestConstants.PARKING_FARES,
                EOSFaresData.class,
                gson.toJson(tempparkingSession),
                new Response.Listener<EOSFaresData>() {
                    @Override
                    public void onResponse(EOSFaresData response) {
                        // The position's currency is copied onto the result and onto each fare,
                        // and each fare gets a back-reference to the whole result.
                        response.setCurrency(tempBasePositionInfoData.getCurrency());
                        for (EOSStrippedParkingStay fare : response.getFares()) {
                            fare.setCurrency(tempBasePositionInfoData.getCurrency());
                            fare.setFareData(response);
                        }
                        // The main fares list is iterated without a null check. The simple-view
                        // list is optional and is skipped when null.
                        if(response.getSimpleViewFares()!=null) {
                            for (EOSStrippedParkingStay fare : response.getSimpleViewFares()) {
                                fare.setCurrency(tempBasePositionInfoData.getCurrency());
                                fare.setFareData(response);
                            }
                        }
                        // Cached as the current fares. getFaresForExtendedParkingSession stores
                        // its result in a separate slot.
                        PreferencesStore.getInstance().setFares(response);
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));

    }

    /**
     * Same post-processing and caching as the vehicle variant, but the caller supplies the session
     * sent as the request body.
     */
    public void getFares(EOSParkingSession tempParkingSession, EOSBasePositionInfoData basePositionInfoData, final EOSFaresDataListener listener) {
        final EOSBasePositionInfoData tempBasePositionInfoData = basePositionInfoData;
        addRequestToQueue(new EOSGsonRequest<EOSFaresData>(Request.Method.POST,
                EOSRestConstants.PARKING_FARES,
                EOSFaresData.class,
                gson.toJson(tempParkingSession),
                new Response.Listener<EOSFaresData>() {
                    @Override
                    public void onResponse(EOSFaresData response) {
                        response.setCurrency(tempBasePositionInfoData.getCurrency());
                        for (EOSStrippedParkingStay fare : response.getFares()) {
                            fare.setCurrency(tempBasePositionInfoData.getCurrency());
                            fare.setFareData(response);
                        }
                        if(response.getSimpleViewFares()!=null) {
                            for (EOSStrippedParkingStay fare : response.getSimpleViewFares()) {
                                fare.setCurrency(tempBasePositionInfoData.getCurrency());
                                fare.setFareData(response);
                            }
                        }
                        PreferencesStore.getInstance().setFares(response);
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));

    }

    /**
     * Works in two steps: the fares request, then a position lookup through EOSContentManager by
     * the session's position token to get the currency. As a side effect, the caller's session
     * object gets its position info set. If the lookup fails, the fares are dropped and only the
     * lookup error reaches the listener.
     */
    public void getFaresForExtendedParkingSession(final EOSParkingSession tempParkingSession, final EOSFaresDataListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSFaresData>(Request.Method.POST,
                EOSRestConstants.PARKING_FARES,
                EOSFaresData.class,
                gson.toJson(tempParkingSession),
                new Response.Listener<EOSFaresData>() {
                    @Override
                    public void onResponse(final EOSFaresData response) {
                        EOSContentManager.getInstance().getBasePositionInfoDataByToken(tempParkingSession.getPositionToken(), new EOSBasePositionInfoDataListener() {
                            @Override
                            public void onResult(EOSBasePositionInfoData model, EOSError eosError) {
                                if(eosError==null){
                                    response.setCurrency(model.getCurrency());
                                    for (EOSStrippedParkingStay fare: response.getFares()){
                                        fare.setCurrency(model.getCurrency());
                                        fare.setFareData(response);
                                    }
                                    if(response.getSimpleViewFares()!=null) {
                                        for (EOSStrippedParkingStay fare : response.getSimpleViewFares()) {
                                            fare.setCurrency(model.getCurrency());
                                            fare.setFareData(response);
                                        }
                                    }
                                    tempParkingSession.setPositionInfo(model);
                                    // Stored in the extension slot, so the fares cached by
                                    // getFares stay intact.
                                    PreferencesStore.getInstance().setFaresForExtension(response);
                                    listener.onResult(response, null);
                                }else{
                                    listener.onResult(null, eosError);
                                }
                            }
                        });
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));

    }

    /**
     * Starts a managed session for the vehicle at the position, with the start time taken from
     * DateTimeUtils.getCurrentServerTime(). Without a strippedParkingStay, the cost/time pair is
     * sent empty. On success, the vehicle, municipal context and position tokens are remembered as
     * the active session's, and the response is stamped with the municipal context token.
     */
    public void startParkingSession(final EOSVehicle vehicle,
                                    final EOSMunicipalContextData municipalContextData,
                                    final EOSBasePositionInfoData basePositionInfoData,
                                    EOSStrippedParkingStay strippedParkingStay,
                                    EOSCoordinate coordinate,
                                    final EOSParkingSessionListener listener) {
        EOSCostTimePair costTimePair = new EOSCostTimePair();

        if(strippedParkingStay!=null) {
            costTimePair.setCost(strippedParkingStay.getCost());
            costTimePair.setDurationMs(strippedParkingStay.getChargedDuration());
        }

        EOSParkingSession parkingSession = new EOSParkingSession();
        parkingSession.setAccountToken(getAccountToken());
        parkingSession.setPositionToken(basePositionInfoData.getToken());

        parkingSession.setCostTimePair(costTimePair);

        EOSPlateRegistration plateRegistration = new EOSPlateRegistration(vehicle);
        parkingSession.setPlateRegistration(plateRegistration);
        parkingSession.setType("MANAGED");
        parkingSession.setDtStart(DateTimeUtils.getInstance().getCurrentServerTime());
        parkingSession.setCoordinates(coordinate);

        EOSGsonRequest restRequest  = new EOSGsonRequest<EOSParkingSession>(Request.Method.POST,
                EOSRestConstants.PARKING_SESSIONS,
                EOSParkingSession.class,
                gson.toJson(parkingSession),
                new Response.Listener<EOSParkingSession>() {
                    @Override
                    public void onResponse(EOSParkingSession response) {
                        // These three tokens are the ones logout later blanks.
                        PreferencesStore.getInstance().setParkingVehicleToken(vehicle.getToken());
                        PreferencesStore.getInstance().setParkingMunicipalContextToken(municipalContextData.getToken());
                        PreferencesStore.getInstance().setParkingPositionInfoToken(basePositionInfoData.getToken());



                        // The municipal context token is set locally on the response before it is
                        // handed to the listener.
                        response.setMunicipalContext(municipalContextData.getToken());

                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener));

        Logger.log("parkapp", "Added a Start Parking Session to queue");
        addRequestToQueue(restRequest);
    }

    /**
     * Writes the new cost/time pair into the caller's session before sending, so the object keeps
     * it whatever the server answers. The whole session is then POSTed to its own URL, keyed by
     * the session token.
     */
    public void extendParkingSession(final EOSParkingSession parkingSession, final EOSStrippedParkingStay strippedParkingStay, final EOSBooleanListener listener) {
        EOSCostTimePair costTimePair = new EOSCostTimePair();
        costTimePair.setCost(strippedParkingStay.getCost());
        costTimePair.setDurationMs(strippedParkingStay.getChargedDuration());
        parkingSession.setCostTimePair(costTimePair);
        addRequestToQueue(new EOSGsonRequest<EOSBaseModel>(Request.Method.POST,
                EOSRestConstants.PARKING_SESSION.replace("[token]", parkingSession.getToken()),
                EOSBaseModel.class,
                gson.toJson(parkingSession),
                new Response.Listener<EOSBaseModel>() {
                    @Override
                    public void onResponse(EOSBaseModel response) {
                        listener.onResult(true, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * The old and new passwords go in the body, and the account token goes in the URL. The
     * listener gets true on success.
     */
    public void changeCurrentPassword(String oldPassword, String newPassword, final EOSBooleanListener listener) {
        final EOSPasswordChangeRequestObject requestObject = new EOSPasswordChangeRequestObject(oldPassword, newPassword);
        addRequestToQueue(new EOSGsonRequest<EOSBaseModel>(Request.Method.POST,
                EOSRestConstants.CHANGE_PASSWORD.replace("[token]", getAccountToken()),
                EOSBaseModel.class,
                gson.toJson(requestObject),
                new Response.Listener<EOSBaseModel>() {
                    @Override
                    public void onResponse(EOSBaseModel response) {
                        listener.onResult(true, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * A null result is replaced by an empty EOSBillingDetails, so a successful call never hands
     * the listener null.
     */
    public void getBillingDetails(final EOSBillingDetailsListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSBillingDetails>(Request.Method.GET,
                EOSRestConstants.BILLING.replace("[token]", getAccountToken()),
                EOSBillingDetails.class,
                new Response.Listener<EOSBillingDetails>() {
                    @Override
                    public void onResponse(EOSBillingDetails response) {
                        if (response == null) {
                            response = new EOSBillingDetails();
                        }
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * POSTs to the same URL that getBillingDetails reads, and applies the same null handling to
     * the result.
     */
    public void updateBillingDetails(final EOSBillingDetails billingDetailRequest, final EOSBillingDetailsListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSBillingDetails>(Request.Method.POST,
                EOSRestConstants.BILLING.replace("[token]", getAccountToken()),
                EOSBillingDetails.class,
                gson.toJson(billingDetailRequest),
                new Response.Listener<EOSBillingDetails>() {
                    @Override
                    public void onResponse(EOSBillingDetails response) {
                        if (response == null) {
                            response = new EOSBillingDetails();
                        }
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * date_from is the start of the epoch, formatted as a UTC ISO date, so the query asks for
     * payments from the earliest possible time. The request object's toString() supplies the query
     * string.
     */
    public void getPaymentHistory(final EOSPaymentListener listener) {
        EOSPaymentHistoryRequestObject requestObject = new EOSPaymentHistoryRequestObject();

        requestObject.date_from =  DateTimeUtils.getInstance().formatUtcIsoDate(new Date(0));


        addRequestToQueue(new EOSGsonRequest<EOSPayment[]>(Request.Method.GET,
                EOSRestConstants.PAYMENTS.replace("[token]", getAccountToken()) + requestObject.toString(),
                EOSPayment[].class,
                new Response.Listener<EOSPayment[]>() {
                    @Override
                    public void onResponse(EOSPayment[] response) {
                        listener.onResult(new ArrayList<EOSPayment>(Arrays.asList(response)), null);
                        return;
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Uses the same sessions endpoint as getParkingSessions, filtered to "CLOSED". Results are
     * returned without vehicle linking or device registration.
     */
    public void getParkingSessionHistory(final EOSParkingSessionHistoryListener listener) {

        EOSParkingSessionHistoryRequest request = new EOSParkingSessionHistoryRequest(getAccountToken(), "CLOSED");

        addRequestToQueue(new EOSGsonRequest<EOSHistoryParkingSession[]>(Request.Method.GET,
                EOSRestConstants.PARKING_SESSIONS + request.toString(),
                EOSHistoryParkingSession[].class,
                new Response.Listener<EOSHistoryParkingSession[]>() {
                    @Override
                    public void onResponse(EOSHistoryParkingSession[] response) {
                        ArrayList<EOSHistoryParkingSession> parkingSessions = new ArrayList<EOSHistoryParkingSession>(Arrays.asList(response));
                        listener.onResult(parkingSessions, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * The username is appended to the URL as given. The body is only the JSON encoding of an empty
     * string.
     */
    public void resetPassword(String username, final EOSBooleanListener listener) {
        addRequestToQueue(new EOSGsonRequest<EOSBaseModel>(Request.Method.POST,
                EOSRestConstants.RESET_PASSWORD+username,
                EOSBaseModel.class,
                gson.toJson(""),
                new Response.Listener<EOSBaseModel>() {
                    @Override
                    public void onResponse(EOSBaseModel response) {
                        listener.onResult(true, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));

    }

    /**
     * Thin pass-through that exposes the private getNewGeoData; the result and error are forwarded
     * unchanged.
     */
    public void getMunicipalContextData(final EOSGeoDataListener fListener){
        getNewGeoData(new EOSGeoDataListener() {
            @Override
            public void onResult(EOSMunicipalContextResponse model, EOSError eosError) {
                fListener.onResult(model, eosError);
            }
        });
    }

    /**
     * Returns an empty string when logged out, so callers get a value rather than null.
     */
    public String getUserSessionToken(){
        return isLoggedIn() ? PreferencesStore.getInstance().getUserAccountAuthorizationToken().getUserSessionToken() : "";
    }

    /**
     * Returns an empty string when logged out, so a URL built with it gets an empty token segment
     * and the replace calls still work.
     */
    public String getAccountToken(){
        return isLoggedIn() ? PreferencesStore.getInstance().getUserAccountAuthorizationToken().getAccountToken() : "";
    }

    /**
     * Shared sender for both kinds of offence payment. The result is passed on unchanged.
     */
    private void payOffence(EOSOffencePayment offencePayment, final EOSOffencePaymentResultListener listener){
        addRequestToQueue(new EOSGsonRequest<EOSOffencePaymentResult>(Request.Method.POST,
                EOSRestConstants.OFFENCE_PAY,
                EOSOffencePaymentResult.class,
                gson.toJson(offencePayment),
                new Response.Listener<EOSOffencePaymentResult>() {
                    @Override
                    public void onResponse(EOSOffencePaymentResult response) {
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Pays only this offence, using its unpaid amount, its reference and the "PAY_OFFENSE" kind.
     */
    public void payOffence(EOSOffenceInformation offence, EOSMunicipalContextData municipalContextData, final EOSOffencePaymentResultListener listener){
        EOSOffencePayment offencePayment=new EOSOffencePayment(offence.getUnpaidAmount(),municipalContextData.getToken(),offence.getReference(),"PAY_OFFENSE");
        payOffence(offencePayment, listener);
    }

    /**
     * Pays the vehicle's whole debt: the total debt amount with the "PAY_ALL" kind, still keyed by
     * this offence's reference.
     */
    public void payAllOffences(EOSOffenceInformation offence, EOSMunicipalContextData municipalContextData, final EOSOffencePaymentResultListener listener){
        EOSOffencePayment offencePayment=new EOSOffencePayment(offence.getTotalVehicleDebtAmount(),municipalContextData.getToken(),offence.getReference(),"PAY_ALL");
        payOffence(offencePayment, listener);
    }

    /**
     * Fetches an offence by municipal token and reference, then stamps the reference onto the
     * result. payOffence and payAllOffences read the reference back through getReference.
     */
    public void getOffence(final String reference, String municipalToken, final EOSOffenceListener listener){
        Logger.debug("EOSRestApi",EOSRestConstants.OFFENCE);
        addRequestToQueue(new EOSGsonRequest<EOSOffenceInformation>(Request.Method.GET,
                EOSRestConstants.OFFENCE.replace("[token]", municipalToken).replace("[reference_token]",reference),
                EOSOffenceInformation.class,
                new Response.Listener<EOSOffenceInformation>() {
                    @Override
                    public void onResponse(EOSOffenceInformation response) {
                        response.setReference(reference);
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Sends the locale exactly as stored, whereas getNewsForChannel lowercases it. Arrays.asList
     * gives a fixed-size list backed by the response array.
     */
    public void getNewsChannels(final EOSNewsChannelsListener listener){
        String locale = PreferencesStore.getInstance().getLocale();
        addRequestToQueue(new EOSGsonRequest<EOSNewsChannel[]>(Request.Method.GET,
                EOSRestConstants.NEWS_CHANNELS + "?locale="+locale,
                EOSNewsChannel[].class,
                new Response.Listener<EOSNewsChannel[]>() {
                    @Override
                    public void onResponse(EOSNewsChannel[] response) {
                        listener.onResult(Arrays.asList(response), null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Unwraps the article list from the result object before handing it on.
     */
    public void getNewsForChannel(String channelToken, final EOSNewsArticlesListener listener){
        String locale = PreferencesStore.getInstance().getLocale().toLowerCase();
        addRequestToQueue(new EOSGsonRequest<EOSNewsArticleResult>(Request.Method.GET,
                EOSRestConstants.NEWS_ARTICLE.replace("[token]",channelToken) + "?locale="+locale,
                EOSNewsArticleResult.class,
                new Response.Listener<EOSNewsArticleResult>() {
                    @Override
                    public void onResponse(EOSNewsArticleResult response) {
                        listener.onResult(response.getResult(), null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }

    /**
     * Fetched from the absolute status URL of the configuration, and sent without needing an
     * account token in the URL.
     */
    public void getSuicideNote(final EOSSuicideNoteListener listener) {

        // Nothing is cached or transformed beyond Gson mapping; the response goes straight to the
        // listener.
        addRequestToQueue(new EOSGsonRequest<EOSSuicideNoteResponse>(Request.Method.GET,
                EOSRestConstants.SUICIDE_NOTE,
                EOSSuicideNoteResponse.class,
                new Response.Listener<EOSSuicideNoteResponse>() {
                    @Override
                    public void onResponse(EOSSuicideNoteResponse response) {
                        listener.onResult(response, null);
                    }
                },
                EOSRestApiErrorFactory.wrap(listener)));
    }
}
