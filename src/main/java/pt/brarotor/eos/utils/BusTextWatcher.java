/*
 * Relays text edits onto the shared bus: it posts a BeforeTextChangedEvent before each change and
 * an AfterTextChangedEvent after it, both built with true.
 */
package pt.brarotor.eos.utils;

import android.text.Editable;
import android.text.TextWatcher;

import pt.brarotor.eos.flag.AfterTextChangedEvent;
import pt.brarotor.eos.flag.BeforeTextChangedEvent;

public class BusTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        BusProvider.getBus().post(new BeforeTextChangedEvent(true));
    }

    /**
     * No event is posted at this stage.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        BusProvider.getBus().post(new AfterTextChangedEvent(true));
    }
}
