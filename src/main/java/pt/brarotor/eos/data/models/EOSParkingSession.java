/*
 * Models one parking session exchanged with a server as JSON. The JSONObject constructor reads the
 * server keys into public fields, and toJSONObject writes most of them back under the same names.
 * The start time is kept twice: as the raw text in dtstart and as a transient parsed Date that the
 * getters fill lazily. Coordinates live in a two-element array as longitude then latitude, and the
 * coordinate accessors convert them to and from EOSCoordinate. Transient fields such as currency,
 * municipal context and position info are set only through setters and are never read from or
 * written to JSON here.
 */
package pt.brarotor.eos.data.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.brarotor.eos.data.enums.EOSParkingMode;
import pt.brarotor.eos.utils.DateTimeUtils;

@SuppressWarnings("serial")
public class EOSParkingSession extends EOSBaseModel implements Serializable {

	private static final String COORDINATES_KEY = "coordinates";
	private static final String DATE_KEY = "date";
	private static final String DT_START_KEY = "dtstart";
	private static final String TYPE_KEY = "type";
	private static final String ACCOUNT_TOKEN_KEY = "account_token";
	private static final String POSITION_TOKEN_KEY = "position_token";
	private static final String COST_TIME_PAIR_KEY = "cost_time_pair";
	private static final String PLATE_KEY = "plate";
	private static final String INTERRUPTIBLE_KEY = "interruptible";
	public String type;
	public String account_token;
	public EOSCostTimePair cost_time_pair;
	public String position_token;
	public EOSPlateRegistration plate;
	public DateObject dtstart;
	public double [] coordinates;
	public boolean interruptible;

	/**
	 * Wraps the start-time string so it mirrors the nested object that holds a "date" key in the
	 * JSON.
	 */
	private class DateObject implements Serializable{
		String date;
	}
	
	/**
	 * Parsed form of dtstart.date; getStartDate(format) overwrites it with whatever that format
	 * yields.
	 */
	private transient Date startDate;
	private transient String position;
	private transient boolean hasExpired;
	private transient String municipalContext;
	private transient String currency;
	private transient EOSParkingMode parkingMode;
	private transient EOSBasePositionInfoData positionInfo;
	
	
	public EOSParkingSession(){}
	
	public EOSParkingSession(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		// getString and getBoolean throw JSONException when type, position_token, account_token or
		// interruptible is missing, so those keys are required; the remaining keys may be absent
		// or null.
		type = jsonObject.getString(TYPE_KEY);
		// The transient position and, at the end of the constructor, position_token both come from
		// the same position_token key.
		position = jsonObject.getString(POSITION_TOKEN_KEY);
		account_token = jsonObject.getString(ACCOUNT_TOKEN_KEY);
		
		interruptible = jsonObject.getBoolean(INTERRUPTIBLE_KEY);
		
		if(!jsonObject.isNull(COST_TIME_PAIR_KEY)){
			JSONObject o = jsonObject.getJSONObject(COST_TIME_PAIR_KEY);
			cost_time_pair = new EOSCostTimePair(o);
		}
		if(!jsonObject.isNull(PLATE_KEY)){
			JSONObject o = jsonObject.getJSONObject(PLATE_KEY);
			plate = new EOSPlateRegistration(o);
		}
		
		// Both the cached startDate and dtstart are filled here, so getStartDate() also serves
		// this value after deserialization.
		if(!jsonObject.isNull(DT_START_KEY)){
			JSONObject o = jsonObject.getJSONObject(DT_START_KEY);
			String dateString = o.getString(DATE_KEY);
			dtstart = new DateObject();
			dtstart.date = dateString;
			startDate = DateTimeUtils.getInstance().parseIsoDate(dateString);
		}
		
		if(!jsonObject.isNull(COORDINATES_KEY)){
			JSONArray arr = jsonObject.getJSONArray(COORDINATES_KEY);
			// Only the first two entries are read, as [longitude, latitude]; a shorter array makes
			// getDouble throw JSONException.
			coordinates = new double[2];
			double longitude = arr.getDouble( 0 );
			double latitude = arr.getDouble( 1 );
			coordinates[0] = longitude;
			coordinates[1] = latitude;
		}
		
		position_token = jsonObject.getString( POSITION_TOKEN_KEY );
	}
	
	public String getType() {
		return type;
	}

	public String getPositionToken() {
		return position_token;
	}


	public EOSCostTimePair getCostTimePair() {
		return cost_time_pair;
	}
	public EOSPlateRegistration getPlateRegistration() {
		return plate;
	}


