/*
 * Draws parking history rows with vehicle name and plate, cost, start and end time, and zone. Cost
 * and zone depend on base position data that loadBasePositions fetches asynchronously, one lookup
 * per session row, into basePositions at the same index as items. Its listeners share loadedCount
 * and call the callback when the count reaches the number of rows. getView reads basePositions by
 * position, so loadBasePositions must run before any row is drawn. Rows drawn before a lookup has
 * answered show empty cost and zone.
 */
package pt.brarotor.eos.adapters.history;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import libs.com.blissapplications.android.views.sectionedlist.SectionListItem;
import pt.brarotor.eos.R;
import pt.brarotor.eos.callback.LoadCallback;
import pt.brarotor.eos.data.enums.EOSMunicipalContextType;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSCostTimePair;
import pt.brarotor.eos.data.models.EOSHistoryParkingSession;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBasePositionInfoDataListener;
import pt.brarotor.eos.utils.CountryHelper;
import pt.brarotor.eos.utils.TextViewPlus;

public class ParkingSessionAdapter extends ArrayAdapter<SectionListItem>
{
    private final Context context;
    private final List<SectionListItem> items;
    /**
     * Same index as items; a slot is null for rows that are not sessions, for failed lookups and
     * for lookups not yet answered.
     */
    private EOSBasePositionInfoData[] basePositions;
    /**
     * Counts answered lookups, failed ones included. All listeners created by loadBasePositions share it.
     */
    private int loadedCount;

    public ParkingSessionAdapter(Context context, List<SectionListItem> items)
    {
        super(context, R.layout.menu_historic_parking_list_item, items);
        this.context = context;
        this.items = items;
        this.loadedCount = 0;
    }

    /**
     * Starts one lookup by position token for each session row. callback.onComplete() fires once the
     * answers reach items.size(). A failed lookup leaves its slot null but is counted.
     */
    public void loadBasePositions(final LoadCallback callback)
    {
        // A new array and a zeroed count per call, so results of an earlier load are dropped.
        basePositions = new EOSBasePositionInfoData[items.size()];
        loadedCount = 0;
        // Captured as final so every listener compares against the same row count.
        final int count = items.size();
        SectionListItem item;
        EOSHistoryParkingSession parkingSession;

        for (int i = 0; i < count; ++i)
        {
            item = items.get(i);
            // Only session rows start a lookup; any other row keeps a null slot.
            if (item != null && item.item != null && item.item instanceof EOSHistoryParkingSession)
            {
                parkingSession = (EOSHistoryParkingSession) item.item;
                // Copied to a final local so each listener writes to its own slot.
                final int index = i;
                EOSContentManager.getInstance().getBasePositionInfoDataByToken(parkingSession.getPositionToken(), new EOSBasePositionInfoDataListener()
                {
                    final int position = index;

                    @Override
                    public void onResult(EOSBasePositionInfoData object, EOSError error)
                    {
                        // An error result with no object still reaches storePositionInfo.
                        storePositionInfo(object, error);
                    }

                    public void storePositionInfo(EOSBasePositionInfoData info, EOSError error)
                    {
                        // On error the slot stays null, and the lookup still counts as answered.
                        if (error == null)
                        {
                            basePositions[position] = info;
                        }
                        ++loadedCount;
                        // Example: three sessions where the second fails give slots info, null,
                        // info, and the callback runs after the third answer.
                        if (loadedCount == count)
                        {
                            callback.onComplete();
                        }
                    }
                });
            }
        }


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        ParkingViewHolder viewHolder;
        if (rowView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.menu_historic_parking_list_item, parent, false);
            // cache view fields into the holder
            viewHolder = new ParkingViewHolder();
            viewHolder.vehicleName = (TextViewPlus) rowView.findViewById(R.id.vehicle_name);
            viewHolder.vehicleNumber = (TextViewPlus) rowView.findViewById(R.id.vehicle_number);
            viewHolder.cost = (TextViewPlus) rowView.findViewById(R.id.cost);
            viewHolder.time = (TextViewPlus) rowView.findViewById(R.id.time);
            viewHolder.zone = (TextViewPlus) rowView.findViewById(R.id.zone);
            // store the holder with the view.
            rowView.setTag(viewHolder);
        }
        else
        {
            // reuse the row view
            viewHolder = (ParkingViewHolder) rowView.getTag();
        }

