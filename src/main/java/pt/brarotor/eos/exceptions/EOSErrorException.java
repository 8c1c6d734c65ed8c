/*
 * Checked exception for application errors, thrown with or without a message.
 */
package pt.brarotor.eos.exceptions;

public class EOSErrorException extends Exception {
    public EOSErrorException() {
    }

    public EOSErrorException(String msg) {
        super(msg);
    }
}
