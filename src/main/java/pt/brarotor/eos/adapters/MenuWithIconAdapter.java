/*
 * Shows a list of (drawable resource id, label) pairs as icon rows from a single layout, recycling
 * rows through a holder kept in the view tag. Clicks are reported to an optional listener.
 */
package pt.brarotor.eos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.holders.LabelIconHolder;

public class MenuWithIconAdapter extends BaseAdapter {

    public interface ItemSelectListener {
        /**
         * Receives the clicked entry's key, the same integer used as the icon resource, not the
         * row position.
         */
        void onItemSelected(int index);
    }

    // Adapter Objects
    private Context context;
    private List<Map.Entry<Integer, String>> items;

    private ItemSelectListener listener;

    public MenuWithIconAdapter(Context context, List<Map.Entry<Integer, String>> items, ItemSelectListener listener) {

        this.context = context;
        // Copied so that later changes to the caller's list do not alter the rows.
        this.items = new ArrayList<>(items);

        this.listener = listener;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getItemView(position, convertView);
    }

    private View getItemView(final int position, View convertView) {

        // Holder DataType
        LabelIconHolder holder;
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);

            // Inflated without a parent, so layout parameters on the row's root element are not
            // applied.
            v = vi.inflate(R.layout.global_menu_list_item_with_icon, null);

            holder = new LabelIconHolder();

            holder.icon = (ImageView) v.findViewById(R.id.global_menu_list_item_with_icon_ImageView);

            holder.label = (TextView) v.findViewById(R.id.global_menu_list_item_with_icon_TextViewPlus);

            v.setTag(holder);
        } else {
            holder = (LabelIconHolder) v.getTag();
        }

        // Set the icon and the label
        holder.icon.setBackgroundResource(items.get(position).getKey());

        holder.label.setText(items.get(position).getValue());

        if(listener != null) {
            // A fresh listener is set on every bind, so a recycled row reports the entry it now
            // shows rather than the one it was inflated for. With no listener, rows get no click
            // handler at all.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemSelected(items.get(position).getKey());
                }
            });
        }

        return v;
    }
}
