/*
 * Edit text that applies a font asset named by a layout attribute and reports keys seen before the
 * input method to an optional listener.
 */
package pt.brarotor.eos.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import pt.brarotor.eos.R;

public class EditTextPlus extends AppCompatEditText {

    /**
     * Callback for key events intercepted before the input method. The view holds only one
     * listener at a time.
     */
    public interface KeyPreImeListener {
        public void onKeyPreIme(int keyCode, KeyEvent event);
    }

    private KeyPreImeListener keyPreImeListener;

    public EditTextPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public EditTextPlus(Context context) {
        super(context);
    }

    /**
     * Skipped in the layout editor preview. Otherwise it reads the first customEditText attribute
     * and falls back to the Regular font when that attribute is unset or empty. The one-argument
     * constructor never calls this.
     */
    private void applyCustomFont(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.customEditText);
            String fontName = array.getString(0);
            if (fontName == null || fontName.equalsIgnoreCase("")) {
                fontName = "Titillium-Regular.otf";
            }
            loadFont(context, fontName);
            array.recycle();
        }
    }

    /**
     * Loads fonts/<asset> from the app assets. On any failure it returns false and leaves the
     * current typeface unchanged.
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


    public void setOnKeyPreImeListener(KeyPreImeListener listener) {
        keyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The event goes through normal dispatch first, and the listener is notified afterwards
        // whether or not dispatch handled it.
        final boolean handled = super.dispatchKeyEvent(event);
        if (keyPreImeListener != null) {
            keyPreImeListener.onKeyPreIme(keyCode, event);
        }
        return handled;
    }
}
