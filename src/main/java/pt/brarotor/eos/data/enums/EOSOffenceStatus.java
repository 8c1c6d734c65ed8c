/*
 * Turns a status string into an offence status by comparing it, ignoring case, against fixed
 * tokens, and sorts every other input into INVALID or ERROR.
 */
package pt.brarotor.eos.data.enums;

import libs.com.blissapplications.android.utils.StringUtils;

public enum EOSOffenceStatus {

    ACTIVE,
    INVALID,
    EXPIRED,
    PAID,
    ERROR;

    private static final String STATUS_ACTIVE = "ACTIVE";
    private static final String STATUS_INVALID = "INVALID";
    private static final String STATUS_EXPIRED = "EXPIRED";
    private static final String STATUS_PAID = "PAID";
    private static final String STATUS_ERROR = "ERROR";

    public static EOSOffenceStatus getStatus(String statusString) {
        // A null or empty string counts as a missing status and gives INVALID, not ERROR.
        if (StringUtils.isNullOrEmpty(statusString)) {
            return INVALID;
        }
        else if (statusString.equalsIgnoreCase(STATUS_ACTIVE)) {
            return ACTIVE;
        }
        else if (statusString.equalsIgnoreCase(STATUS_INVALID)) {
            return INVALID;
        }
        else if (statusString.equalsIgnoreCase(STATUS_EXPIRED)) {
            return EXPIRED;
        }
        else if (statusString.equalsIgnoreCase(STATUS_PAID)) {
            return PAID;
        }
        else if (statusString.equalsIgnoreCase(STATUS_ERROR)) {
            return ERROR;
        }
        else {
            // Any token not listed above, such as "pending", also ends up as ERROR, so ERROR
            // covers both a real error status and an unknown value.
            return ERROR;
        }
    }
}
