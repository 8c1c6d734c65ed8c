/*
 * Shows a grid of six menu tiles, each an icon resource paired with a localized label, and opens
 * the matching screen when a tile is tapped. onCreate registers on the event bus and builds the
 * menu, onLocaleChanged builds it again so the labels follow the new language, and onDestroy
 * unregisters. A FinishRequestEvent whose value is true closes the screen. The tile order in
 * populateMenu and the cases of the click switch share the same position index, which picks both
 * the screen to open and the label sent to analytics, so the two must change together.
 */
package pt.brarotor.eos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.squareup.otto.Subscribe;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.DashboardMenuAdapter;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.activities.account.AccountActivity;
import pt.brarotor.eos.activities.historic.HistoricActivity;
import pt.brarotor.eos.activities.offenses.OffensesActivity;
import pt.brarotor.eos.activities.options.MoreOptionsActivity;
import pt.brarotor.eos.activities.parking.ParkingSessionsActivity;
import pt.brarotor.eos.activities.vehicles.VehiclesActivity;
import pt.brarotor.eos.flag.FinishRequestEvent;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.utils.BusProvider;

public class DashboardActivity extends BaseActivity
{

    private GridView gridView;
    private DashboardMenuAdapter adapter;

    @Override
    protected int getLayoutId()
    {
        return R.layout.dashboard;
    }

    @Override
    protected View createActionBar()
    {
        View actionBarView = View.inflate(this, R.layout.actionbar_generic_no_title, null);
        // The generic bar is reused with both its back area and its notifications icon removed
        // from layout.
        actionBarView.findViewById(R.id.actionbar_generic_back_LinearLayout).setVisibility(View.GONE);
        actionBarView.findViewById(R.id.actionbar_generic_notifications_ImageView).setVisibility(View.GONE);
        return actionBarView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lets destroyOnBoarding receive FinishRequestEvent posts; the matching unregister is in
        // onDestroy, and each register must be paired with it.
        BusProvider.getBus().register(this);
        populateMenu(isPortugal());
    }

    /**
     * Finishes only for a non-null event whose getValue() is true.
     */
    @Subscribe
    public void destroyOnBoarding(FinishRequestEvent event)
    {
        if (event != null && event.getValue())
        {
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        checkSuicideNote();
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the registration made in onCreate, so the bus holds no reference to this activity
        // once it is destroyed.
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onLocaleChanged()
    {
        super.onLocaleChanged();
        // Labels come from getString at build time, so the menu is rebuilt to show them in the new
        // locale; this also replaces the adapter and the click listener.
        populateMenu(isPortugal());
    }

    /**
     * Each call builds a fresh entry list and a new adapter, sets it on the grid and installs a
     * new click listener that captures that list.
     */
    private void populateMenu(boolean isPortugal)
    {
        // Final so the anonymous listener can read a tile's label when it reports the choice.
        final List<Map.Entry<Integer, String>> menus = new ArrayList<Map.Entry<Integer, String>>();

        // Fixed order: 0 parking, 1 offenses, 2 vehicles, 3 account, 4 history, 5 options,
        // matching the switch cases below.
        menus.add(new AbstractMap.SimpleEntry<Integer, String>(R.drawable.btn_menu_parking, getString(R.string.menu_parking_lbl)));
        menus.add(new AbstractMap.SimpleEntry<Integer, String>(R.drawable.btn_menu_offenses, getString(R.string.menu_offenses_lbl)));
        menus.add(new AbstractMap.SimpleEntry<Integer, String>(R.drawable.btn_menu_vehicle, getString(R.string.menu_vehicle_lbl)));
        menus.add(new AbstractMap.SimpleEntry<Integer, String>(R.drawable.btn_menu_account, getString(R.string.menu_account_lbl)));
        menus.add(new AbstractMap.SimpleEntry<Integer, String>(R.drawable.btn_menu_historic, getString(R.string.menu_historic_lbl)));
        menus.add(new AbstractMap.SimpleEntry<Integer, String>(R.drawable.btn_menu_options, getString(R.string.menu_options_lbl)));

        adapter = new DashboardMenuAdapter(this, menus);
        gridView = (GridView) findViewById(R.id.dashboard_GridView);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = null;

                // A position outside 0 to 5 matches no case, so intent stays null and the tap does
                // nothing.
                switch (position)
                {
                    case 0:
                        intent = new Intent(DashboardActivity.this, ParkingSessionsActivity.class);
                        break;
                    case 1:
                        intent = new Intent(DashboardActivity.this, OffensesActivity.class);
                        break;
                    case 2:
                        intent = new Intent(DashboardActivity.this, VehiclesActivity.class);
                        break;
                    case 3:
                        intent = new Intent(DashboardActivity.this, AccountActivity.class);
                        // Account and history are the only targets given the comes_from_dashboard
                        // extra set to true.
                        intent.putExtra("comes_from_dashboard", true);
                        break;
                    case 4:
                        intent = new Intent(DashboardActivity.this, HistoricActivity.class);
                        intent.putExtra("comes_from_dashboard", true);
                        break;
                    case 5:
                        intent = new Intent(DashboardActivity.this, MoreOptionsActivity.class);
                        break;
                }

                if (intent != null)
                {
                    // If the target activity is already in the task, the activities above it are
                    // closed rather than stacking another copy on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    String value = null;
                    // The label is read by position, e.g. position 2 yields the vehicles label;
                    // the tracked value is the localized text, so it depends on the current
                    // language.
                    if (position < menus.size())
                    {
                        value = menus.get(position).getValue();
                    }
                    MixpanelTracker.getInstance().trackDashboardOption(value);
                }
            }
        });
    }
}
