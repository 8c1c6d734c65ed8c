package libs.com.blissapplications.android.utils;

import android.util.Log;

/**
 * Logging that can be switched off as a whole with setEnabled(false).
 */
public class LogUtils {

    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        LogUtils.enabled = enabled;
    }

    public static void logMessage(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void logThrowable(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.e(tag, message, throwable);
        }
    }
}
