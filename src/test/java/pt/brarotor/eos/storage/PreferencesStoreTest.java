/*
 * Covers one case of the country code fallback: with no stored code and a saved account from
 * France, getCountryCode still gives an Iberian country. The account is read by Gson from JSON
 * with unquoted names and single quotes, and setCountryCode(null) clears the stored code so the
 * fallback runs.
 */
package pt.brarotor.eos.storage;

import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.brarotor.eos.data.models.EOSAccount;
import pt.brarotor.eos.utils.CountryHelper;

/** The country code the screens and the news calls use, from the stored code, the saved account or the device. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesStoreTest {

    @Test
    public void withoutAStoredCodeAnAccountOutsideIberiaFallsBackToAnIberianCountry() {
        PreferencesStore store = PreferencesStore.getInstance();
        store.setAccount(new Gson().fromJson("{token:'a1',country:'FR',language:'en'}", EOSAccount.class));
        store.setCountryCode(null);

        assertTrue(CountryHelper.isIberianCountry(store.getCountryCode()));
    }
}
