/*
 * Static helpers for country and locale data. They build a country picker list from the platform's
 * available locales, limited to Portugal and Spain, and supply language choices from string
 * resources and country display names. They also build a currency number format backed by a lazily
 * built cache, and run Portugal checks against the country code read from PreferencesStore's
 * instance on each call.
 */
package pt.brarotor.eos.utils;

import android.content.Context;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import libs.com.blissapplications.android.utils.StringUtils;
import pt.brarotor.eos.R;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.storage.PreferencesStore;

public class CountryHelper {

    /**
     * Created on first use by getCurrencyFormat; maps a currency code to its Currency so repeated
     * codes skip Currency.getInstance.
     */
    private static HashMap<String, Currency> currencyCache;

    /**
     * A new list on each call; getCountryList uses this order to rank the entries it puts first.
     */
    public static List<String> getLanguageCodes() {
        List<String> languageCodes = new ArrayList<>();
        languageCodes.add("PT");
        languageCodes.add("ES");
        languageCodes.add("EN");
        return languageCodes;
    }

    /**
     * Walks every available locale and skips blank display countries and names already seen, so
     * the first locale per name wins. Only codes passing isIberianCountry are kept, and codes
     * found in getLanguageCodes go to a separate list placed ahead of the rest.
     */
    public static List<EOSKeyValueModel> getCountryList() {

        List<String> languageCodes = getLanguageCodes();
        Locale[] locales = Locale.getAvailableLocales();
        List<EOSKeyValueModel> countriesList = new ArrayList<>();
        List<EOSKeyValueModel> languageCountriesList = new ArrayList<>();
        String country;
        String countryKey;
        List<String> countryNamesList = new ArrayList<>();

        for (Locale locale : locales) {

            country = locale.getDisplayCountry();
            countryKey = locale.getCountry();

            if (country.trim().length() > 0 && !countryNamesList.contains(country)) {
                countryNamesList.add(country);
                EOSKeyValueModel eosCountry = new EOSKeyValueModel(country, countryKey);

                if (languageCodes.contains(countryKey)) {
                    //add country to languages country list (if it's an Iberian country)
                    if (isIberianCountry(countryKey.trim())) {
                        languageCountriesList.add(eosCountry);
                    }
                } else {
                    //add country to regular list (if it's an Iberian country)
                    if (isIberianCountry(countryKey.trim())) {
                        countriesList.add(eosCountry);
                    }
                }
            }
        }

        //sort regular country list
        Collections.sort(countriesList, new Comparator<EOSKeyValueModel>() {
            public int compare(EOSKeyValueModel entry1, EOSKeyValueModel entry2) {
                return entry1.getKey().compareTo(entry2.getKey());
            }
        });
        //sort language list
        Collections.sort(languageCountriesList, new Comparator<EOSKeyValueModel>() {
            public int compare(EOSKeyValueModel entry1, EOSKeyValueModel entry2) {
                // Ranks by the index of getValue() in languageCodes; a value absent from it gets
                // -1 and sorts ahead of PT (0) and ES (1).
                return languageCodes.indexOf(entry1.getValue()) - languageCodes.indexOf(entry2.getValue());
            }
        });

        //insert lang list countries at the beginning of regular list
        countriesList.addAll(0, languageCountriesList);

        return countriesList;
    }

    public static List<EOSKeyValueModel> getLanguageOptions(Context context) {
        List<EOSKeyValueModel> list = new ArrayList<>();
        list.add(new EOSKeyValueModel(context.getString(R.string.country_language_PT_lbl), "pt"));
        list.add(new EOSKeyValueModel(context.getString(R.string.country_language_ES_lbl), "es"));
        list.add(new EOSKeyValueModel(context.getString(R.string.country_language_EN_lbl), "en"));
        return list;
    }

    /**
     * Null or blank input gives an empty string; otherwise the country is named in the default
     * locale, e.g. ES gives Spain under an English default.
     */
    public static String getCountryName(String countryISO) {
        return (countryISO == null || countryISO.trim().equals("")) ? "" : new Locale("", countryISO).getDisplayCountry();
    }

    /**
     * The argument is used as an ISO currency code and falls back to EUR when empty.
     * Currency.getInstance throws IllegalArgumentException for an unknown code, before anything is
     * cached.
     */
    public static DecimalFormat getCurrencyFormat(String countryCode) {
        if (currencyCache == null) currencyCache = new HashMap<>();
        String currencyCode = "EUR";
        if (!StringUtils.isEmpty(countryCode))
            currencyCode = countryCode;
        Currency currency;
        if (currencyCache.containsKey(currencyCode))
            currency = currencyCache.get(currencyCode);
        else {
            currency = Currency.getInstance(currencyCode);
            currencyCache.put(currencyCode, currency);
        }
        String symbol = currency.getSymbol(Locale.UK);

        // The pattern caps the fraction at two digits and the minimum raises it to two, so 3.5
        // prints as 3.50 and 3.456 as 3.46, each followed directly by the symbol.
        DecimalFormat decimalFormat = new DecimalFormat("#.##" + symbol);
        decimalFormat.setMinimumFractionDigits(2);
        return decimalFormat;
    }

    public static boolean isNotPortugal() {
        PreferencesStore preferencesStore = PreferencesStore.getInstance();
        // The comparison ignores case, so a stored pt also counts as Portugal; a null stored code
        // would throw here.
        return !preferencesStore.getCountryCode().equalsIgnoreCase("PT");
    }

    public static void showIfPortugal(View view) {
        PreferencesStore preferencesStore = PreferencesStore.getInstance();
        if (preferencesStore.getCountryCode().equalsIgnoreCase("PT")) {
            view.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the view but keeps its layout space.
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @return true if its a Iberian country
     */
    public static boolean isIberianCountry(String countryCode) {
        // Only pt or es, in any letter case, returns true; null and empty return false first.
        return !StringUtils.isEmpty(countryCode) && (countryCode.equalsIgnoreCase("pt") || countryCode.equalsIgnoreCase("es"));
    }
}
