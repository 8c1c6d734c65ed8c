package pt.brarotor.eos.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import libs.com.blissapplications.android.utils.StringUtils;
import libs.com.cocoahero.android.geojson.Polygon;

@DatabaseTable(tableName="positionsinfodatas")
public class EOSPositionInfoData extends EOSBasePositionInfoData implements Serializable{
	private static final long serialVersionUID = -8666496190328619750L;

	@DatabaseField
	private  boolean has_geodata;
	@DatabaseField
	private String color;
	@DatabaseField
	private String name;

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private  Polygon geoInfo;

	public static final String GEO_INFO_KEY = "geoInfo";

	public EOSPositionInfoData(){}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {return name;}

	public void setGeoInfo(Polygon geoInfo) {
		this.geoInfo = geoInfo;
	}

	@Override
	public boolean hasGeodata(){
		return geoInfo!=null;
	}

	public String getColor() {
		return color;
	}


	public Polygon getGeoInfo() {
		return geoInfo;
	}

	@Override
	public String getTitle(){
		return  name;
	}
	
	/**
	 * Parking-allowed entries come first. Ties are ordered by name, or by description when this
	 * entry's name is empty; a missing name or description on the other entry counts as empty. If
	 * both are empty, the entries compare equal.
	 */
	public int compareToPositionInfoData(EOSPositionInfoData pos){
		int sortResult;
		if(isParkingAllowed() == pos.isParkingAllowed()){
			sortResult = 0;
		}else{
			sortResult = isParkingAllowed()? -1: 1;
			return  sortResult;
		}
		 
		if(sortResult==0){
			if(!StringUtils.isEmpty(getName())){
				sortResult = getName().compareTo(pos.getName() != null ? pos.getName() : "");
			}else{
				if(!StringUtils.isEmpty(getDescription())) sortResult = getDescription().compareTo(pos.getDescription() != null ? pos.getDescription() : "");
			}
		 }
		return sortResult;
	}
}
