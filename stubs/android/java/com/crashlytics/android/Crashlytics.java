// Stand-in for the Crashlytics crash-reporting kit, which can't be had here. It reports
// nothing; it is only the kit object handed to io.fabric.sdk.android.Fabric.with.
package com.crashlytics.android;

/**
 * Empty here, whereas the real Crashlytics kit offers logging and crash reporting.
 */
public class Crashlytics {
}
