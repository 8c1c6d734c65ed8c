/*
 * Binds news channels to single-label rows. A row is inflated only when no recycled view is given,
 * and its label is cached in a holder kept in the view's tag so later binds skip the lookup.
 */
package pt.brarotor.eos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.data.models.EOSNewsChannel;
import pt.brarotor.eos.utils.TextViewPlus;

/**
 * Adapter for displaying news channels in a list
 */
public class NewsChannelAdapter extends ArrayAdapter<EOSNewsChannel> {
    private final Context context;
    /**
     * The same list is passed to ArrayAdapter, so getView indexes the list the superclass counts.
     */
    private final List<EOSNewsChannel> channels;

    public NewsChannelAdapter(Context context, List<EOSNewsChannel> channels) {
        super(context, -1, channels);
        this.context = context;
        this.channels = channels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.global_menu_list_item_without_icon, parent, false);
            holder = new ViewHolder();
            // The label is looked up once per inflated row; recycled rows reach it through getTag.
            holder.name = (TextViewPlus) rowView.findViewById(R.id.global_menu_list_item_without_icon_TextViewPlus);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        EOSNewsChannel data = channels.get(position);

        // A null channel leaves the text the recycled row last showed.
        if(data != null){
            holder.name.setText(data.getName());
        }

        return rowView;
    }

    private class ViewHolder {
        TextViewPlus name;
    }
}
