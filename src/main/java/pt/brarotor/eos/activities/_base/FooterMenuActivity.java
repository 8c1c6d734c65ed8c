/*
 * Adds a footer menu of four items, for parking, offenses, vehicles and options, to the screens
 * that extend it. onCreate, and onLocaleChanged again later, rebuild the item labels from string
 * resources and pass them to setupFooterMenu. setupFooterMenu finds the grid once, then creates or
 * refills the adapter and marks the selected item. Tapping an item opens the matching screen with
 * FLAG_ACTIVITY_CLEAR_TOP, finishes the current screen and sends the item's label to the tracker.
 */
package pt.brarotor.eos.activities._base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.DashboardMenuAdapter;
import pt.brarotor.eos.activities.offenses.OffensesActivity;
import pt.brarotor.eos.activities.options.MoreOptionsActivity;
import pt.brarotor.eos.activities.parking.ParkingSessionsActivity;
import pt.brarotor.eos.activities.vehicles.VehiclesActivity;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;

/**
 * Subclasses return the footer position to highlight, which matches the item order built in
 * showFooterMenu.
 */
public abstract class FooterMenuActivity extends BaseActivity
{
    /**
     * Looked up lazily from the layout; it stays null when the layout has no footer grid, and
     * setupFooterMenu then does nothing.
     */
    private GridView footerGrid;
    /**
     * Created on the first setupFooterMenu call and reused, so a locale change only swaps its
     * items.
     */
    private DashboardMenuAdapter adapter;

    protected abstract int getSelectedMenuItem();

    //region Life Cycle
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called after BaseActivity.onCreate has set the content view and cached the country,
        // which the grid lookup and isPortugal both depend on.
        showFooterMenu(isPortugal(), getSelectedMenuItem());
    }

    //endregion

    //region Footer menu
    protected void setupFooterMenu(List<Map.Entry<Integer, String>> items, int selectedItem, AdapterView.OnItemClickListener onItemClickListener)
    {
        // Hook onto footer menu grid
        if(footerGrid == null)
        {
            footerGrid = (GridView) findViewById(R.id.global_footer_menu_GridView);

            // Screens whose layout lacks the footer grid return here, so no listener, adapter or
            // selection is set.
            if(footerGrid == null)
            {
                return;
            }
        }

        // Update the click listener when one is given
        if(onItemClickListener != null)
        {
            // A null listener keeps the one set earlier.
            footerGrid.setOnItemClickListener(onItemClickListener);
        }

        // Re-populate menu
        if(adapter == null)
        {
            // The first call creates the adapter; later calls only refill it with setItems.
            adapter = new DashboardMenuAdapter(this, items, false);
            footerGrid.setAdapter(adapter);
        }
        else
        {
            adapter.setItems(items);
        }

        setSelectedItem(selectedItem);
    }

    protected void setSelectedItem(int selectedItem)
    {
        // Before the adapter exists, for example when the layout has no footer grid, the selection
        // is ignored.
        if(adapter != null)
        {
            adapter.setSelectedPosition(selectedItem);
        }
    }

    @Override protected void onLocaleChanged()
    {
        super.onLocaleChanged();
        // Rebuilds the items so their labels come from the newly stored language.
        showFooterMenu(isPortugal(), getSelectedMenuItem());
    }

    private void showFooterMenu(boolean isPortugal, final int selectedItem)
    {
        final List<Map.Entry<Integer, String>> items = new ArrayList<>();

        // This order sets the positions the click switch maps to screens: 0 parking, 1 offenses, 2
        // vehicles, 3 options.
        items.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_menu_parking_small, getString(R.string.menu_parking_lbl)));
        items.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_menu_offenses_small, getString(R.string.menu_offenses_lbl)));
        items.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_menu_vehicle_small, getString(R.string.menu_vehicle_lbl)));
        items.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_menu_options_small, getString(R.string.menu_options_lbl)));

        setupFooterMenu(items, selectedItem, new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                Intent intent = null;
                switch(position)
                {
                    case 0:
                        intent = new Intent(FooterMenuActivity.this, ParkingSessionsActivity.class);
                        break;
                    case 1:
                        intent = new Intent(FooterMenuActivity.this, OffensesActivity.class);
                        break;
                    case 2:
                        intent = new Intent(FooterMenuActivity.this, VehiclesActivity.class);
                        break;
                    case 3:
                        intent = new Intent(FooterMenuActivity.this, MoreOptionsActivity.class);
                        break;
                }

                // Any other position leaves intent null, and the tap does nothing.
                if(intent != null)
                {
                    // With CLEAR_TOP, if the target screen is already in the task, the screens
                    // above it are closed; finishing this screen as well takes it off the back
                    // stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                    String eventName = null;

                    // The label comes from the list captured when the menu was built, so tapping
                    // position 1 sends the offenses label in the language of that build; a
                    // position outside the list sends null.
                    if (position < items.size())
                    {
                        eventName = items.get(position).getValue();
                    }

                    MixpanelTracker.getInstance().trackFooterOption(eventName);
                }
            }
        });
    }
    //endregion
}
