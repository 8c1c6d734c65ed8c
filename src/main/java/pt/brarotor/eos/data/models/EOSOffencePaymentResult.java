/*
 * Holds the outcome of an offence payment: status, payment date, amount, code, plate, locale and
 * error details, all read-only. getStatus converts the stored status string to EOSOffenceStatus on
 * each call.
 */
package pt.brarotor.eos.data.models;

import pt.brarotor.eos.data.enums.EOSOffenceStatus;

public class EOSOffencePaymentResult extends EOSBaseModel {

    // region Variables
    private static final long serialVersionUID = -4395759059387997690L;

    private String offense_satus;
    private String offense_payment_date;
    private double paid_amount;
    private int offence_code;
    private String plate;
    private String locale;
    private String error_cause;
    private String errorMessage;
    // endregion

    // region Getters/setters
    public String getErrorCause() {
        return error_cause;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returned as the raw string, not parsed into a date.
     */
    public String getOffencePaymentDate() {
        return offense_payment_date;
    }

    public double getPaidAmount() {
        return paid_amount;
    }

    public int getOffenceCode() {
        return offence_code;
    }

    public String getPlate() {
        return plate;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Maps offense_satus through EOSOffenceStatus.getStatus; the string itself is not exposed.
     */
    public EOSOffenceStatus getStatus() {
        return EOSOffenceStatus.getStatus(offense_satus);
    }
    // endregion
}
