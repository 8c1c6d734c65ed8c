package pt.brarotor.eos.adapters.holders;

import android.view.View;
import android.widget.TextView;

/**
 * @description Holder that maps the different views in a basic row layout
 */
public class DoubleLabelHolder
{
    public TextView title;
    public TextView subtitle;
    /**
     * The arrow and radio images are typed as plain View, so any view kind fits.
     */
    public View arrow;
    public View radio;
}
