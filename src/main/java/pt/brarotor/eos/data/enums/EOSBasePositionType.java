/*
 * Names the two kinds of base position: a zone or a point.
 */
package pt.brarotor.eos.data.enums;

public enum EOSBasePositionType {

    ZONE_POSITION,
    POINT_POSITION
}
