package pt.brarotor.eos.adapters.holders;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * @description Holder that maps the different views in an icon and label row layout
 */
public class IconLabelHolder
{
    /**
     * Both views start null until assigned after the row is inflated.
     */
    public ImageView icon;
    public TextView label;
}
