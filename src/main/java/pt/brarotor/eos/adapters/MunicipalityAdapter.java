/*
 * Shows a filterable list of municipalities and highlights a row. A full list and a filtered view
 * of it start out as the same list. The filter replaces only the view, and every count, item
 * lookup and row is read from that view. Once a position is chosen through setSelectedPosition or
 * selectByToken, that position is highlighted; until then, the row matching the token of the item
 * given at construction is highlighted. Positions are indexes into the view, so publishResults
 * remaps the chosen one whenever the view changes.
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

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;

public class MunicipalityAdapter extends BaseAdapter {

    private Context context;
    /**
     * Complete source list. It is only read, so each filter pass starts again from all items.
     */
    private List<EOSMunicipalContextData> items;
    /**
     * List the rows are drawn from; it is the same list as items until a filter result replaces
     * it.
     */
    private List<EOSMunicipalContextData> filteredItems;
    /**
     * Used to pick the highlighted row only while selectedPosition is -1.
     */
    private EOSMunicipalContextData selectedItem;
    /**
     * Index into filteredItems of the chosen row, or -1 for none; -1 makes getView fall back to
     * the token match.
     */
    private int selectedPosition;

    public MunicipalityAdapter(Context context, List<EOSMunicipalContextData> items, EOSMunicipalContextData selectedItem) {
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

        // The row is rebound on every call, whether the view is new or recycled, so nothing from
        // its previous position lingers.
        EOSMunicipalContextData currentItem = filteredItems.get(position);

        if (convertView == null) {

            LayoutInflater mInflater = LayoutInflater.from(context);

            convertView = mInflater.inflate(R.layout.global_select_item, parent, false);

            ViewHolder holder = new ViewHolder();
            // The highlight is applied to the layout's first child, not to the row root.
            holder.container = (RelativeLayout) ((ViewGroup) convertView).getChildAt(0);
            holder.label = (TextView) convertView.findViewById(R.id.global_menu_select_item_TextViewPlus);

            holder.label.setText(currentItem.getName());

            // A chosen position wins. Before one is chosen, the row with the start item's token is
            // selected; tokens are compared with equals, so getToken() must not be null for any listed item.
            holder.container.setSelected(selectedPosition > -1 ? position == selectedPosition
                    : null != selectedItem && currentItem.getToken().equals(selectedItem.getToken()));

            convertView.setTag(holder);

        } else {

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.label.setText(currentItem.getName());
            holder.container.setSelected(selectedPosition > -1 ? position == selectedPosition
                    : null != selectedItem && currentItem.getToken().equals(selectedItem.getToken()));
        }

        return convertView;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Searches the filtered rows in order and chooses the first token match; if no row matches,
     * nothing changes. Example: rows with tokens A, B, C and data with token C choose position 2.
     */
    public void selectByToken(EOSMunicipalContextData data) {

        for (int i = 0; i < filteredItems.size(); i++) {
            if (filteredItems.get(i).getToken().equals(data.getToken())) {
                setSelectedPosition(i);
                break;
            }
        }
    }

    /**
     * Needs a chosen position; while selectedPosition is -1 the list lookup throws
     * IndexOutOfBoundsException.
     */
    public EOSMunicipalContextData getSelectedItem() {
        return filteredItems.get(selectedPosition);
    }

    private class ViewHolder {
        TextView label;
        RelativeLayout container;
    }
/*
    -------------------------------------------------------------------------------------
    Filter feature implementation
    -------------------------------------------------------------------------------------
    */

    public Filter getFilter() {
        return filter;
    }

    private Filter filter = new Filter() {
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the filtered reference is replaced. The full items list is never changed, so
            // any new constraint is matched against every item. The chosen position moves to where
            // its item is in the result, or -1.
            EOSMunicipalContextData chosen = selectedPosition > -1 ? filteredItems.get(selectedPosition) : null;
            // results.values is the ArrayList built in performFiltering, so the cast holds.
            filteredItems = (ArrayList<EOSMunicipalContextData>) results.values;
            // indexOf compares with equals. Example: a chosen item at position 5 that lands at
            // index 0 of the result becomes position 0; if it was filtered out, or none was
            // chosen, this gives -1 and the token fallback applies again.
            selectedPosition = filteredItems.indexOf(chosen);
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults queryResults = new FilterResults();
            ArrayList<EOSMunicipalContextData> matches = new ArrayList<>();
            // Filter runs this method off the UI thread. The constraint is lowercased here and
            // again inside normalizeText, so case never affects a match.
            constraint = constraint.toString().toLowerCase();
            for (int i = 0; i < items.size(); i++) {
                final EOSMunicipalContextData currentItem = items.get(i);
                final String normalizedConstraint = normalizeText(constraint.toString());
                // This is a substring test, so an empty constraint keeps every item.
                if (normalizeText(currentItem.getName()).contains(normalizedConstraint)) {
                    matches.add(currentItem);
                }
            }
            queryResults.count = matches.size();
            queryResults.values = matches;
            return queryResults;
        }

        private String normalizeText(String str) {
            // NFD splits an accented letter into its base letter plus combining marks, and
            // removing every non-ASCII character drops those marks, so "é" becomes "e" and matches
            // a plain "e".
            return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
        }
    };
}
