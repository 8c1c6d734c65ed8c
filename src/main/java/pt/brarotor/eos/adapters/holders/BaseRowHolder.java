package pt.brarotor.eos.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * @description Holder that maps the different views in a row layout
 */
public class BaseRowHolder
{
    public TextView caption;
    public TextView description;
    public View topSeparator;
    public View bottomSeparator;
    public ImageView icon;
    /**
     * The separators and click area are typed as plain View, so any view kind fits.
     */
    public View clickArea;

}
