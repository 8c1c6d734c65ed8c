/*
 * Turns Volley request failures into EOSError values and hands each one to an
 * EOSRestApiResponseListener with a null result. wrap adapts a listener into a Volley
 * ErrorListener whose callback runs parseErrors. parseErrors first checks the failure class
 * (timeout, not modified, no connection). If there is no such match, it reads the response body as
 * JSON into an EOSError and maps known server types to local errors with resource messages.
 * Unknown or unreadable bodies are logged through sendErrorToServer and printMap, and the listener
 * then gets the generic error. The get*Error methods each build a fresh EOSError with a fixed type
 * and a message loaded from string resources through the application context.
 */
package pt.brarotor.eos.rest.api;

import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import libs.com.android.volley.NotModifiedError;
import libs.com.blissapplications.android.utils.Logger;

import pt.brarotor.eos.R;
import pt.brarotor.eos.TelparkApplication;
import pt.brarotor.eos.exceptions.EOSErrorException;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSRestApiResponseListener;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;

public class EOSRestApiErrorFactory {
    /**
     * Compared by exact equality with the localized message of a NoConnectionError. A match
     * becomes EMAIL_PASS_WRONG, and any other wording falls through to NO_CONNECTION.
     */
    public final static String NO_AUTH_CHALLENGES_MESSAGE = "java.io.IOException: No authentication challenges found";
    public final static String NULL_AUTH_CHALLENGE_MESSAGE = "java.io.IOException: Received authentication challenge is null";

    /**
     * Needs TelparkApplication.getAppContext() to return a usable context, so none of the factory
     * methods can run before the application is set up.
     */
    private static String getString(int id) {
        return TelparkApplication.getAppContext().getString(id);
    }

    /**
     * Decodes the body bytes with the platform default charset. Callers must first check that
     * networkResponse and data are non-null, as parseErrors does before calling it.
     */
    private static String print(VolleyError reply) {
        return String.format("%s", new String(reply.networkResponse.data));
    }

