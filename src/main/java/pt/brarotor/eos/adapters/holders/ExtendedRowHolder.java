package pt.brarotor.eos.adapters.holders;

import android.widget.TextView;

/**
 * @description Holder that maps the different views in a extended row layout
 */
public class ExtendedRowHolder extends BaseRowHolder
{
    /**
     * Adds two texts to the caption, separators, icon and click area from BaseRowHolder.
     */
    public TextView primaryText;
    public TextView secondaryText;
}
