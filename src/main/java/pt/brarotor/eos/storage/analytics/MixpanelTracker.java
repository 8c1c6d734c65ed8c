/*
 * Sends the app's analytics events to Mixpanel through one shared instance. Each public track
 * method pairs a fixed event name with properties built by EventProperties and passes them to the
 * private track, which hands them to the Mixpanel client. The client is a static field filled only
 * by the private constructor, so getInstance must run before any method, including the static
 * flush. The constructor also registers the Platform super property that Mixpanel adds to every
 * later event.
 */
package pt.brarotor.eos.storage.analytics;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

import pt.brarotor.eos.TelparkApplication;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.data.models.EOSStrippedParkingStay;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.utils.AppConfig;
import pt.brarotor.eos.utils.DateTimeUtils;

public class MixpanelTracker {

    private static MixpanelTracker instance;
    /**
     * Static so that flush can reach it; it stays null until the first getInstance call.
     */
    private static MixpanelAPI mixpanel;

    public void identifyUser(String user) {
        // Only the people profile is identified here, unlike registerUser, which also sets the
        // event identity.
        mixpanel.getPeople().identify(user);
    }

    public void registerUser(String user) {
        // Events and the people profile are both tied to the user before the profile properties
        // below are set.
        mixpanel.identify(user);
        mixpanel.getPeople().identify(user);
        mixpanel.getPeople().set("Last app usage", DateTimeUtils.getInstance().getCurrentServerTime());
        mixpanel.getPeople().setPushRegistrationId(TelparkApplication.getNotificationManager().getRegistrationId());
    }

    public void trackAppOpened() {
        // Events without extra data pass null properties, so only the Platform super property
        // travels with them.
        track("Opened app", null);
    }

    public void trackAppClosed() {
        track("Closed app", null);
    }

    public void trackLoggedIn() {
        track("Logged in", null);
    }

    public void trackForgotPassword() {
        track("Forgot password", null);
    }

    public void trackPasswordRecovered() {
        track("Recovered password", null);
    }

    public void trackLoggedOut() {
        track("Logged out", null);
    }

    public void trackSignupOpened() {
        track("Opened signup", null);
    }

    public void trackSignedUp() {
        // The origin is always Google Play Store, as set by EventProperties.
        track("Signed up", EventProperties.originProperties());
    }

    public void trackDashboardOption(String option) {
        track("Dashboard Option", EventProperties.dashboardOptionProperties(option));
    }

    public void trackFooterOption(String option) {
        track("Footer Option", EventProperties.footerOptionProperties(option));
    }

    public void trackMenuButtonTapped() {
        track("Menu Button", null);
    }

    public void trackParkingConfirmed(EOSVehicle vehicle, EOSMunicipalContextData municipalContext, EOSBasePositionInfoData positionInfo, EOSStrippedParkingStay parkingStay) {
        // Uses confirmedParkingProperties; the other parking events below use parkingProperties,
        // which yields the same keys.
        track("Confirmed new parking", EventProperties.confirmedParkingProperties(vehicle, municipalContext, positionInfo, parkingStay));
    }

    public void trackParkingStarted(EOSVehicle vehicle, EOSMunicipalContextData municipalContext, EOSBasePositionInfoData positionInfo, EOSStrippedParkingStay parkingStay) {
        track("Started new parking", EventProperties.parkingProperties(vehicle, municipalContext, positionInfo, parkingStay));
    }

    public void trackParkingVehicleSelected(EOSVehicle vehicle, EOSMunicipalContextData municipalContext, EOSBasePositionInfoData positionInfo, EOSStrippedParkingStay parkingStay) {
        track("Selected parking vehicle", EventProperties.parkingProperties(vehicle, municipalContext, positionInfo, parkingStay));
    }

    public void trackParkingCitySelected(EOSVehicle vehicle, EOSMunicipalContextData municipalContext, EOSBasePositionInfoData positionInfo, EOSStrippedParkingStay parkingStay) {
        track("Selected parking city", EventProperties.parkingProperties(vehicle, municipalContext, positionInfo, parkingStay));
    }

