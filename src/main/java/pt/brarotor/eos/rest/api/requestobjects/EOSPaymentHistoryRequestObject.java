/*
 * Holds a mutable start date that toString renders as a date_from query string.
 */
package pt.brarotor.eos.rest.api.requestobjects;

public class EOSPaymentHistoryRequestObject {

    public String date_from;

    @Override
    public String toString() {
        return "?date_from="+date_from;
    }

}
