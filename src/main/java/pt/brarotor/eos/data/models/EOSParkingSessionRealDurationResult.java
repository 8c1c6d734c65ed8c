package pt.brarotor.eos.data.models;

/**
 * error_cause and errorMessage have no setters in this class.
 */
public class EOSParkingSessionRealDurationResult extends EOSBaseModel {
	
	private static final long serialVersionUID = -4395759059387997690L;

	private String error_cause;
	
	private String errorMessage;
	
	private double cost;
	
	/**
	 * As an int, this caps at 2,147,483,647 ms, about 24.8 days.
	 */
	private int duration_ms;
	

	public EOSParkingSessionRealDurationResult() {

	}

	/**
	 * @return the error_cause
	 */
	public String getErrorCause() {
		return error_cause;
	}
	

	public String getErrorMessage(){
		return errorMessage;
	}

	/**
	 * @return the cost
	 */
	public double getCost() {
		return cost;
	}

	/**
	 * @param cost the cost to set
	 */
	public void setCost(double cost) {
		this.cost = cost;
	}

	/**
	 * @return the duration_ms
	 */
	public int getDuration_ms() {
		return duration_ms;
	}


	/**
	 * @param durationMs the duration_ms to set
	 */
	public void setDuration_ms(int durationMs) {
		duration_ms = durationMs;
	}



}
