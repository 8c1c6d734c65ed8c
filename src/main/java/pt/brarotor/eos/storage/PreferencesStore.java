/*
 * Keeps the app's settings, credentials, server clock offset and cached model objects in one
 * private SharedPreferences file, behind a single shared instance. Simple values are written with
 * commit, so each setter blocks until the write finishes and returns whether it succeeded. Model
 * objects go through saveObject and loadObject as Gson JSON strings, and most are also held in
 * fields so later reads can skip parsing. The preferences handle is created only inside
 * getInstance, so every method must be reached through it.
 */
package pt.brarotor.eos.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import libs.com.blissapplications.android.utils.Logger;
import libs.com.blissapplications.android.utils.StringUtils;
import libs.com.blissapplications.android.utils.preferences.PreferencesWrapper;

import pt.brarotor.eos.TelparkApplication;
import pt.brarotor.eos.activities.parking.session.ParkingSelection;
import pt.brarotor.eos.data.models.EOSAccount;
import pt.brarotor.eos.data.models.EOSCardInfoData;
import pt.brarotor.eos.data.models.EOSFaresData;
import pt.brarotor.eos.data.models.EOSStrippedParkingStay;
import pt.brarotor.eos.data.models.EOSUserAccountAuthorizationToken;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.utils.CountryHelper;

public class PreferencesStore {

    private static PreferencesStore instance;
    private static SharedPreferences preferences;

    private final Gson gson = new Gson();
    private EOSAccount account;
    private List<EOSVehicle> vehicles;
    private EOSUserAccountAuthorizationToken userAccountToken;
    private EOSFaresData fares;
    private EOSFaresData faresForExtension;
    private EOSCardInfoData cardInfo;

