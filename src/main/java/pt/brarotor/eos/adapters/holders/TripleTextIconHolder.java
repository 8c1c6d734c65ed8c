package pt.brarotor.eos.adapters.holders;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * @description Holder that maps the different views in a triple text/icon layout
 */
public class TripleTextIconHolder
{
    /**
     * All fields start null until assigned after the row is inflated.
     */
    public TextView primaryText;
    public TextView secondaryText;
    public TextView tertiaryText;
    public ImageView icon;
}
