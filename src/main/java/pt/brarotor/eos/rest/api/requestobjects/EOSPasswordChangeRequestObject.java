/*
 * Immutable pair of the current and new password for a password change request, set once by the
 * constructor.
 */
package pt.brarotor.eos.rest.api.requestobjects;

public class EOSPasswordChangeRequestObject {
    public final String currentPassword;
    public final String newPassword;

    public EOSPasswordChangeRequestObject(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

}
