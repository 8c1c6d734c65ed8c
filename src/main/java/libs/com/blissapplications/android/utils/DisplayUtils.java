package libs.com.blissapplications.android.utils;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtils {

    /**
     * Density-independent pixels to pixels on this device's screen.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
