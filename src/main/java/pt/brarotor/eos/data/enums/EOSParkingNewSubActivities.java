/*
 * Numbers the steps of the new-parking flow from 1 to 4, in order.
 */
package pt.brarotor.eos.data.enums;

public enum EOSParkingNewSubActivities {

    VEHICLE(1),
    MUNICIPAL_CONTEXT(2),
    POSITION_INFO(3),
    COST_TIME(4);

    private final int value;

    EOSParkingNewSubActivities(final int newValue) {
        value = newValue;
    }

    /**
     * These explicit values differ from ordinal(): COST_TIME has ordinal 3 but value 4.
     */
    public int getValue() {
        return value;
    }
}