    /**
     * The checks run in order, so a TimeoutError that also carries a body is still reported as
     * TIMEOUT and its body is never parsed.
     */
    private static void parseErrors(VolleyError reply, EOSRestApiResponseListener listener) {
        // Starts as an empty string so the catch blocks still have a printedError value if
        // decoding fails before the assignment.
        String responseBody = "";

        Log.d("appclient", "Parsing error.");
        if (reply instanceof TimeoutError) {
            Log.d("appclient", "Error: Timeout");
            listener.onResult(null, getTimeoutError());
        } else if (reply instanceof NotModifiedError) {
            listener.onResult(null, getNotModifiedError());
        } else if (reply instanceof NoConnectionError) {
            Log.d("appclient", "Error: No Connection");
            // Null message means service unavailable, either challenge message means bad credentials,
            // and anything else is a plain connection error.
            String errorStr = reply.getLocalizedMessage();
            if(errorStr == null) {
                listener.onResult(null, getServiceUnavailableError());
            } else if (errorStr.equals(NO_AUTH_CHALLENGES_MESSAGE)
                    || errorStr.equals(NULL_AUTH_CHALLENGE_MESSAGE)) {
                listener.onResult(null, getWrongEmailOrPassError());
            } else {
                listener.onResult(null, getNoConnectionError());
            }
        } else if (reply.networkResponse != null && reply.networkResponse.data != null) {
            try {
                responseBody = print(reply);
                Logger.log("appclient", responseBody);
                // Gson returns null for an empty body, and getType() on the next line then throws
                // a NullPointerException. That exception is caught by the generic Exception
                // handler below, which yields EOS_GENERIC; malformed JSON ends up in the same
                // place.
                EOSError eosError = new Gson().fromJson(responseBody, EOSError.class);

                // Runs before any type check, so every body that parses is tracked, including
                // those that carry meta.
                MixpanelTracker.getInstance().trackServerError(null, eosError.getType(), reply.getMessage());

                // A body with meta is passed to the listener as the server sent it, and the type
                // mapping below is skipped.
                if (eosError.meta != null) {
                    listener.onResult(null, eosError);
                    return;
                }

                // Both fields are required. For example, {"type":"emailInUse","message":"x"}
                // yields getEmailInUseError(), so the local resource text replaces "x". Type
                // matching is exact and case-sensitive.
                if(eosError.type != null && eosError.message != null) {
                    if (eosError.type.equals("invalid_fiscal_id")) {
                        listener.onResult(null, getInvalidFiscalId());
                    } else if (eosError.type.equals("invalidPassword")) {
                        listener.onResult(null, getInvalidCurrentPassword());
                    } else if (eosError.type.equals("accNotFound")) {
                        listener.onResult(null, getAccountNotFoundError());
                    } else if (eosError.type.equals("invalid_plate")) {
                        listener.onResult(null, eosError); // message is controlled from server
                    } else if (eosError.type.equals("emailInUse")) {
                        listener.onResult(null, getEmailInUseError());
                    } else if (eosError.type.equals("authenticationFailed")) {
                        listener.onResult(null, getWrongEmailOrPassError());
                    } else {
                        // A recognised shape with an unknown type: the server type, server message
                        // and raw body are logged, and the user sees the generic message.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("error type", eosError.type);
                        map.put("error message", eosError.message);

                        if(responseBody != null) {
                            map.put("printedError", responseBody);
                        }

                        sendErrorToServer("parseErrors",
                                "Couldn't find specific error message",
                                map, reply, new EOSErrorException());
                        listener.onResult(null, getGenericError());
                    }
                }else {
                    // Only the fields that are present are added, so a body with a type but no
                    // message logs the type alone.
                    HashMap<String, Object> map = new HashMap<>();
                    if(eosError.type != null) {
                        map.put("error type", eosError.type);
                    }
                    if(eosError.message != null) {
                        map.put("error message", eosError.message);
                    }

                    if(responseBody != null) {
                        map.put("printedError", responseBody);
                    }

                    sendErrorToServer("parseErrors",
                            "EOSError type or message is null",
                            map, reply, new EOSErrorException());

                    listener.onResult(null, getGenericError());
                }
            } catch (IllegalStateException e) {
                HashMap<String, Object> map = new HashMap<>();

                if(responseBody != null) {
                    map.put("printedError", responseBody);
                }

                sendErrorToServer("parseErrors", "catch IllegalStateException", map, reply, e);
                listener.onResult(null, getGenericError());
            } catch (Exception e) {
                HashMap<String, Object> map = new HashMap<>();

                if(responseBody != null) {
                    map.put("printedError", responseBody);
                }

                sendErrorToServer("parseErrors",
                        "Exception on parsing error",
                        map, reply, e);
                listener.onResult(null, getGenericError());
            }
        } else {
            // No body to inspect, so the map starts empty and a new EOSErrorException supplies the
            // stack trace to print.
            sendErrorToServer("parseErrors", "Couldn't parse error", new HashMap<>(), reply, new EOSErrorException());
            listener.onResult(null, getGenericError());
        }
    }

