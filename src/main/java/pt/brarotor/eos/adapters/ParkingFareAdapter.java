/*
 * Shows a filterable list of parking fare products, where each row ends in either an arrow or a
 * radio mark. A full list and a filtered view of it start out as the same list. The filter
 * replaces only the view, and counts, lookups and rows all read from it. Once setSelectedPosition
 * is called, the row at that position is highlighted; before that, the row matching the token of
 * the item given at construction is highlighted. Rows whose item has children show the arrow, the
 * others the radio mark.
 */
package pt.brarotor.eos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;

public class ParkingFareAdapter extends BaseAdapter {

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults queryResults = new FilterResults();
            ArrayList<EOSBasePositionInfoData> matches = new ArrayList<>();
            // The constraint is lowercased once and each title per item, giving a case-insensitive
            // substring test; an empty constraint keeps every item.
            constraint = constraint.toString().toLowerCase();
            // Always scans the full list, so both narrowing and widening a query work.
            for (int i = 0; i < items.size(); i++) {
                final EOSBasePositionInfoData currentItem = items.get(i);
                if (currentItem.getTitle().toLowerCase().contains(constraint.toString())) {
                    matches.add(currentItem);
                }
            }
            queryResults.count = matches.size();
            queryResults.values = matches;
            return queryResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the filtered reference is replaced. The full items list stays intact for the
            // next constraint. The chosen position moves to where its item is in the result, or -1.
            EOSBasePositionInfoData chosen = selectedPosition > -1 ? filteredItems.get(selectedPosition) : null;
            // The cast matches the ArrayList built by performFiltering.
            filteredItems = (ArrayList<EOSBasePositionInfoData>) results.values;
            // Example: a chosen item at index 4 of the old view that ends at index 1 of the new
            // one becomes position 1; if it was filtered out, indexOf gives -1 and highlighting
            // falls back to the token.
            selectedPosition = filteredItems.indexOf(chosen);
            notifyDataSetChanged();
        }
    };

    private Context context;
    /**
     * Full source list, read by every filter pass and never replaced.
     */
    private List<EOSBasePositionInfoData> items;
    /**
     * Rows come from here; it is the same list as items until a filter result replaces it.
     */
    private List<EOSBasePositionInfoData> filteredItems;
    /**
     * Used to pick the highlighted row only while selectedPosition is -1.
     */
    private EOSBasePositionInfoData selectedItem;
    /**
     * Index into filteredItems of the chosen row, or -1 for none.
     */
    private int selectedPosition;

    public ParkingFareAdapter(Context context, List<EOSBasePositionInfoData> items, EOSBasePositionInfoData selectedItem) {
        this.context = context;
        this.items = items;
        this.filteredItems = items;
        this.selectedItem = selectedItem;
        this.selectedPosition = -1;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (filteredItems == null) {
            return convertView;
        }

        final EOSBasePositionInfoData currentItem = filteredItems.get(position);

        // Read before binding because the arrow or radio choice is applied after both branches.
        boolean hasChildren = currentItem.hasChildren();

        if (convertView == null) {

            LayoutInflater mInflater = LayoutInflater.from(context);

            convertView = mInflater.inflate(R.layout.menu_parking_fares_products_list_item, parent, false);

            ViewHolder holder = new ViewHolder();
            // The highlight is applied to the layout's first child, not to the row root.
            holder.container = (RelativeLayout) ((ViewGroup) convertView).getChildAt(0);
            holder.label = (TextView) convertView.findViewById(R.id.menu_parking_fares_products_list_item_TextViewPlus);

            holder.label.setText(currentItem.getTitle());

            // A chosen position wins. Before one is chosen, the row with the start item's token is
            // selected; tokens are compared with equals, so getToken() must not be null for listed items.
            holder.container.setSelected(selectedPosition > -1 ? position == selectedPosition
                    : null != selectedItem && currentItem.getToken().equals(selectedItem.getToken()));

            convertView.setTag(holder);

        } else {

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.label.setText(currentItem.getTitle());
            holder.container.setSelected(selectedPosition > -1 ? position == selectedPosition
                    : null != selectedItem && currentItem.getToken().equals(selectedItem.getToken()));
        }

        // These two views are found by id on every bind rather than cached in the holder. Both are
        // set each time, so a recycled row never keeps the other item's state.
        if (hasChildren) {
            convertView.findViewById(R.id.menu_parking_fares_products_list_item_btn_arrow).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.menu_parking_fares_products_list_item_btn_radio).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.menu_parking_fares_products_list_item_btn_arrow).setVisibility(View.GONE);
            convertView.findViewById(R.id.menu_parking_fares_products_list_item_btn_radio).setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * Needs a chosen position; while selectedPosition is -1 the list lookup throws
     * IndexOutOfBoundsException.
     */
    public EOSBasePositionInfoData getSelectedItem() {
        return filteredItems.get(selectedPosition);
    }

    private class ViewHolder {
        RelativeLayout container;
        TextView label;
    }
}