    public void trackParkingZoneSelected(EOSVehicle vehicle, EOSMunicipalContextData municipalContext, EOSBasePositionInfoData positionInfo, EOSStrippedParkingStay parkingStay) {
        track("Selected parking zone", EventProperties.parkingProperties(vehicle, municipalContext, positionInfo, parkingStay));
    }

    public void trackParkingValueSelected(EOSVehicle vehicle, EOSMunicipalContextData municipalContext, EOSBasePositionInfoData positionInfo, EOSStrippedParkingStay parkingStay) {
        track("Selected parking value", EventProperties.parkingProperties(vehicle, municipalContext, positionInfo, parkingStay));
    }

    public void trackExtensionStarted(EOSParkingSession parkingSession, EOSMunicipalContextData municipalContext, EOSStrippedParkingStay parkingStay) {
        // Extension events send nothing beyond super properties when parkingSession is null, since
        // extensionProperties then returns an empty object.
        track("Started parking extension", EventProperties.extensionProperties(parkingSession, municipalContext, parkingStay));
    }

    public void trackExtensionValueSelected(EOSParkingSession parkingSession, EOSMunicipalContextData municipalContext, EOSStrippedParkingStay parkingStay) {
        track("Selected extension value", EventProperties.extensionProperties(parkingSession, municipalContext, parkingStay));
    }

    public void trackExtensionConfirmed(EOSParkingSession parkingSession, EOSMunicipalContextData municipalContext, EOSStrippedParkingStay parkingStay) {
        track("Confirmed parking extension", EventProperties.extensionProperties(parkingSession, municipalContext, parkingStay));
    }

    public void trackQuickDurationSelected(EOSStrippedParkingStay parkingStay) {
        track("Parking duration quick selection", EventProperties.stayProperties(parkingStay));
    }

    public void trackNewVehicleOpened() {
        track("Opened new vehicle", null);
    }

    public void trackVehicleCreated(ScreenContext context, EOSVehicle item) {
        // The vehicle builders need a non-null item and a stored account, or the call throws
        // before anything is tracked.
        track("Created vehicle", EventProperties.vehicleCreatedProperties(context, item));
    }

    public void trackVehicleUpdated(EOSVehicle item) {
        track("Updated vehicle", EventProperties.vehicleProperties(item));
    }

    public void trackVehicleDeleted(EOSVehicle item) {
        track("Deleted vehicle", EventProperties.vehicleSummaryProperties(item));
    }

    public void trackProfileUpdated() {
        track("Updated profile info", null);
    }

    public void trackPasswordChanged() {
        track("Changed password", null);
    }

    public void trackCreditCardCreated(EntryPoint origin) {
        // The origin is reported as the Context property, either New parking or Settings.
        track("Created credit card", EventProperties.contextProperties(origin));
    }

    public void trackCreditCardDeleted() {
        track("Deleted credit card", null);
    }

    public void trackCreditCardError(String error) {
        // The error text is sent under the Server message property.
        track("Credit card operation error", EventProperties.serverMessageProperties(error));
    }

    public void trackBillingChanged() {
        track("Changed billing info", null);
    }

    public void trackBillingDataViewed() {
        track("Viewed billing info", null);
    }

    public void trackServerError(String endpoint, String errorType, String errorMessage) {
        // Any null argument leaves its key out of the event.
        track("Server Error", EventProperties.errorProperties(endpoint, errorType, errorMessage));
    }

    private void track(String event, JSONObject properties) {
        // Every public track method funnels through here, and properties may be null.
        mixpanel.track(event, properties);
    }

    public static MixpanelTracker getInstance() {
        if (instance == null) {
            // The first call also builds the Mixpanel client in the constructor.
            instance = new MixpanelTracker();
        }

        return instance;
    }

    private MixpanelTracker() {
        // The client is built with the application context and the project token from AppConfig.
        mixpanel = MixpanelAPI.getInstance(TelparkApplication.getAppContext(), AppConfig.getMixpanelToken());
        // Mixpanel adds super properties to every event tracked afterwards, so each event carries
        // Platform.
        mixpanel.registerSuperProperties(EventProperties.platformProperties());
    }

    public static void flush() {
        // Sends queued events now instead of waiting for Mixpanel's own batching; throws if
        // getInstance has not run yet.
        mixpanel.flush();
    }
}
