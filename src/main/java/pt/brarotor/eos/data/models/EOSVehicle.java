/*
 * Describes a user's vehicle: plate number, type, comment, ranking, favorite flag and
 * automatic-debit consent, all of which toJSONObject writes. Number and type are fixed at
 * construction, while the other fields can change. Two vehicles are equal when their numbers match
 * ignoring case.
 */
package pt.brarotor.eos.data.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that holds the vehicle info
 *
 */
@SuppressWarnings("serial")
public class EOSVehicle extends EOSBaseModel implements Serializable {

	private static final String TYPE_KEY = "type";
	private static final String NUMBER_KEY = "number";
	private static final String COMMENT_KEY = "comment";
	private static final String RANKING_KEY = "ranking";
	private static final String IS_FAVORITE_KEY = "is_favorite";
	private static final String AUTOMATIC_DEBIT_AUTHORIZED_KEY = "automatic_debit_authorized";
	
	/**
	 * Final, so a vehicle cannot be renumbered; a different number needs a new instance.
	 */
	public final String number;
	public String comment;
	
	public int ranking;
	public boolean is_favorite;
	public boolean automatic_debit_authorized;
	
	public final String type;
	
	/**
	 * Transient and absent from JSON; only code that sets this public field directly changes it.
	 */
	public transient  boolean isDefaultVehicle ;

	public EOSVehicle(String number,String comment, boolean authorizeDebit, String type) {
		// ranking and is_favorite keep their defaults of 0 and false.
		this.number = number;
		this.comment = comment;
		this.automatic_debit_authorized = authorizeDebit;
		this.type = type;
		
	}

	
	public boolean isAutomatic_debit_authorized() {
		return automatic_debit_authorized;
	}



	public void setAutomatic_debit_authorized(boolean authorize) {
		this.automatic_debit_authorized = authorize;
	}



	public String getType() {
		return type;
	}

	public String getNumber() {
		return number;
	}
	
	public void setComment(String comment){
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	public int getRanking() {
		return ranking;
	}

	
	public boolean isFavorite() {
		return is_favorite;
	}

	public void setFavorite(boolean fav) {
		this.is_favorite=fav;
		
	}


	public boolean isDefaultVehicle() {
		return isDefaultVehicle;
	}




	
	
	@Override
	public JSONObject toJSONObject() throws JSONException{
		// Adds the six vehicle keys to whatever the base model writes; isDefaultVehicle is not
		// included.
		JSONObject obj = super.toJSONObject();
		obj.put(TYPE_KEY, type);
		obj.put(NUMBER_KEY, number);
		obj.put(COMMENT_KEY,comment);
		obj.put(RANKING_KEY, ranking);
		obj.put(IS_FAVORITE_KEY, is_favorite);
		obj.put(AUTOMATIC_DEBIT_AUTHORIZED_KEY, automatic_debit_authorized);
		
		return  obj;
	}
	
	@Override
	public boolean equals(Object object) {
		 if(object == null) return false;
		  if(!(object instanceof EOSVehicle)) return false; 
		  EOSVehicle ve = (EOSVehicle)object;
		  // Compares numbers ignoring case, e.g. "AB-12-CD" equals "ab-12-cd"; this vehicle's
		  // number must be non-null, while a null number on the other vehicle gives false.
		  return number.equalsIgnoreCase(ve.getNumber());
	}


	
}
