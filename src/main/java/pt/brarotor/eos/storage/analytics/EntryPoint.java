/*
 * Where a tracked credit card creation began, sent as its Context property.
 */
package pt.brarotor.eos.storage.analytics;

public enum EntryPoint {
    Settings, NewParking
}
