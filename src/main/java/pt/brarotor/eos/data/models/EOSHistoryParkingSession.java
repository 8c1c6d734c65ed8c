/*
 * Gives history entries their own type while parsing them exactly as EOSParkingSession does,
 * passing the JSON straight to its constructor.
 */
package pt.brarotor.eos.data.models;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class EOSHistoryParkingSession extends EOSParkingSession {
    private static final long serialVersionUID = 2190178240083101902L;

    public EOSHistoryParkingSession(JSONObject jsonObject) throws JSONException, ParseException {
        super(jsonObject);
    }
}