        SectionListItem item = items.get(position);
        if (item != null && item.item != null && item.item instanceof EOSHistoryParkingSession)
        {
            EOSHistoryParkingSession parkingSession = (EOSHistoryParkingSession) item.item;
            EOSContentManager contentManager = EOSContentManager.getInstance();
            // The plate is matched against the saved vehicles; with no match the name is blanked
            // and the session plate is shown instead.
            EOSVehicle vehicle = contentManager.getVehicleFromNumber(parkingSession.getPlateRegistration().getPlate());
            EOSBasePositionInfoData basePosition = basePositions[position];
            EOSCostTimePair costTimePair = parkingSession.getCostTimePair();
            // Every branch below writes its field, because a reused row still holds the texts of
            // the row it showed before.
            if (vehicle != null)
            {
                viewHolder.vehicleName.setText(vehicle.getComment());
                viewHolder.vehicleNumber.setText(vehicle.getNumber());
            }
            else
            {
                viewHolder.vehicleName.setText("");
                viewHolder.vehicleNumber.setText(parkingSession.getPlateRegistration().getPlate());
            }

            // Stays empty without a cost and time pair, so the time reads like "09:15 - ".
            String endTime = "";
            if (costTimePair != null)
            {
                if (basePosition != null)
                {
                    // The currency comes from the base position, so the cost stays empty until
                    // that lookup has filled the slot.
                    final DecimalFormat currencyFormat = CountryHelper.getCurrencyFormat(basePosition.getCurrency());
                    viewHolder.cost.setText(currencyFormat.format(costTimePair.getCost()));
                }
                else
                {
                    viewHolder.cost.setText("");
                }

                // End time is start plus duration, e.g. 09:15 plus 5,400,000 ms (90 minutes) gives
                // 10:45; "kk" counts hours 01 to 24, so midnight prints as 24.
                long startMs = parkingSession.getStartDate().getTime();
                Date end = new Date(startMs + costTimePair.getDurationMs());
                endTime = DateFormat.format("kk:mm", end).toString();
            }
            else
            {
                viewHolder.cost.setText("");
            }

            String startTime = DateFormat.format("kk:mm", parkingSession.getStartDate()).toString();
            String time = startTime + " - " + endTime;
            viewHolder.time.setText(time);
            if (basePosition != null)
            {
                EOSMunicipalContextData municipalContextData = basePosition.getMunicipalContextData();
                String municipalContext = municipalContextData.getName();
                String baseTitle = basePosition.getTitle();
                EOSMunicipalContextType municipalContextType = municipalContextData.getMunicipalContextType();
                // Only the context name is shown when it equals the base title ignoring case or
                // the context is a parking context; otherwise both are joined, e.g. "Centro - Zone
                // 3".
                if (municipalContext.equalsIgnoreCase(baseTitle) || (municipalContextType != null && municipalContextType.equals(EOSMunicipalContextType.PARKING_CONTEXT)))
                {
                    viewHolder.zone.setText(municipalContext);
                }
                else
                {
                    viewHolder.zone.setText(municipalContext + " - " + baseTitle);
                }
            }
            else
            {
                viewHolder.zone.setText("");
            }
        }
        return rowView;
    }

    /**
     * View holder for the views we need access to
     */
    private static class ParkingViewHolder
    {
        TextViewPlus vehicleName;
        TextViewPlus vehicleNumber;
        TextViewPlus cost;
        TextViewPlus time;
        TextViewPlus zone;
    }
}
