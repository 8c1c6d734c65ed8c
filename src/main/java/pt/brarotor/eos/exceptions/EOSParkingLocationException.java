/*
 * Checked exception for parking location failures; outside code can only use the no-message
 * constructor.
 */
package pt.brarotor.eos.exceptions;

public class EOSParkingLocationException extends Exception {

    private static final long serialVersionUID = 6483322236165581234L;

    public EOSParkingLocationException() {
    }

    private EOSParkingLocationException(String message) {
        super(message);
    }
}
