/*
 * Links each app menu entry to the lowercase name it is known by in the app.
 */
package pt.brarotor.eos.data.enums;

public enum EOSMenu {
    PARKING("parking"),
    VEHICLES("vehicles"),
    OFFENCES("offences"),
    HISTORY("history"),
    NEWS("news"),
    ACCOUNT("account"),
    SUPPORT("support");

    private final String name;

    EOSMenu(final String in) {
        this.name = in;
    }

    /**
     * The lowercase label given to the constructor, for example "news" for NEWS, and not the
     * constant's own name().
     */
    public String getAppMenuName() {
        return this.name;
    }
}
