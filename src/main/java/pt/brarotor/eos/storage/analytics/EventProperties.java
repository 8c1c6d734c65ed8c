/*
 * Builds the property objects attached to analytics events: parking and extension details, vehicle
 * data, entry context and errors. Every builder goes through JsonHelper.put, which creates the
 * object when given null and swallows put failures, so no method throws a JSON exception. Null
 * arguments in the parking builders simply leave their keys out. The vehicle builders need a
 * non-null vehicle and a stored account from PreferencesStore.
 */
package pt.brarotor.eos.storage.analytics;

import org.json.JSONObject;

import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.data.models.EOSStrippedParkingStay;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.storage.PreferencesStore;

public class EventProperties {

    public static JSONObject platformProperties() {
        JSONObject json = null;
        // Starts from null because JsonHelper.put creates the object; MixpanelTracker registers
        // the result once as a super property.
        json = JsonHelper.put(json, "Platform", "Android App");
        return json;
    }

    /**
     * Every argument may be null, and each null one just drops its keys from the result.
     */
    public static JSONObject confirmedParkingProperties(EOSVehicle vehicle, EOSMunicipalContextData municipalContext, EOSBasePositionInfoData positionInfo, EOSStrippedParkingStay parkingStay) {
        JSONObject json = new JSONObject();

        if (vehicle != null) {
            json = JsonHelper.put(json, "Plate", vehicle.getNumber());
        }

        if (municipalContext != null) {
            json = JsonHelper.put(json, "City Id", municipalContext.getToken());
            json = JsonHelper.put(json, "City Name", municipalContext.getName());
        }

        if (positionInfo != null) {
            json = JsonHelper.put(json, "Zone Id", positionInfo.getToken());
            json = JsonHelper.put(json, "Zone Name", positionInfo.getTitle());
        }

        if (parkingStay != null) {
            json = JsonHelper.put(json, "Real duration (minutes)", parkingStay.getRealDurationInMinutes());
            json = JsonHelper.put(json, "Charged duration (minutes)", parkingStay.getChargedDurationInMinutes());
            json = JsonHelper.put(json, "Cost", parkingStay.getCost());
            // Currency is added only when both the stay and the position info are present, since
            // the currency comes from the zone.
            if (positionInfo != null) {
                json = JsonHelper.put(json, "Currency", positionInfo.getCurrency());
            }
        }

        return json;
    }

    public static JSONObject originProperties() {
        JSONObject json = null;
        // Fixed origin value sent with the signup event.
        json = JsonHelper.put(json, "Origin", "Google Play Store");
        return json;
    }

    /**
     * Each option builder wraps a single caller-supplied string under its own key;
     * footerOptionProperties does the same for the footer.
     */
    public static JSONObject dashboardOptionProperties(String option) {
        JSONObject json = null;
        json = JsonHelper.put(json, "Dashboard Option", option);
        return json;
    }

    public static JSONObject footerOptionProperties(String option) {
        JSONObject json = null;
        json = JsonHelper.put(json, "Footer Option", option);
        return json;
    }

    /**
     * Produces the same keys as confirmedParkingProperties; only the event name used by
     * MixpanelTracker tells the two apart.
     */
    public static JSONObject parkingProperties(EOSVehicle vehicle, EOSMunicipalContextData municipalContext, EOSBasePositionInfoData positionInfo, EOSStrippedParkingStay parkingStay) {
        JSONObject json = new JSONObject();

        if (vehicle != null) {
            json = JsonHelper.put(json, "Plate", vehicle.getNumber());
        }

        if (municipalContext != null) {
            json = JsonHelper.put(json, "City Id", municipalContext.getToken());
            json = JsonHelper.put(json, "City Name", municipalContext.getName());
        }

        if (positionInfo != null) {
            json = JsonHelper.put(json, "Zone Id", positionInfo.getToken());
            json = JsonHelper.put(json, "Zone Name", positionInfo.getTitle());
        }

        if (parkingStay != null) {
            json = JsonHelper.put(json, "Real duration (minutes)", parkingStay.getRealDurationInMinutes());
            json = JsonHelper.put(json, "Charged duration (minutes)", parkingStay.getChargedDurationInMinutes());
            json = JsonHelper.put(json, "Cost", parkingStay.getCost());
            if (positionInfo != null) {
                json = JsonHelper.put(json, "Currency", positionInfo.getCurrency());
            }
        }

        return json;
    }

