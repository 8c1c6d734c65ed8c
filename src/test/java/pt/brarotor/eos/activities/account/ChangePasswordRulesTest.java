/*
 * Checks FormValidator's password-change rules directly, with no activity started, and uses
 * Robolectric only so that the expected error texts come from the app's own string resources. The
 * first test feeds isValidPasswordChange its arguments in the order current, new and confirmation,
 * and the second checks which error getPasswordFormError reports when several problems exist at
 * once.
 */
package pt.brarotor.eos.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.brarotor.eos.R;
import pt.brarotor.eos.utils.FormValidator;

/**
 * FormValidator's password-change branches, as ChangePasswordActivity uses them: isValidPasswordChange decides,
 * getPasswordFormError names the first problem (an empty field, then a short one, then the confirmation).
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordRulesTest {

    @Test
    public void theCurrentPasswordIsCheckedTooAndTheConfirmationMatchesTheNewOneExactly() {
        // All three fields are long enough and the last two are identical, so the change is
        // accepted.
        assertTrue(FormValidator.isValidPasswordChange("demo1234", "secret99", "secret99"));
        // Only the current password changes here, to four characters, so the length rule applies
        // to the current field as well as the new one.
        assertFalse(FormValidator.isValidPasswordChange("demo", "secret99", "secret99"));
        // The new password and its confirmation differ only in the case of the first letter, so
        // the comparison is case-sensitive.
        assertFalse(FormValidator.isValidPasswordChange("demo1234", "Secret99", "secret99"));
    }

    @Test
    public void anEmptyFieldIsReportedBeforeAShortOneAndAShortOneBeforeAMismatch() {
        // "abc" is already too short, but the empty new password is reported instead, so emptiness
        // is checked before length.
        assertEquals(text(R.string.invalid_password_empty), FormValidator.getPasswordFormError("abc", "", "secret99"));
        // The short current password wins over the confirmation mismatch ("secret99" against
        // "secret98").
        assertEquals(text(R.string.invalid_password_size), FormValidator.getPasswordFormError("abc", "secret99", "secret98"));
    }

    private static String text(int id) {
        // Resolves the id against the Robolectric application, so the expected text matches
        // whatever resource configuration the test runs under.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
