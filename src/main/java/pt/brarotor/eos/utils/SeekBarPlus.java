/*
 * Seek bar that remembers the last drawable passed to setThumb and hands it back through
 * getSeekBarThumb.
 */
package pt.brarotor.eos.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarPlus extends SeekBar {
    /**
     * Null until setThumb runs, and replaced on each later call.
     */
    Drawable thumbDrawable;

    public SeekBarPlus(Context context) {
        super(context);
    }

    public SeekBarPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This four-argument form relies on a superclass constructor that exists from Lollipop on, as
     * the annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarPlus(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        thumbDrawable = thumb;
    }

    public Drawable getSeekBarThumb() {
        return thumbDrawable;
    }
}