	public String getAccountToken() {
		return account_token;
	}

	public Date getStartDate(SimpleDateFormat dateFormat) {
		// Reparses with the caller's format and replaces the cached date, so later getStartDate()
		// calls return this result; dtstart must be set.
		startDate = DateTimeUtils.getInstance().parseDate(dtstart.date, dateFormat);
		return startDate;
	}
	

	/**
	 * 
	 * @return Start date
	 */
	public Date getStartDate() {	
			// Parses only on first use and needs dtstart to be non-null.
			if(startDate==null)startDate = DateTimeUtils.getInstance().parseIsoDate(dtstart.date);
			return startDate;
	
	}
	/**
	 * Get the end date
	 * @return return end date
	 */
	public Date getEndDate() {
		// Start plus the cost/time pair's duration, e.g. a 10:00 start with 5400000 ms gives
		// 11:30; it needs a cost/time pair, so it only works for sessions in value mode.
		long duration = getCostTimePair().getDurationMs();
		return new Date(getStartDate().getTime() + duration);
	}
	

	public String getMunicipalContext() {
		return municipalContext;
	}
	
	
	/**
	 * 
	 * @return String currentCurrency
	 */
	public String getCurrency() {
		return currency;
	}
	
	public EOSVehicle getVehicle() {
		return getPlateRegistration().getVehicle();
	}

	
	public EOSParkingMode getParkingMode() {
		// A cost/time pair means a value session; without one the session is start-and-stop.
		return getCostTimePair() != null ? EOSParkingMode.ParkingModeValue : EOSParkingMode.ParkingModeStartAndStop;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public void setPositionToken(String positionToken) {
			position_token = positionToken;
	}

	public void setCostTimePair(EOSCostTimePair costTimePair) {
		cost_time_pair = costTimePair;
	}
	
	public void setPlateRegistration(EOSPlateRegistration plate) {
		this.plate = plate;
	}

	public void setAccountToken(String accountToken) {
		account_token = accountToken;
	}

	public void setDtStart(Date dtStart){
		// Keeps the Date and its ISO text in step, so both start-date getters agree.
		startDate = dtStart;
		dtstart =new DateObject();
		dtstart.date = DateTimeUtils.getInstance().formatIsoDate(dtStart);
	}

	public void setInterruptible(boolean interruptible) {
		this.interruptible = interruptible;
	}


	public void setMunicipalContext(String municipalContext) {
		this.municipalContext = municipalContext;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setHasExpired(boolean hasExpired) {
		this.hasExpired = hasExpired;
	}
	
	public EOSBasePositionInfoData getPositionInfoData() {
		return positionInfo;
	}
	
	public void setPositionInfo(EOSBasePositionInfoData positionInfoData) {
		positionInfo = positionInfoData;
	}
	
	/**
	 * Stores the coordinate as [longitude, latitude].
	 * @param coordinate
	 */
	public void setCoordinates(EOSCoordinate coordinate){
		if(coordinate!=null){
			coordinates = new double[2];
			// Index 1 holds latitude and index 0 longitude, matching the JSON layout.
			coordinates[1] = coordinate.getLatitude();
			coordinates[0] = coordinate.getLongitude();
		}else{
			coordinates = null;
		}
	}
	
	/**
	 * 
	 * @return The coordinate of this parking session.
	 */
	public EOSCoordinate getCoordinates() {
		if( coordinates != null && coordinates.length==2){
			// Passes latitude first, then longitude.
			return new EOSCoordinate(coordinates[1], coordinates[0]);
		}
		return  null;
	}
	
	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = super.toJSONObject();
		obj.put("type", type);
		obj.put("position_token", position_token);
		if(cost_time_pair!=null){
			obj.put("cost_time_pair", cost_time_pair.toJSONObject());
		}else{
			// In org.json, putting a null value removes the key, so a session without a pair is
			// written with no cost_time_pair entry.
			obj.put("cost_time_pair", null);
		}
		
		// plate must be non-null here.
		obj.put("plate", plate.toJSONObject());
		obj.put("account_token", account_token);
		JSONObject dt = new JSONObject();
		// The date is reformatted from getStartDate() as UTC ISO text rather than copied from
		// dtstart.date.
		dt.put("date", DateTimeUtils.getInstance().formatUtcIsoDate(getStartDate()));
		obj.put("dtstart", dt);
		obj.put("coordinates", coordinates);
		return obj;
	}
}
