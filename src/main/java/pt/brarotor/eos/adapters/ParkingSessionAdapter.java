/*
 * Lists parking sessions, one row each, showing the vehicle number or plate, a fixed duration
 * label and the time remaining. The remaining time comes from ParkingTimeUtils when a row is
 * bound, so it changes only when the list rebinds, for example after setSessions. The adapter
 * works on its own copy of the session list.
 */
package pt.brarotor.eos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities.parking.session.ParkingTimeUtils;
import pt.brarotor.eos.adapters.holders.ExtendedRowHolder;
import pt.brarotor.eos.data.models.EOSParkingSession;

public class ParkingSessionAdapter extends BaseAdapter {

    private Context context;
    private List<EOSParkingSession> sessions;

    public ParkingSessionAdapter(Context context, List<EOSParkingSession> items) {
        this.context = context;
        // Copied, so later changes to the caller's list are ignored until setSessions.
        sessions = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ExtendedRowHolder holder;

        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            // Every label and the separator are cached in the holder once, so recycled rows skip
            // the lookups.
            convertView = inflater.inflate(R.layout.menu_vehicles_and_parking_list_item, null);

            holder = new ExtendedRowHolder();
            holder.caption = (TextView) convertView.findViewById(R.id.menu_vehicle_and_parking_list_item_name_TextViewPlus);
            holder.description = (TextView) convertView.findViewById(R.id.menu_vehicle_and_parking_list_item_subname_TextViewPlus);
            holder.primaryText = (TextView) convertView.findViewById(R.id.menu_vehicle_and_parking_list_item_value_TextViewPlus);
            holder.secondaryText = (TextView) convertView.findViewById(R.id.menu_vehicle_and_parking_list_item_subvalue_TextViewPlus);
            holder.topSeparator = convertView.findViewById(R.id.menu_vehicle_and_parking_list_item_sep_View);

            convertView.setTag(holder);

        } else {
            holder = (ExtendedRowHolder) convertView.getTag();
        }

        // A null session returns the row without rebinding, leaving whatever it last showed.
        EOSParkingSession session = sessions.get(position);
        if (session == null) {
            return convertView;
        }

        // Without a vehicle the plate is shown and the description is cleared, so a recycled row
        // drops the previous vehicle's comment.
        if (session.getVehicle() != null) {
            holder.caption.setText(session.getVehicle().getNumber());
            holder.description.setText(session.getVehicle().getComment());
        } else {
            holder.caption.setText(session.getPlateRegistration().getPlate());
            holder.description.setText("");
        }

        holder.primaryText.setText(context.getString(R.string.parking_list_item_duration_lbl));

        final long remainingTime = ParkingTimeUtils.remainingTime(session);
        // Red when isExpiringSoon reports the remaining time, green otherwise; the color is set on
        // every bind so recycled rows are recolored.
        holder.secondaryText.setTextColor(ParkingTimeUtils.isExpiringSoon(remainingTime) ? context.getResources().getColor(R.color.default_red) : context.getResources().getColor(R.color.default_green));
        holder.secondaryText.setText(ParkingTimeUtils.formatDuration(remainingTime));

        // The separator is hidden only on the last row. Example: with 3 sessions, position 2 hides
        // it and positions 0 and 1 show it.
        holder.topSeparator.setVisibility((position == getCount() - 1) ? View.GONE : View.VISIBLE);

        return convertView;
    }

    public void setSessions(List<EOSParkingSession> sessions) {
        // Copies the new list and redraws, so rows and remaining times are recomputed.
        this.sessions = new ArrayList<>(sessions);
        notifyDataSetChanged();
    }
}
