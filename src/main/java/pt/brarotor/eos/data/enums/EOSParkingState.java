/*
 * Describes a parking as in progress, with time left, or expired.
 */
package pt.brarotor.eos.data.enums;

public enum EOSParkingState {
    ParkingStateInProgress,
    ParkingStateTimeLeft,
    ParkingStateHasExpired
}
