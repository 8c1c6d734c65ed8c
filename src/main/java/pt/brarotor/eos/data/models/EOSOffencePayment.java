/*
 * Carries the amount, context, offence reference and payment mode of a payment as final fields set
 * once by the constructor; the class declares no getters.
 */
package pt.brarotor.eos.data.models;

public class EOSOffencePayment {

    // region Variables
    private final double amount;
    private final String context;
    private final String offense_reference;
    private final String payment_mode;
    // endregion

    // region Constructor
    public EOSOffencePayment(double amount, String context, String offense_reference, String payment_mode) {
        this.amount = amount;
        this.context = context;
        this.offense_reference = offense_reference;
        this.payment_mode = payment_mode;
    }
    // endregion
}