    public static JSONObject extensionProperties(EOSParkingSession parkingSession, EOSMunicipalContextData municipalContext, EOSStrippedParkingStay parkingStay) {
        JSONObject json = new JSONObject();

        // With no parking session the result is an empty object, even when municipalContext or
        // parkingStay is given.
        if (parkingSession != null) {
            if (parkingSession.getVehicle() != null) {
                json = JsonHelper.put(json, "Plate", parkingSession.getVehicle().getNumber());
            }

            if (municipalContext != null) {
                json = JsonHelper.put(json, "City Id", municipalContext.getToken());
                json = JsonHelper.put(json, "City Name", municipalContext.getName());
            }

            if (parkingSession.getPositionInfoData() != null) {
                json = JsonHelper.put(json, "Zone Id", parkingSession.getPositionInfoData().getToken());
                json = JsonHelper.put(json, "Zone Name", parkingSession.getPositionInfoData().getTitle());
            }

            // Duration and cost come from the session's cost-time pair, and Currency comes from
            // its zone only when the session has one.
            if (parkingSession.getCostTimePair() != null) {
                json = JsonHelper.put(json, "Duration (minutes)", parkingSession.getCostTimePair().getDurationInMinutes());
                json = JsonHelper.put(json, "Cost", parkingSession.getCostTimePair().getCost());
                if (parkingSession.getPositionInfoData() != null)
                    json = JsonHelper.put(json, "Currency", parkingSession.getPositionInfoData().getCurrency());
            }

            // Extension keys come from the newly chosen stay and are kept apart from the session's
            // own values above.
            if (parkingStay != null) {
                json = JsonHelper.put(json, "Extension real duration (minutes)", parkingStay.getRealDurationInMinutes());
                json = JsonHelper.put(json, "Extension charged duration (minutes)", parkingStay.getChargedDurationInMinutes());
                json = JsonHelper.put(json, "Extension cost", parkingStay.getCost());
            }
        }

        return json;
    }

    public static JSONObject stayProperties(EOSStrippedParkingStay parkingStay) {
        JSONObject json = new JSONObject();

        // A null stay gives an empty object rather than null.
        if (parkingStay != null) {
            json = JsonHelper.put(json, "Real duration (minutes)", parkingStay.getRealDurationInMinutes());
            json = JsonHelper.put(json, "Charged duration (minutes)", parkingStay.getChargedDurationInMinutes());
            json = JsonHelper.put(json, "Cost", parkingStay.getCost());
        }

        return json;
    }

    /**
     * vehicle must be non-null, and context is turned into a label by
     * JsonHelper.screenContextName.
     */
    public static JSONObject vehicleCreatedProperties(ScreenContext context, EOSVehicle vehicle) {
        JSONObject json = null;

        json = JsonHelper.put(json, "Context", JsonHelper.screenContextName(context));
        json = JsonHelper.put(json, "Plate", vehicle.getNumber());
        // Description carries the plate number too, not a separate field of the vehicle.
        json = JsonHelper.put(json, "Description", vehicle.getNumber());

        // Requires a stored account, since getAccount's result is dereferenced directly. Is
        // default is true only when the account's default vehicle has the same plate number.
        if (PreferencesStore.getInstance().getAccount().getDefaultVehicle() != null) {
            boolean isDefault = PreferencesStore.getInstance().getAccount().getDefaultVehicle().getNumber().equals(vehicle.getNumber());
            json = JsonHelper.put(json, "Is default", isDefault);
        } else {
            json = JsonHelper.put(json, "Is default", false);
        }

        return json;
    }

    /**
     * Same keys as vehicleCreatedProperties, without Context; used for updated vehicles.
     */
    public static JSONObject vehicleProperties(EOSVehicle vehicle) {
        JSONObject json = null;
        json = JsonHelper.put(json, "Plate", vehicle.getNumber());
        json = JsonHelper.put(json, "Description", vehicle.getNumber());

        if (PreferencesStore.getInstance().getAccount().getDefaultVehicle() != null) {
            boolean isDefault = PreferencesStore.getInstance().getAccount().getDefaultVehicle().getNumber().equals(vehicle.getNumber());
            json = JsonHelper.put(json, "Is default", isDefault);
        } else {
            json = JsonHelper.put(json, "Is default", false);
        }

        return json;
    }

    /**
     * Identical output to vehicleProperties; MixpanelTracker uses it for deleted vehicles.
     */
    public static JSONObject vehicleSummaryProperties(EOSVehicle vehicle) {
        JSONObject json = null;
        json = JsonHelper.put(json, "Plate", vehicle.getNumber());
        json = JsonHelper.put(json, "Description", vehicle.getNumber());

        if (PreferencesStore.getInstance().getAccount().getDefaultVehicle() != null) {
            boolean isDefault = PreferencesStore.getInstance().getAccount().getDefaultVehicle().getNumber().equals(vehicle.getNumber());
            json = JsonHelper.put(json, "Is default", isDefault);
        } else {
            json = JsonHelper.put(json, "Is default", false);
        }

        return json;
    }

    public static JSONObject contextProperties(EntryPoint entryPoint) {
        JSONObject json = null;
        // The entry point becomes New parking or Settings; a null entry point throws in the
        // switch.
        json = JsonHelper.put(json, "Context", JsonHelper.entryPointName(entryPoint));
        return json;
    }

    public static JSONObject errorProperties(String endpoint, String errorType, String errorMessage) {
        JSONObject json = null;
        // A null argument leaves its key out, since org.json removes a key that is put with a null
        // value.
        json = JsonHelper.put(json, "Endpoint", endpoint);
        json = JsonHelper.put(json, "Error Type", errorType);
        json = JsonHelper.put(json, "Error Message", errorMessage);
        return json;
    }

    public static JSONObject serverMessageProperties(String message) {
        JSONObject json = null;
        // Used for credit card errors, where the message text goes under Server message.
        json = JsonHelper.put(json, "Server message", message);
        return json;
    }

}
