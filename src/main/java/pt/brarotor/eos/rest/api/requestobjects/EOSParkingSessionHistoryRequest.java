/*
 * Immutable account and session state filter for session history that toString turns into a query
 * string.
 */
package pt.brarotor.eos.rest.api.requestobjects;

public class EOSParkingSessionHistoryRequest {

    public final String account;
    public final String session_state;

    public EOSParkingSessionHistoryRequest(String account, String session_state) {
        this.account = account;
        this.session_state = session_state;
    }

    @Override
    public String toString() {
        // Values are inserted without encoding, and a null field appears as the text null.
        return "?account="+account+"&session_state="+session_state;
    }

}
