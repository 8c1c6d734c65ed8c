/*
 * Pairs a parking cost with a duration in milliseconds, plus a charged duration and an optional
 * link to the fare it came from. The pair is built from JSON, compared by cost and duration, and
 * turned into seconds or minutes for display.
 */
package pt.brarotor.eos.data.models;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EOSCostTimePair implements Serializable {

    private static final String COST_KEY = "cost";
    private static final String DURATION_MS_KEY = "duration_ms";
    private static final String CHARGED_DURATION_MS_KEY = "charged_duration_ms";
    private Double cost;
    private Long duration_ms;
    private Long charged_duration_ms;
    /**
     * Transient and set only through the two-argument constructor or setFareData, so it is null
     * after Java deserialisation.
     */
    private transient EOSFaresData fareData;

    public EOSCostTimePair() {

    }

    public EOSCostTimePair(JSONObject jsonObject, EOSFaresData fareData) throws JSONException {
        this(jsonObject);
        this.fareData = fareData;
    }

    /**
     * All three keys are required; getDouble and getLong throw JSONException when one is missing
     * or not numeric.
     */
    public EOSCostTimePair(JSONObject jsonObject) throws JSONException {
        cost = jsonObject.getDouble(COST_KEY);
        duration_ms = jsonObject.getLong(DURATION_MS_KEY);
        setCharged_duration_ms(jsonObject.getLong(CHARGED_DURATION_MS_KEY));
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public Double getCost() {
        return cost;
    }

    public void setDurationMs(Long durationMs) {
        this.duration_ms = durationMs;
    }

    public Long getDurationMs() {
        return duration_ms;
    }

    /**
     * Integer division truncates, so 90500 ms gives 90 seconds; duration_ms is unboxed, so it must
     * be set.
     */
    public int getDurationInSeconds() {
        return (int) (duration_ms / 1000);
    }

    public EOSFaresData getFareData() {
        return fareData;
    }

    public void setFareData(EOSFaresData fareData) {
        this.fareData = fareData;
    }

    /**
     * Only cost and duration decide equality: two pairs with the same values but different charged
     * durations or fares are equal, and Objects.equals lets null fields match each other.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o != null && (o instanceof EOSCostTimePair)) {
            EOSCostTimePair pair = (EOSCostTimePair) o;
            result = (Objects.equals(this.cost, pair.getCost()) && Objects.equals(this.duration_ms, pair.getDurationMs()));
        }

        return result;
    }

    /**
     * Writes only cost and duration_ms; a null value removes its key from the result.
     */
    public JSONObject toJSONObject() throws JSONException {

        JSONObject result = new JSONObject();

        result.put(COST_KEY, cost);
        result.put(DURATION_MS_KEY, duration_ms);

        return result;
    }

    /**
     * Built on the truncated seconds, so 90500 ms gives 90 / 60.0 = 1.5 minutes, and any part of a
     * second is lost.
     */
    public Double getDurationInMinutes() {

        return getDurationInSeconds() / 60.0;
    }

    public Long getCharged_duration_ms() {
        return charged_duration_ms;
    }

    public void setCharged_duration_ms(Long charged_duration_ms) {
        this.charged_duration_ms = charged_duration_ms;
    }
}
