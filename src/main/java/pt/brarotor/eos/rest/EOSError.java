/*
 * Holds an error returned by the API, parsed from a JSON object with optional type, message and
 * display-message fields, and decides which text to show. getMessage prefers a non-empty display
 * message over the raw message, and the display message can come from either the meta object or
 * the top-level field. The string constants name error type values.
 */
package pt.brarotor.eos.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class EOSError {

    private static final String TYPE_KEY = "type";
    private static final String MESSAGE_KEY = "message";
    private static final String META_KEY = "meta";
    private static final String DISPLAY_MESSAGE_KEY = "display_message";
    public String type;
    public String message;
    /**
     * Neither constructor sets this field; when it is non-null, getDisplayMessage reads meta's
     * text instead of displayMessage.
     */
    public MetaObject meta;
    public String displayMessage;
    public static final String ERROR_INVALID_CURRENT_PASSWORD = "invalidPassword";
    public static final String INVALID_FISCAL_ID= "invalid_fiscal_id";
    public static final String ERROR_INVALID_PLATE= "invalid_plate";
    public static final String ACCOUNT_NOT_FOUND= "accNotFound";
    public static final String SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";
    public static final String NOT_MODIFIED = "NOT_MODIFIED";
    public static final String PARKING_NOT_ALLOWED = "ParkingNotAllowed";
    public static final String TIMEOUT = "TIMEOUT";
    public static final String GENERIC = "EOS_GENERIC";
    public static final String NO_CONNECTION = "NO_CONNECTION";
    public static final String EMPTY = "EMPTY";
    public static final String EMAIL_PASS_WRONG = "EMAIL_PASS_WRONG";
    public static final String EMAIL_IN_USE = "emailInUse";

    public static final String ACCOUNT_NOT_ACTIVATED = "ACCOUNT_NOT_ACTIVATED";
    public static final String AUTH_FAILED = "authenticationFailed";

    /**
     * Leaves every field null, so hasAnyMessageToShow returns false until the fields are set.
     */
    public EOSError() {

    }

    public EOSError(JSONObject object) throws JSONException {
        if (object.has(TYPE_KEY)) {
            this.type = object.getString(TYPE_KEY);
        }
        if (object.has(MESSAGE_KEY)) {
            this.message = object.getString(MESSAGE_KEY);
        }
        // display_message is read from the top level, and only when a meta key is also present;
        // otherwise displayMessage becomes an empty string, not null. The meta field stays null in
        // this constructor.
        if (object.has(META_KEY) && object.has(DISPLAY_MESSAGE_KEY)) {
            this.displayMessage = object.getString(DISPLAY_MESSAGE_KEY);
        } else {
            this.displayMessage = "";
        }
    }

    public class MetaObject {
        String display_message;

        private MetaObject() {
        }
    }

    public String getType() {
        return this.type;
    }

    /**
     * Example: with message "x" and display message "Plate invalid", this returns "Plate invalid";
     * with an empty display message, it returns "x".
     */
    public String getMessage() {
        return hasDisplayMessageToShow() ? getDisplayMessage() : this.message;
    }

    public String getDisplayMessage() {
        if (this.meta != null) {
            return this.meta.display_message;
        } else {
            return this.displayMessage;
        }
    }

    /**
     * Both sources are checked, and either one holding a non-empty string is enough.
     */
    public boolean hasDisplayMessageToShow() {
        return (this.displayMessage != null && this.displayMessage.length() != 0) ||
                (this.meta != null && this.meta.display_message != null && this.meta.display_message.length() != 0);
    }

    /**
     * True if the raw message or either display-message source is non-empty.
     */
    public boolean hasAnyMessageToShow() {
        return (this.message != null && this.message.length() != 0) || hasDisplayMessageToShow();
    }

}
