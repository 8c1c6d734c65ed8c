package pt.brarotor.eos.adapters.holders;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * @description Holder that maps the different views in a basic row layout
 */
public class LabelIconRowHolder
{
    /**
     * Same fields as LabelIconHolder. Both start null until assigned.
     */
    public TextView label;
    public ImageView icon;
}
