/*
 * Checks FormValidator's yes/no rules and the order in which its error getters choose a message.
 * Each getter returns the text of the first check that fails, and the expected text is read from
 * the app's string resources through text(), so a change of wording does not break the tests.
 */
package pt.brarotor.eos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.brarotor.eos.R;

/** The form rules behind the sign-in screens (S3, S4, S5) and the password change. */
@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {

    /**
     * Reads the string from the application's resources, the same text the validator returns.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void emailAndPasswordNeedAValidAddressAndSixCharacters() {
        // Six characters is the least: 123456 passes and 12345 fails; an address with no dot after
        // the @ fails too.
        assertTrue(FormValidator.isValidEmailAndPassword("demo@example.com", "123456"));
        assertFalse(FormValidator.isValidEmailAndPassword("demo@example.com", "12345"));
        assertFalse(FormValidator.isValidEmailAndPassword("demo@example", "123456"));
        assertFalse(FormValidator.isValidEmail(null));
    }

    @Test
    public void loginMessagesPutTheEmailFirst() {
        // Checked in order: empty email, malformed email, empty password, then the password
        // itself.
        assertEquals(text(R.string.invalid_email_empty), FormValidator.getPasswordError("", "", true));
        assertEquals(text(R.string.invalid_email_incorrect), FormValidator.getPasswordError("demo@", "", true));
        assertEquals(text(R.string.invalid_password_empty), FormValidator.getPasswordError("demo@example.com", "", true));
        // For the same short password, the last flag chooses the message: true gives
        // invalid_password, false gives invalid_password_size.
        assertEquals(text(R.string.invalid_password), FormValidator.getPasswordError("demo@example.com", "123", true));
        assertEquals(text(R.string.invalid_password_size), FormValidator.getPasswordError("demo@example.com", "123", false));
    }

    @Test
    public void registerChecksTheConfirmationLast() {
        // The confirmation is compared case-sensitively, so secret1 and Secret1 do not match.
        assertFalse(FormValidator.isValidEmailPasswordConfirmation("demo@example.com", "secret1", "Secret1"));
        assertTrue(FormValidator.isValidEmailPasswordConfirmation("demo@example.com", "secret1", "secret1"));
        // A short password that matches its confirmation still fails on size first.
        assertEquals(text(R.string.invalid_password_size),
                FormValidator.getPasswordConfirmationError("demo@example.com", "123", "123"));
        assertEquals(text(R.string.invalid_password_confirmation),
                FormValidator.getPasswordConfirmationError("demo@example.com", "secret1", "secret2"));
    }

    @Test
    public void passwordChangeChecksEmptyThenSizeThenConfirmation() {
        assertTrue(FormValidator.isValidPasswordChange("old-secret", "new-secret", "new-secret"));
        // The confirmation must match the new password; repeating the old one fails.
        assertFalse(FormValidator.isValidPasswordChange("old-secret", "new-secret", "old-secret"));
        // An empty new password is reported first, even though the confirmation 123 would also
        // fail.
        assertEquals(text(R.string.invalid_password_empty), FormValidator.getPasswordFormError("old-secret", "", "123"));
        // new is three characters, so it fails on size before the confirmation is compared.
        assertEquals(text(R.string.invalid_password_size), FormValidator.getPasswordFormError("old-secret", "new", "new"));
        assertEquals(text(R.string.invalid_password_confirmation),
                FormValidator.getPasswordFormError("old-secret", "new-secret", "other-secret"));
    }
}