    /**
     * Adds area, error and account token to the caller's map, then details from the reply, then
     * prints e and logs every entry. Later puts overwrite earlier ones: a caller's "error message"
     * holding the server text is replaced by reply.getMessage() whenever that is non-null.
     */
    private static void sendErrorToServer(String area, String error, HashMap<String, Object> map, VolleyError reply, Exception e) {
        map.put("area", area);
        map.put("error", error);
        // Read from the EOSContentManager singleton; printMap masks this entry when it is
        // non-null.
        map.put("user_account_token", EOSContentManager.getInstance().getAccountToken());
        if(reply != null) {
            if(reply.getMessage() != null) {
                map.put("error message", reply.getMessage());
            }

            if(reply.getLocalizedMessage() != null) {
                map.put("error localized message", reply.getLocalizedMessage());
            }

            if(reply.networkResponse != null) {
                map.put("error status code", Integer.toString(reply.networkResponse.statusCode));
                if (reply.networkResponse.data != null) {
                    try {
                        // Uses explicit UTF-8, unlike print, which uses the default charset. Java
                        // platforms must support UTF-8, so the catch below is not expected to run.
                        String responseString = new String(reply.networkResponse.data, "UTF-8");
                        map.put("response text", responseString);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        e.printStackTrace();

        printMap(map);
    }

    /**
     * A null map logs nothing. HashMap iteration order is unspecified, so the entries may appear
     * in any order.
     */
    private static void printMap(HashMap<String, Object> map) {
        if(map != null) {
            for(String key : map.keySet()) {
                Object value = map.get(key);
                // the account token must not end up in the log
                if ("user_account_token".equals(key) && value != null) {
                    value = "***";
                }
                Logger.log("appclient", key + ": " + value);
            }
        }
    }

    /**
     * The returned listener keeps the given listener, and every Volley error on the request it is
     * attached to goes through parseErrors.
     */
    public static Response.ErrorListener wrap(final EOSRestApiResponseListener listener) {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError reply) {
                parseErrors(reply, listener);
            }

        };
    }

    /**
     * Each factory returns a new instance, so a caller can change one without affecting others.
     * EOS_GENERIC is the type for every fallback path in parseErrors.
     */
    public static EOSError getGenericError() {
        EOSError genericError = new EOSError();
        genericError.type = "EOS_GENERIC";
        genericError.message = getString(R.string.error_general);

        return genericError;
    }

    public static EOSError getTimeoutError() {
        EOSError genericError = new EOSError();
        genericError.type = "TIMEOUT";
        genericError.message = getString(R.string.timeout);

        return genericError;
    }

    /**
     * Has its own type but reuses the general error message text.
     */
    public static EOSError getNotModifiedError() {
        EOSError genericError = new EOSError();
        genericError.type = "NOT_MODIFIED";
        genericError.message = getString(R.string.error_general);

        return genericError;
    }

    public static EOSError getNoConnectionError() {
        EOSError genericError = new EOSError();
        genericError.type = "NO_CONNECTION";
        genericError.message = getString(R.string.error_no_connection);

        return genericError;
    }

    /**
     * Used for a NoConnectionError whose localized message is null.
     */
    public static EOSError getServiceUnavailableError() {
        EOSError genericError = new EOSError();
        genericError.type = "SERVICE_UNAVAILABLE";
        genericError.message = getString(R.string.service_unavailable);

        return genericError;
    }

    public static EOSError getAccountNotActivatedError() {
        EOSError genericError = new EOSError();
        genericError.type = "ACCOUNT_NOT_ACTIVATED";
        genericError.message = getString(R.string.account_needs_activation);

        return genericError;
    }

    /**
     * Used both for the server type authenticationFailed and for the two authentication challenge
     * messages.
     */
    public static EOSError getWrongEmailOrPassError() {
        EOSError genericError = new EOSError();
        genericError.type = "EMAIL_PASS_WRONG";
        genericError.message = getString(R.string.email_password_wrong);

        return genericError;
    }

    /**
     * Keeps the same type string as the server error it replaces, so a check on type sees the same
     * value before and after mapping.
     */
    public static EOSError getInvalidFiscalId() {
        EOSError genericError = new EOSError();
        genericError.type = "invalid_fiscal_id";
        genericError.message = getString(R.string.error_invalid_fiscal_id);

        return genericError;
    }

    public static EOSError getInvalidCurrentPassword() {
        EOSError genericError = new EOSError();
        genericError.type = "invalidPassword";
        genericError.message = getString(R.string.error_invalid_current_password);

        return genericError;
    }

    public static EOSError getEmailInUseError() {
        EOSError genericError = new EOSError();
        genericError.type = "emailInUse";
        genericError.message = getString(R.string.error_email_in_use);

        return genericError;
    }

    public static EOSError getAccountNotFoundError() {
        EOSError genericError = new EOSError();
        genericError.type = "accNotFound";
        genericError.message = getString(R.string.error_email_not_found);

        return genericError;
    }
}
