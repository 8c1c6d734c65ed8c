package pt.brarotor.eos.adapters.holders;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.widget.Switch;

/**
 * @description Holder that maps the different views in a basic row layout
 */
public class SettingsRowHolder
{
    public TextView title;
    public TextView subtitle;
    public LinearLayout container;
    public ImageView badgeIcon;
    public TextView value;
    /**
     * The material Switch from com.rey.material, not android.widget.Switch.
     */
    public Switch toggle;
    public ImageView icon;


}
