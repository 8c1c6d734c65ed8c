/*
 * Static checks for sign-up, login and password-change forms, plus methods that pick the localized
 * error message to show when a check fails. The error getters assume the matching validity check
 * has already failed: they test the causes in order and return the last message when no earlier
 * cause applies.
 */
package pt.brarotor.eos.utils;

import android.util.Patterns;

import libs.com.blissapplications.android.utils.StringUtils;
import pt.brarotor.eos.R;
import pt.brarotor.eos.TelparkApplication;

public class FormValidator {

    /**
     * With a valid email and password, the only remaining cause is a mismatched confirmation, so
     * that message is returned.
     */
    public static String getPasswordConfirmationError(String email, String password, String passwordConfirmation) {
        if (!isValidEmailAndPassword(email, password))
            return getPasswordError(email, password, false);
        return TelparkApplication.getAppContext().getString(R.string.invalid_password_confirmation);
    }

    /**
     * Email problems come first. A non-empty password gets the generic message when skipFormat is
     * true, and the length message otherwise.
     */
    public static String getPasswordError(String email, String password, boolean skipFormat) {
        if (!isValidEmail(email)) {
            return getEmailError(email);
        }
        if (StringUtils.isEmpty(password)) {
            return TelparkApplication.getAppContext().getString(R.string.invalid_password_empty);
        } else {
            return TelparkApplication.getAppContext().getString(skipFormat ? R.string.invalid_password : R.string.invalid_password_size);
        }
    }

    public static String getEmailError(String email) {
        if (StringUtils.isEmpty(email)) {
            return TelparkApplication.getAppContext().getString(R.string.invalid_email_empty);
        }
        return TelparkApplication.getAppContext().getString(R.string.invalid_email_incorrect);
    }

    /**
     * Checks all three fields for emptiness first, then for length, and otherwise reports a
     * confirmation mismatch.
     */
    public static String getPasswordFormError(String oldPassword, String newPassword, String confirmPassword) {
        if (StringUtils.isEmpty(oldPassword) || StringUtils.isEmpty(newPassword) || StringUtils.isEmpty(confirmPassword)) {
            return TelparkApplication.getAppContext().getString(R.string.invalid_password_empty);
        } else if (!isValidPassword(oldPassword) ||
                !isValidPassword(newPassword) ||
                !isValidPassword(confirmPassword)) {
            return TelparkApplication.getAppContext().getString(R.string.invalid_password_size);
        }

        return TelparkApplication.getAppContext().getString(R.string.invalid_password_confirmation);
    }

    public static boolean isValidEmailPasswordConfirmation(String email, String password, String passwordConfirmation) {
        return isValidEmail(email)
                && isValidPassword(password)
                && isMatching(password, passwordConfirmation);
    }

    public static boolean isValidEmailAndPassword(String email, String password) {
        return isValidEmail(email)
                && isValidPassword(password);
    }

    public static boolean isValidEmail(String email) {
        return !StringUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Requires six or more characters: abcde fails and abcdef passes. A null password throws
     * NullPointerException.
     */
    public static boolean isValidPassword(String password) {
        return password.length() >= 6;
    }

    /**
     * A null first argument throws NullPointerException, and a null second argument gives false.
     */
    public static boolean isMatching(String a, String b) {
        return a.equals(b);
    }

    public static boolean isValidPasswordChange(String oldPassword, String newPassword, String confirmPassword) {
        return isValidPassword(oldPassword)
                && isValidPassword(newPassword)
                && isMatching(newPassword, confirmPassword);
    }

}
