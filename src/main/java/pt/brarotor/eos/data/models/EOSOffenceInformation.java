/*
 * Holds an offence's status, amounts, location, plate, expiry and reference as fields. Only
 * reference has a setter, and getStatus converts the stored status string to EOSOffenceStatus on
 * every call.
 */
package pt.brarotor.eos.data.models;

import pt.brarotor.eos.data.enums.EOSOffenceStatus;

public class EOSOffenceInformation extends EOSBaseModel {

    // region Variables
    private static final long serialVersionUID = 6811844554014438596L;
    /**
     * Raw status string, exposed only as an enum through getStatus.
     */
    private String status;
    private double infractionAmount;
    private double paidAmount;
    private double unpaidAmount;
    private double totalVehicleDebtAmount;
    private String locale;
    private String plate;
    private double amount;
    /**
     * Kept as a string; no date parsing happens in this class.
     */
    private String expirationDate;
    private String reference;
    // endregion

    // region Getters/setters
    public EOSOffenceStatus getStatus() {
        return EOSOffenceStatus.getStatus(status);
    }

    public double getInfractionAmount() {
        return infractionAmount;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public double getUnpaidAmount() {
        return unpaidAmount;
    }

    public double getTotalVehicleDebtAmount() {
        return totalVehicleDebtAmount;
    }

    public String getLocale() {
        return locale;
    }

    public String getPlate() {
        return plate;
    }

    public double getAmount() {
        return amount;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getReference() {
        return reference;
    }

    /**
     * The only field this class lets callers change after construction.
     */
    public void setReference(String reference) {
        this.reference = reference;
    }
    // endregion
}
