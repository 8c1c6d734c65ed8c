/*
 * Names the two parking modes: a fixed value, or start and stop.
 */
package pt.brarotor.eos.data.enums;

public enum EOSParkingMode {

    ParkingModeValue,
    ParkingModeStartAndStop
}
