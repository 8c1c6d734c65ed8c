/*
 * Holds the label text view and icon image view of one row.
 */
package pt.brarotor.eos.adapters.holders;

import android.widget.ImageView;
import android.widget.TextView;

public class LabelIconHolder
{
    public TextView label;
    public ImageView icon;
}
