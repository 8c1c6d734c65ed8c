/*
 * Holds a plate's type and id, built from JSON or from a vehicle, and writes the same two keys
 * back to JSON.
 */
package pt.brarotor.eos.data.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class EOSPlateRegistration implements Serializable {

	private static final String TYPE_KEY = "type";
	private static final String PLATE_KEY = "id";
	
	public String type;
	public String id;
	
	/**
	 * Transient and set only through setVehicle; no constructor fills it, so getVehicle() returns
	 * null until then.
	 */
	private transient EOSVehicle vehicle;
	private transient String vehicleComment;


	
	public EOSPlateRegistration(JSONObject jsonObject) throws JSONException {
		type = jsonObject.getString(TYPE_KEY);
		id = jsonObject.getString(PLATE_KEY);
	}
	
	public EOSPlateRegistration(){}
	
	
	public EOSPlateRegistration(EOSVehicle vehicle){
		// Copies type and number from the vehicle but does not keep a reference to the vehicle
		// itself.
		type = vehicle.getType();
		id  =  vehicle.getNumber();
	}

	public String getPlate() {
		return id;
	}

	
	public String getType() {
		return type;
	}

	public String getVehicleComment() {
		return vehicleComment;
	}

	
	public EOSVehicle getVehicle() {
		return vehicle;
	}

	
	public void setVehicle(EOSVehicle vehicle) {
		this.vehicle = vehicle;
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("type", type);
		obj.put("id",id);
		return obj;
	}

}
