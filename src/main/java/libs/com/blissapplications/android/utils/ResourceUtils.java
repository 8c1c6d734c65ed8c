package libs.com.blissapplications.android.utils;

import android.content.Context;

/**
 * Looks resources up by their name.
 */
public class ResourceUtils {

    /**
     * The string named name in package packageName, or null when there is none.
     */
    public static String getStringByName(Context context, String name, String packageName) {
        int id = context.getResources().getIdentifier(name, "string", packageName);
        return id == 0 ? null : context.getString(id);
    }

    /**
     * The id of the app's drawable named name, or 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
