/*
 * Text view that sets its typeface from a font asset named by a layout attribute, defaulting to
 * the Regular font.
 */
package pt.brarotor.eos.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import pt.brarotor.eos.R;

public class TextViewPlus extends TextView {

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public TextViewPlus(Context context) {
        super(context);
    }

    /**
     * Not run in the layout editor preview or by the one-argument constructor. It reads the first
     * customTextView attribute, uses the Regular font when that is unset or empty, and recycles
     * the typed array afterwards.
     */
    private void applyCustomFont(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.customTextView);
            String fontName = array.getString(0);
            if (fontName == null || fontName.equalsIgnoreCase("")) {
                fontName = "Titillium-Regular.otf";
            }
            loadFont(context, fontName);
            array.recycle();
        }
    }

    /**
     * Looks up fonts/<asset>. A missing or unreadable asset returns false and keeps the current
     * typeface.
     */
    public boolean loadFont(Context context, String asset) {
        Typeface font;
        try {
            font = Typeface.createFromAsset(
                    context.getAssets(),
                    "fonts/" + asset
            );
        } catch (Exception e) {
            return false;
        }
        setTypeface(font);

        return true;
    }

}
