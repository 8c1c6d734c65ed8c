/*
 * Lists the kinds of object a user can pick while setting up a parking.
 */
package pt.brarotor.eos.data.enums;

public enum EOSSelectableObject {

    VEHICLES,
    MUNICIPAL_CONTEXT,
    BASE_POSITION_INFO,
    COST_TIME

}
