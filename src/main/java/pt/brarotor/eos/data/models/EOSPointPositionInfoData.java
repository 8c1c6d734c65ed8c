/*
 * Stored position entry with a code and an optional coordinate, plus a distance from the user that
 * is set at runtime and used for sorting.
 */
package pt.brarotor.eos.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class EOSPointPositionInfoData extends EOSBasePositionInfoData {
	
	private static final long serialVersionUID = -841594409918301023L;

	@DatabaseField
	private String code;
	
	@DatabaseField(dataType = DataType.SERIALIZABLE, canBeNull=true)
	private EOSCoordinate coordinate;
	
	private transient float distanceFromUser= -1;
	
	public String getCode(){
		return code;
	}
	
	
	public EOSCoordinate getCoordinate(){
		return  coordinate;
	}
	
	public void setDistanceFromUser(float distance){
		distanceFromUser = distance;
	}
	
	public float getDistanceFromUser(){
		return distanceFromUser;
	}
	
	@Override
	public boolean hasGeodata() {
		return  coordinate!=null && coordinate.isValid();
	}


	@Override
	public String getTitle() {
		return code;
	}


	public int compareToPointPositionInfoData( EOSPointPositionInfoData point){
		// Orders by ascending distance, so entries still at -1 come before any measured one.
		return Float.compare(getDistanceFromUser(), point.getDistanceFromUser());
	}

}
