/*
 * Tells a municipal context apart from a parking context.
 */
package pt.brarotor.eos.data.enums;

public enum EOSMunicipalContextType {

    MUNICIPAL_CONTEXT,
    PARKING_CONTEXT
}
