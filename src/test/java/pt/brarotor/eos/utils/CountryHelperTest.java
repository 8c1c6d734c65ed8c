/*
 * Checks CountryHelper's country list and names against the default Locale, and its
 * case-insensitive Iberian check. Each list entry is turned into a name=code string so the whole
 * list compares in one assertion.
 */
package pt.brarotor.eos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pt.brarotor.eos.data.models.EOSKeyValueModel;

/**
 * The country names and the Iberian filter the pickers are built from.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryHelperTest {

    @Test
    public void countryListHoldsOnlyIberianCountriesPortugalFirstNamedInTheDeviceLanguage() {
        // Names follow the default Locale: English gives Spain and Portuguese gives Espanha.
        Locale.setDefault(Locale.ENGLISH);
        // Portugal stays first under both locales although Espanha sorts before Portugal, so the
        // order is not alphabetical by name.
        assertEquals(Arrays.asList("Portugal=PT", "Spain=ES"), entries(CountryHelper.getCountryList()));
        assertEquals("Spain", CountryHelper.getCountryName("ES"));

        Locale.setDefault(new Locale("pt"));
        assertEquals(Arrays.asList("Portugal=PT", "Espanha=ES"), entries(CountryHelper.getCountryList()));
        assertEquals("Espanha", CountryHelper.getCountryName("ES"));
    }

    @Test
    public void blankCodesHaveNoNameAndOnlyPortugalAndSpainAreIberianInAnyCase() {
        // Null and whitespace-only codes both give an empty name.
        assertEquals("", CountryHelper.getCountryName(null));
        assertEquals("", CountryHelper.getCountryName("  "));

        // Case is ignored, so pt and Es count as Iberian.
        assertTrue(CountryHelper.isIberianCountry("pt"));
        assertTrue(CountryHelper.isIberianCountry("Es"));
        assertFalse(CountryHelper.isIberianCountry("FR"));
        assertFalse(CountryHelper.isIberianCountry(""));
        assertFalse(CountryHelper.isIberianCountry(null));
    }

    /**
     * Each entry becomes key=value, the key being the shown name and the value the country code.
     */
    private static List<String> entries(List<EOSKeyValueModel> countries) {
        List<String> result = new ArrayList<String>();
        for (EOSKeyValueModel country : countries) {
            result.add(country.getKey() + "=" + country.getValue());
        }
        return result;
    }
}
