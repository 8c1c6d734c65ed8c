/*
 * Backs a single-choice list of key/value pairs. Each row shows an item's key, and one row at a
 * time is drawn selected. The selection is kept as a list index in selectedIndex, which is set
 * directly or found by value through selectByValue. Each change calls notifyDataSetChanged so the
 * visible rows redraw. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package pt.brarotor.eos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.data.models.EOSKeyValueModel;

public class KeyValueAdapter extends BaseAdapter {

    private final Context context;
    private final List<EOSKeyValueModel> items;
    private int selectedIndex;
    private final String selectedValue;

    public KeyValueAdapter(Context context, List<EOSKeyValueModel> items, String selectedValue) {
        super();
        this.context = context;
        this.items = items;
        // A null value is stored as an empty string, so the lower-case comparison in getView never
        // dereferences null.
        this.selectedValue = selectedValue != null ? selectedValue : "";
        // -1 means no row is selected, so getView draws every row unselected until
        // setSelectedIndex or selectByValue runs.
        selectedIndex = -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Viewholder class
    */
    private class ViewHolder{
        RelativeLayout row;
        TextView label;
    }

    /*
             * (non-Javadoc)
             *
             * @see android.widget.Adapter#getView(int, android.view.View,
             * android.view.ViewGroup)
             */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (items != null) {
            EOSKeyValueModel item = items.get(position);
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(R.layout.global_select_item, parent, false);
                holder = new ViewHolder();
                // The row is taken as the first child of the inflated root, so the
                // global_select_item layout must keep that RelativeLayout first or this cast
                // fails.
                holder.row = (RelativeLayout) ((ViewGroup) convertView).getChildAt(0);
                holder.label = (TextView) convertView
                        .findViewById(R.id.global_menu_select_item_TextViewPlus);
                holder.row.setSelected(item.getValue().toLowerCase().equals(selectedValue.toLowerCase()));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.label.setText(item.getKey());
            // This runs for both new and recycled views, so the drawn selection follows
            // selectedIndex. Without it, a recycled view would keep the selected state of the row
            // it showed before.
            holder.row.setSelected(position == selectedIndex);
        }


        return convertView;
    }

    public void setSelectedIndex(int selectedIndex){
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    /**
     * Uses a case-sensitive equals and stops at the first match. If no value matches, the current
     * selection is left as it was and no refresh happens.
     */
    public void selectByValue(String value){
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getValue().equals(value)) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    public EOSKeyValueModel getSelectedItem(){
        // Callers must select a row first: while selectedIndex is still -1, List.get throws
        // IndexOutOfBoundsException.
        return items.get(selectedIndex);
    }
}
