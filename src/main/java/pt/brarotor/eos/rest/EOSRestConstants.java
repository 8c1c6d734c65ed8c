/*
 * Builds each REST endpoint URL once, when the class loads, from the AppConfig base URL plus the
 * api/v1.0/ path. Bracketed placeholders such as [token] or [vehicle_token] sit inside the
 * templates, and callers replace them with per-request values before sending. These fields are
 * static finals computed at class load, so AppConfig values that change afterwards do not reach
 * these URLs.
 */
package pt.brarotor.eos.rest;

import pt.brarotor.eos.utils.AppConfig;

public class EOSRestConstants {

    /**
     * These are placeholder markers embedded in the URL templates below, not values sent as they
     * stand.
     */
    public static final String EMAIL_KEY = "[email]";
    public static final String PAYMENT_TOKEN_KEY = "[payment_token]";
    public static final String TOKEN_KEY = "[token]";
    public static final String VEHICLE_TOKEN_KEY = "[vehicle_token]";
    public static final String OFFENCE_TOKEN_KEY = "[reference_token]";
    public static final String GCM_ID_TOKEN_KEY = "[gcm_token]";
    public static final String GENERIC_VEHICLE_TYPE = "GENERIC";
    public static final String DEFAULT_FISCAL_TYPE = "GENERIC";
    public static final String SUICIDE_NOTE = AppConfig.getStatusUrl();
    public static final String DEFAULT_PARKING_SESSION_TYPE = "MANAGED";
    public static final String BASE_URL = AppConfig.getApiBaseUrl();

    /**
     * Example: a base URL "B/" gives "B/api/v1.0/". The base must end with a slash for every
     * concatenation here to form a valid path.
     */
    public static final String BASE_API_URL = BASE_URL + "api/v1.0/";

    public static final String LOGIN = BASE_API_URL + "auth/accounts/";
    public static final String REGISTER = BASE_API_URL + "accounts/";
    public static final String RESET_PASSWORD = BASE_API_URL + "accounts/reset/";
    public static final String GEO = BASE_API_URL + "geo/";
    public static final String GEO_POSITION_INFO = GEO + "search";
    public static final String NEW_GEO = BASE_API_URL + "centers/services";

    /**
     * ACCOUNTS ends in "[token]/", so CHANGE_PASSWORD, BILLING, VEHICLES and PAYMENTS all carry
     * the [token] placeholder as well.
     */
    public static final String ACCOUNTS = BASE_API_URL + "accounts/" + TOKEN_KEY + "/";
    public static final String PAYMENT_METHODS = BASE_API_URL + "paymentmethods/" + TOKEN_KEY;
    public static final String CHANGE_PASSWORD = ACCOUNTS + "change_password/";
    public static final String BILLING = ACCOUNTS + "billing/";
    public static final String VEHICLES = ACCOUNTS + "vehicles/";
    /**
     * Both [token] and [vehicle_token] must be replaced, giving
     * accounts/[token]/vehicles/[vehicle_token].
     */
    public static final String VEHICLES_UPDATE = VEHICLES + VEHICLE_TOKEN_KEY;

    public static final String PARKING = BASE_API_URL + "parking/";
    public static final String PARKING_SESSIONS = PARKING + "sessions/";
    public static final String PARKING_FARES = PARKING +"fares/table/";
    public static final String PARKING_FARES_DURATION = PARKING + "fares/";
    /**
     * PARKING_SESSION_END appends "/end/" to this template, giving parking/sessions/[token]/end/.
     */
    public static final String PARKING_SESSION = PARKING_SESSIONS + TOKEN_KEY;
    public static final String PARKING_SESSION_END = PARKING_SESSION + "/end/";

    public static final String PAYMENTS = ACCOUNTS + "payments/";
    public static final String PAYMENTS_REMOVE_CARD = BASE_API_URL + "paymentmethods/remove/" + TOKEN_KEY;
    public static final String INVOICE = BASE_API_URL + "paymentmethods/payments/" + PAYMENT_TOKEN_KEY + "/invoice";

    public static final String NOTIFICATIONS = BASE_API_URL + "notifications/" + TOKEN_KEY;
    /**
     * Carries two placeholders, the GCM id first and then the token.
     */
    public static final String NOTIFICATIONS_REGISTER = BASE_API_URL + "notifications/gcns/" + GCM_ID_TOKEN_KEY + "/" + TOKEN_KEY;

    public static final String OFFENCE = BASE_API_URL + "offenses/context/" + TOKEN_KEY + "/ref/" + OFFENCE_TOKEN_KEY;
    public static final String OFFENCE_PAY = BASE_API_URL + "offenses/pay";

    /**
     * Private, so only the two news URLs below are exposed.
     */
    private static final String NEWS = BASE_API_URL + "news/";
    public static final String NEWS_CHANNELS = NEWS + "channels";
    public static final String NEWS_ARTICLE = NEWS + "news/" + TOKEN_KEY;
}
