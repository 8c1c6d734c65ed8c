/*
 * Screen where a vehicle was created, reported as the Context of that event.
 */
package pt.brarotor.eos.storage.analytics;

public enum ScreenContext {
    NewParking, Vehicles
}
