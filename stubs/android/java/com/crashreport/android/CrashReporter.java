// Stand-in for the crash-reporting kit of an outside SDK that can't be had here. It reports
// nothing; it is only the kit object handed to kits.sdk.android.core.KitLoader.start.
package com.crashreport.android;

public class CrashReporter {
}
