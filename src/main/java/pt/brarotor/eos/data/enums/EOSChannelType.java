/*
 * Lists the channels that messages can be sent through, and maps each one to the string key that
 * identifies it.
 */
package pt.brarotor.eos.data.enums;

public enum EOSChannelType {

    SMS,
    Email,
    Notification;

    public static String getKeyForChannelType(EOSChannelType channelType) {
        switch (channelType) {
            case SMS:
                return "SMS";
            case Email:
                return "EMAIL";
            case Notification:
                // Notification is sent under a push key rather than its own name, so SMS gives
                // "SMS", Email gives "EMAIL" and Notification gives "APPLE_PUSH"; a null argument
                // throws NullPointerException at the switch.
                return "APPLE_PUSH";
            default:
                return "";
        }
    }

}
