package pt.brarotor.eos.utils;

/**
 * All callers share one instance, and the private constructor prevents others.
 */
public class BusProvider extends com.b.a.b {

    private static final BusProvider instance = new BusProvider();

    public static com.b.a.b getBus() {
        return instance;
    }

    private BusProvider() {
    }
}
