/*
 * Names the kinds of parking and offence notification, with Unknown as a fallback.
 */
package pt.brarotor.eos.data.enums;

public enum EOSNotificationType {

    Unknown,
    TimeToEnd,
    ParkingInterrupted,
    ParkingClosed,
    ParkingExtended,
    ParkingCreate,
    OffensePayed
}
