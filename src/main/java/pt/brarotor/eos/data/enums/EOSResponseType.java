/*
 * Gives the two response outcomes, each with a wire name equal to its constant name.
 */
package pt.brarotor.eos.data.enums;

public enum EOSResponseType {

    OK("OK"),
    ERROR("ERROR");

    private final String name;

    EOSResponseType(final String in) {
        this.name = in;
    }

    public String getName() {
        return this.name;
    }
}
