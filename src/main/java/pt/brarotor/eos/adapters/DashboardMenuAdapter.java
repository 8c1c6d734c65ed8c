/*
 * Adapts a list of (drawable resource id, label) pairs into icon-and-text rows, with one of two
 * row layouts chosen at construction and a single highlighted position. Views are recycled through
 * a holder stored in each row's tag. Every bind resets the selected state, so recycled rows never
 * keep a stale highlight.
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
import pt.brarotor.eos.adapters.holders.IconLabelHolder;

public class DashboardMenuAdapter extends BaseAdapter {

    // Adapter Objects
    private LayoutInflater inflater;
    /**
     * A private copy of the caller's list; later changes to the caller's list are not seen until
     * setItems is called.
     */
    private List<Map.Entry<Integer, String>> items;

    /**
     * True picks the dashboard layout and ids, false picks the footer ones. The choice is fixed
     * for the adapter's life, so a recycled row always has the matching layout.
     */
    private boolean utilityStyle;

    /**
     * -1 means no row is highlighted, since no position equals it.
     */
    private int selectedPosition;

    public DashboardMenuAdapter(Context context, List<Map.Entry<Integer, String>> items) {

        this(context, items, true);

    }

    public DashboardMenuAdapter(Context context, List<Map.Entry<Integer, String>> items, boolean utilityStyle) {

        inflater = LayoutInflater.from(context);
        this.items = new ArrayList<Map.Entry<Integer, String>>(items);

        this.utilityStyle = utilityStyle;

        selectedPosition = -1;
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

        // Holder DataType
        IconLabelHolder holder;
        View v = convertView;


        if (v == null) {
            int layout = utilityStyle ? R.layout.dashboard_menu_list_item : R.layout.global_footer_menu_list_item;

            v = inflater.inflate(layout, null);

            holder = new IconLabelHolder();

            holder.icon = (ImageView) v.findViewById(utilityStyle ?
                    R.id.dashboard_menu_list_item_ImageView
                    : R.id.global_footer_menu_list_item_ImageView);

            holder.label = (TextView) v.findViewById(utilityStyle ?
                    R.id.dashboard_menu_list_item_TextViewPlus
                    : R.id.global_footer_menu_list_item_TextViewPlus);

            v.setTag(holder);
        } else {
            holder = (IconLabelHolder) v.getTag();
        }

        // Set the icon and the label
        holder.icon.setBackgroundResource(items.get(position).getKey());

        holder.label.setText(items.get(position).getValue());

        // Relies on the row root being a ViewGroup; the footer style marks its first two children
        // and the dashboard style only the first. Example: after setSelectedPosition(2), row 2 is
        // selected and every other bound row is explicitly deselected.
        if (utilityStyle) {
            ((ViewGroup) v).getChildAt(0).setSelected(position == selectedPosition);
        } else {
            ((ViewGroup) v).getChildAt(0).setSelected(position == selectedPosition);
            ((ViewGroup) v).getChildAt(1).setSelected(position == selectedPosition);
        }


        return v;

    }

    public void setItems(List<Map.Entry<Integer, String>> items) {

        this.items = new ArrayList<Map.Entry<Integer, String>>(items);
        this.notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {

        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }

}
