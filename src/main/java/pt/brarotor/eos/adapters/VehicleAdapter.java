package pt.brarotor.eos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.holders.BaseRowHolder;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.utils.Pair;

/**
 * Vehicle adapter
 */
public class VehicleAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Each row pairs its selected flag (first) with its vehicle (second).
     */
    private List<Pair<Boolean, EOSVehicle>> rows;
    private boolean selectable = false;
    private boolean multiSelect;

    /**
     * preselectedVehicle is a list index; -1 or any index outside the list preselects nothing.
     */
    public VehicleAdapter(Context context, List<EOSVehicle> vehicles, boolean multiSelect, int preselectedVehicle) {
        inflater = LayoutInflater.from(context);
        rows = buildRows(vehicles, preselectedVehicle);
        this.multiSelect = multiSelect;
        selectable = false;
    }

    @Override public int getCount() {
        return rows.size();
    }

    @Override public Object getItem(int position) {
        return rows.get(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    /**
     * Get a View that displays the data at the specified position
     * in the data set. You can either create a View manually or inflate it
     * from an XML layout file. When the View is inflated, the parent View
     * (GridView, ListView...) will apply layout parameters defined in
     * the cell's layout file.
     *
     * @param position The position of the item within the adapter's data set of the item whose view
     *          we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can create a new view.
     * @param viewGroup The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override public View getView(int position, View convertView, ViewGroup viewGroup) {
        Pair<Boolean, EOSVehicle> row = rows.get(position);
        EOSVehicle vehicle = row.getSecond();
        // The comment must be non-null; an empty comment hides the whole subname line.
        boolean isEmpty = vehicle.comment.isEmpty();
        BaseRowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.menu_vehicles_and_parking_list_item, null);
            holder = new BaseRowHolder();
            holder.description = (TextView) convertView.findViewById(R.id.menu_vehicle_and_parking_list_item_subname_TextViewPlus);
            holder.caption = (TextView) convertView.findViewById(R.id.menu_vehicle_and_parking_list_item_name_TextViewPlus);
            // The holder fields do not match their views: topSeparator holds the radio image,
            // bottomSeparator holds the arrow, and clickArea holds the separator view.
            holder.topSeparator = convertView.findViewById(R.id.menu_vehicle_and_parking_list_item_radio_ImageView);
            holder.bottomSeparator = convertView.findViewById(R.id.menu_vehicle_and_parking_list_item_arrow_ImageView);
            holder.clickArea = convertView.findViewById(R.id.menu_vehicle_and_parking_list_item_sep_View);
            holder.icon = (ImageView) convertView.findViewById(R.id.menu_vehicle_and_parking_list_item_active_payment);
            convertView.setTag(holder);
        } else {
            holder = (BaseRowHolder) convertView.getTag();
        }

        // The description's parent must be a RelativeLayout; it is hidden as a whole when there is
        // no comment.
        final RelativeLayout subnameWrapper = (RelativeLayout) holder.description.getParent();
        holder.caption.setText(vehicle.number);
        holder.description.setText(vehicle.comment);
        subnameWrapper.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        // In multi-select or selectable mode the radio replaces the arrow.
        holder.bottomSeparator.setVisibility(multiSelect || selectable ? View.GONE : View.VISIBLE);
        holder.topSeparator.setVisibility(multiSelect || selectable ? View.VISIBLE : View.GONE);
        // The radio's selected state mirrors the row flag.
        holder.topSeparator.setSelected(row.getFirst());
        // The separator is hidden only under the last row; with 3 rows it shows under rows 0 and 1
        // but not row 2.
        holder.clickArea.setVisibility(position != getCount() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Builds rows with nothing preselected.
     */
    private List<Pair<Boolean, EOSVehicle>> toRows(List<EOSVehicle> vehicles) {
        return buildRows(vehicles, -1);
    }

    /**
     * Create a new list of rows of vehicle
     *
     * @param vehicles The vehicles to create the rows from
     * @param preselectedVehicle The vehicle to select in the new list
     *
     * @return The new list of rows
     */
    private List<Pair<Boolean, EOSVehicle>> buildRows(List<EOSVehicle> vehicles, int preselectedVehicle) {
        List<Pair<Boolean, EOSVehicle>> rows = new ArrayList<Pair<Boolean, EOSVehicle>>();
        for (int i = 0; i < vehicles.size(); i++) {
            // Keeps the vehicles' order. At most one row starts selected: the one whose index
            // equals preselectedVehicle.
            rows.add(new Pair<Boolean, EOSVehicle>(i == preselectedVehicle, vehicles.get(i)));
        }
        return rows;
    }

    /**
     * Clear all the selected options in the list
     */
    private void clearSelections() {
        for (int j = 0; j < rows.size(); j++) {
            rows.get(j).setFirst(false);
        }
    }

    public void setVehicles(List<EOSVehicle> vehicles) {
        // Replacing the vehicles drops every existing selection.
        rows = new ArrayList<Pair<Boolean, EOSVehicle>>(toRows(vehicles));
        notifyDataSetChanged();
    }

    /**
     * Negative positions are ignored, and a position past the end throws. Only the given row
     * flips; the other rows keep their flags.
     */
    public void toggleItem(int position) {
        if (position >= 0) {
            rows.get(position).setFirst(!rows.get(position).getFirst());
            notifyDataSetChanged();
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // Turning selection off clears every flag and refreshes. Turning it on only sets the flag,
        // so the radios appear when rows are next bound.
        if (!selectable) {
            clearSelections();
            notifyDataSetChanged();
        }
    }

    public boolean isSelectable() {
        return selectable;
    }
}
