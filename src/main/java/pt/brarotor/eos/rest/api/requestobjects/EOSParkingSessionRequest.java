/*
 * Immutable account and session state filter for parking sessions, rendered as a query string by
 * toString.
 */
package pt.brarotor.eos.rest.api.requestobjects;

public class EOSParkingSessionRequest {

    public final String account;
    public final String session_state;

    public EOSParkingSessionRequest(String account, String session_state) {
        this.account = account;
        this.session_state = session_state;
    }

    @Override
    public String toString() {
        // For fields A and S this gives ?account=A&session_state=S, with no encoding applied.
        return "?account="+account+"&session_state="+session_state;
    }

}
