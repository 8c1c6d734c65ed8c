// Stand-in for the Fabric kit loader, which can't be had here. It only
// records which kits were started, so a test can see that crash reporting was switched on.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static final List<Object> startedKits = new ArrayList<Object>();

    /**
     * Adds kits on every call; the real loader starts once.
     */
    public static void with(Context context, Object... kits) {
        startedKits.addAll(Arrays.asList(kits));
    }

    public static boolean isStarted() {
        return !startedKits.isEmpty();
    }

    public static List<Object> getStartedKits() {
        return startedKits;
    }
}
