/*
 * Holds the cost and the real and charged durations of a parking stay as read from JSON, with unit
 * conversions for display. Currency and fare data are transient extras supplied by the caller and
 * are not part of the JSON output.
 */
package pt.brarotor.eos.data.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EOSStrippedParkingStay implements Serializable {
	
	private static final String REAL_DURATION_KEY = "real_duration";
	private static final String CHARGED_DURATION_KEY = "charged_duration";
	private static final String COST_KEY = "cost";
	
	public double cost;
	public long real_duration;
	public long charged_duration;
	
	private transient String currency;
	private transient EOSFaresData fareData;
	
	public EOSStrippedParkingStay(JSONObject jsonObject, String currency, EOSFaresData fares) throws JSONException {
		// Reads the three required keys through the JSON-only constructor first, then attaches the
		// caller's currency and fares.
		this(jsonObject);
		this.currency = currency;
		fareData = fares;
	}

	public EOSStrippedParkingStay(JSONObject jsonObject) throws JSONException {
		cost = jsonObject.getDouble(COST_KEY);
		real_duration =  jsonObject.getLong(REAL_DURATION_KEY);
		charged_duration =  jsonObject.getLong(CHARGED_DURATION_KEY);
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getCost() {
		return cost;
	}

	public long getRealDuration() {
		return real_duration;
	}

	public long getChargedDuration() {
		return charged_duration;
	}

	public String getCurrency() {
		return currency;
	}

	public EOSFaresData getFareData() {
		return fareData;
	}
	
	public void setFareData(EOSFaresData data) {
		fareData = data;
	}
	
	public long getRealDurationInSeconds() {
		// Treats durations as milliseconds; integer division drops the remainder, e.g. 90999
		// becomes 90.
		return real_duration / 1000;
	}
	
	public long getChargedDurationInSeconds() {
		return charged_duration / 1000;
	}
	
	 
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(COST_KEY, cost);
		json.put(REAL_DURATION_KEY, real_duration);
		json.put(CHARGED_DURATION_KEY, charged_duration);
		return  json;
	}

	public Double getChargedDurationInMinutes() {
		// Divides by 60.0 so fractions survive: 90 s gives 1.5 minutes.
		return getChargedDurationInSeconds() / 60.0;
	}
	
	public Object getRealDurationInMinutes() {
		// Same calculation as the charged variant, boxed and returned as Object.
		return getRealDurationInSeconds() / 60.0;
	}
}