    public static PreferencesStore getInstance() {
        if (instance == null) {
            instance = new PreferencesStore();
            // Both the instance and the static preferences handle are set on the first call only,
            // and later calls reuse them.
            preferences = new PreferencesWrapper(TelparkApplication.getAppContext(), TelparkApplication.getAppContext().getSharedPreferences("telpark_prefs", Context.MODE_PRIVATE));
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void setNotificationsFirstTime(boolean isFirstTime) {
        preferences.edit().putBoolean("NOTIFICATIONS_FIRST_TIME_KEY", isFirstTime).commit();
    }

    public boolean isNotificationsFirstTime() {
        // Defaults to false when the key was never written.
        return preferences.getBoolean("NOTIFICATIONS_FIRST_TIME_KEY", false);
    }

    public String getLanguage() {
        // A stored language is returned as is, without the en/pt/es check that is applied to the
        // device language below.
        String lang = preferences.getString("language", null);
        if (lang == null || lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
            // Only en, pt and es are accepted from the device; any other, for example fr, falls
            // back to es.
            boolean isValidLanguage = !StringUtils.isEmpty(lang) && (lang.toLowerCase().equals("en") || lang.toLowerCase().equals("pt") || lang.toLowerCase().equals("es"));
            if (!isValidLanguage)
                lang = "es";
        }
        return lang;
    }

    public boolean setLanguage(String language) {
        return preferences.edit().putString("language", language).commit();
    }

    public String getCountryCode() {
        String countryCode = preferences.getString("countryCode", null);
        // The stored code is kept only if CountryHelper accepts it as Iberian after trimming and
        // lowercasing. Otherwise a code is derived on every call and is not saved.
        if (countryCode == null || !CountryHelper.isIberianCountry(countryCode.trim().toLowerCase())) {
            // Try to get from the account
            EOSAccount account = PreferencesStore.getInstance().getAccount();
            String countryFromLanguage = Locale.getDefault().getLanguage();
            TelephonyManager manager = (TelephonyManager) TelparkApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            String countryFromSim = null;

            if (manager != null)
                countryFromSim = manager.getSimCountryIso();


            // Fallback order is the account country, then the device language code, then the SIM
            // country, then ES. For example, with no valid stored code and an account country of "
            // pt ", the result is PT.
            String accountCountry = account != null ? account.country.trim().toLowerCase() : null;
            if (accountCountry != null && CountryHelper.isIberianCountry(accountCountry))
                countryCode = accountCountry.toUpperCase();
            else if (countryFromLanguage != null && CountryHelper.isIberianCountry(countryFromLanguage))
                countryCode = countryFromLanguage;
            else if (countryFromSim != null && CountryHelper.isIberianCountry(countryFromSim))
                countryCode = countryFromSim;
            else
                countryCode = "ES";
        }

        // Every path is uppercased, so a stored or SIM value of es is returned as ES.
        return countryCode.toUpperCase();
    }

    /**
     * Language and country joined as the news calls send them, for example "pt_PT".
     */
    public String getLocale() {
        return getLanguage() + "_" + getCountryCode();
    }

    public boolean setCountryCode(String countryCode) {
        return preferences.edit().putString("countryCode", countryCode).commit();
    }

    // CREDENTIALS

    public boolean saveCredentials(String username, String password) {
        // The && short-circuits: if the username commit fails, the password is not written and
        // false is returned.
        return setDefaultUsername(username) && setPassword(username, password);
    }

    public String getDefaultUsername() {
        return preferences.getString("defaultUsername", "");
    }

    public boolean setDefaultUsername(String username) {
        return preferences.edit().putString("defaultUsername", username).commit();
    }

    public String getPassword(String username) {
        // Each password is stored under its own key built from the username, for example user1
        // gives user1_password.
        return preferences.getString("[USERNAME]_password".replace("[USERNAME]", username), "");
    }

    public boolean setPassword(String username, String password) {
        return preferences.edit().putString("[USERNAME]_password".replace("[USERNAME]", username), password).commit();
    }

    public boolean hasSavedCredentials() {
        boolean hasUsername = !StringUtils.isEmpty(getDefaultUsername());
        // The password is looked up under the default username, so both must belong to the same
        // login.
        boolean hasPassword = !StringUtils.isEmpty(getPassword(getDefaultUsername()));
        return hasUsername && hasPassword;
    }

    public boolean setServerDate(Date serverDate) {

        if (serverDate != null) {
            Date currentDate = new Date();
            // Offset of the server clock from the device clock in milliseconds. For example,
            // server 10:00:05 and device 10:00:00 give 5000, and a server behind the device gives
            // a negative value.
            long diff = serverDate.getTime() - currentDate.getTime();
            setServerDateDiff(diff);


            // The returned result covers only this commit, not the offset write above.
            return preferences.edit().putLong("server_date", serverDate.getTime()).commit();
        }
        // A null date writes neither value.
        return false;
    }

    public boolean setLastModifiedSince(int type, String lastModified) {
        Logger.log("Telpark", "SharedPreferences: Setting a new last modified: if_modified_since_" + type);
        // There is one key per type, for example type 3 uses if_modified_since_3.
        // getLastModifiedSince returns an empty string when it was never set.
        return preferences.edit().putString("if_modified_since_" + type, lastModified).commit();
    }

    public String getLastModifiedSince(int type) {
        Logger.log("Telpark", "SharedPreferences: Check if exists the server last modified: " + preferences.getString("if_modified_since_" + type, ""));
        return preferences.getString("if_modified_since_" + type, "");
    }

    public boolean setServerDateDiff(long diff) {
        return preferences.edit().putLong("server_date_diff", diff).commit();
    }

    public long getServerDateDiff() {
        // Defaults to 0, meaning no correction when no server date was ever recorded.
        return preferences.getLong("server_date_diff", 0);
    }

    /**
     * Store the parking session last plate/vehicle used
     *
     * @param vehicleToken
     * @return true if the value was successfully stored
     */
    public boolean setParkingVehicleToken(String vehicleToken) {
        return preferences.edit().putString("parking_vehicle_token", vehicleToken).commit();
    }

    /**
     * Store the parking session last municipal context used
     *
     * @param municipalContextToken
     * @return true if the value was successfully stored
     */
    public boolean setParkingMunicipalContextToken(String municipalContextToken) {
        return preferences.edit().putString("parking_municipal_context_token", municipalContextToken).commit();
    }

    /**
     * Store the parking session last positionInfo used
     *
     * @param parkingPositionInfoToken
     * @return true if the value was successfully stored
     */
    public boolean setParkingPositionInfoToken(String parkingPositionInfoToken) {
        return preferences.edit().putString("parking_position_info_token", parkingPositionInfoToken).commit();
    }

    /**
     * Store the last municipal context used for offences
     *
     * @param offenceMunicipalContextToken
     * @return true if the value was successfully stored
     */
    public boolean setOffenceMunicipalContextToken(String offenceMunicipalContextToken) {
        return preferences.edit().putString("offence_municipal_context_token", offenceMunicipalContextToken).commit();
    }

    public void setAccount(EOSAccount account) {
        // The field caches the account and saveObject persists it as JSON; a null account removes
        // the stored key.
        this.account = account;

        saveObject("account", account);
    }

    public EOSAccount getAccount() {
        // When the field is empty, the stored JSON is parsed on each call and not kept in the
        // field, so repeated calls parse again.
        return account != null ? account : loadObject("account", EOSAccount.class);
    }

    public void setUserAccountAuthorizationToken(EOSUserAccountAuthorizationToken token) {
        this.userAccountToken = token;
        saveObject("user_account_authorization_token", this.userAccountToken);
    }

    public EOSUserAccountAuthorizationToken getUserAccountAuthorizationToken() {
        // Works like getAccount: the stored token is parsed on every call until
        // setUserAccountAuthorizationToken fills the field.
        return userAccountToken != null ? userAccountToken : loadObject("user_account_authorization_token", EOSUserAccountAuthorizationToken.class);
    }

    public void setCardInfo(EOSCardInfoData infoData) {
        this.cardInfo = infoData;

        saveObject("card_info_data", infoData);
    }

    public List<EOSVehicle> getVehicles() {
        if (this.vehicles != null) {
            return this.vehicles;
        }
        // Read as an array because loadObject takes a plain Class, and the array type carries the
        // element type for Gson.
        EOSVehicle[] vehicles = loadObject("vehicles", EOSVehicle[].class);
        if (vehicles == null) {
            // With nothing stored, an empty list is created and cached, so later calls return that
            // same list.
            this.vehicles = new ArrayList<>();
            return this.vehicles;
        } else {
            // A stored array gives a new list on every call and it is not cached, so changes to it
            // persist only through setVehicles.
            return new ArrayList<>(Arrays.asList(vehicles));
        }
    }

    public void setVehicles(List<EOSVehicle> vehicles) {
        this.vehicles = vehicles;
        if (vehicles == null) {
            saveObject("vehicles", null);
        } else {
            // Saved as an array so that getVehicles can read it back with EOSVehicle[].class.
            saveObject("vehicles", vehicles.toArray(new EOSVehicle[vehicles.size()]));
        }
    }

    public EOSFaresData getFares() {
        if (this.fares != null) {
            return this.fares;
        }
        this.fares = loadObject("fares_data", EOSFaresData.class);
        // Returns null when nothing is stored or the stored data has no fares list.
        if (this.fares == null || this.fares.getFares() == null) {
            return null;
        } else {
            for (EOSStrippedParkingStay stay : fares.getFares()) {
                // Each stay is pointed back at the loaded fare data after parsing.
                stay.setFareData(this.fares);
            }
            return this.fares;
        }
    }

    public void setFares(EOSFaresData fares) {
        this.fares = fares;

        saveObject("fares_data", fares);
    }

    public EOSFaresData getFaresForExtension() {
        if (this.faresForExtension != null) {
            return this.faresForExtension;
        }
        this.faresForExtension = loadObject("fares_data_for_extension", EOSFaresData.class);
        // Link each simple view fare back to its fare data
        if (this.faresForExtension != null && this.faresForExtension.getSimpleViewFares() != null) {
            for (EOSStrippedParkingStay stay : this.faresForExtension.getSimpleViewFares()) {
                stay.setFareData(this.faresForExtension);
            }
        }
        // Null when nothing was stored for extensions.
        return this.faresForExtension;
    }

    public void setFaresForExtension(EOSFaresData fares) {
        this.faresForExtension = fares;

        saveObject("fares_data_for_extension", fares);
    }

    public ParkingSelection getLastParkingSession() {
        // Not cached: every call parses the stored selection again, and returns null when none was
        // saved.
        return loadObject("LAST_PARKING_SESSION_DATA", ParkingSelection.class);
    }

    public void setLastParkingSession(ParkingSelection value) {
        saveObject("LAST_PARKING_SESSION_DATA", value);
    }

    public boolean setNewsChannelUpdated(boolean value) {
        return preferences.edit().putBoolean("news_channel_updated_key", value).commit();
    }

    private void saveObject(String key, Object object) {
        // An empty key is rejected with IllegalArgumentException.
        if (key.equals("") || key == null) {
            throw new IllegalArgumentException("Key is empty or null");
        } else if (object == null) {
            // A null object removes the key, so the matching getter later returns null or its
            // empty default.
            preferences.edit().remove(key).commit();
        } else {
            preferences.edit().putString(key, gson.toJson(object)).commit();
        }
    }

    private <T> T loadObject(String key, Class<T> parsingType) {
        // A missing key yields null without any parsing.
        String value = preferences.getString(key, null);
        T obj = null;
        if (value != null) {
            try {
                obj = gson.fromJson(value, parsingType);
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure surfaces as IllegalArgumentException rather than a null result,
                // so a corrupted entry makes its getter throw.
                throw new IllegalArgumentException("Object stored with key " + key + " is instance of other class");
            }
        }
        return obj;
    }
}
