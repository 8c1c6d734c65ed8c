/*
 * An OptionsMenuAdapter subtype that adds no behavior of its own; it takes the same arguments and
 * passes them straight through.
 */
package pt.brarotor.eos.adapters;

import android.content.Context;

import java.util.List;
import java.util.Map;

import pt.brarotor.eos.adapters.listeners.PageSelectionListener;

public class SimpleOptionsMenuAdapter extends OptionsMenuAdapter {

    public SimpleOptionsMenuAdapter(Context context, List<Map.Entry<Integer, String>> items, PageSelectionListener listener) {
        super(context, items, listener);
    }
}
