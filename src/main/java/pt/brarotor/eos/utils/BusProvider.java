/*
 * Holds one shared Otto event bus, created eagerly and reached through getBus.
 */
package pt.brarotor.eos.utils;

public class BusProvider extends com.squareup.otto.Bus {

    private static final BusProvider instance = new BusProvider();

    public static com.squareup.otto.Bus getBus() {
        return instance;
    }

    private BusProvider() {
    }
}
