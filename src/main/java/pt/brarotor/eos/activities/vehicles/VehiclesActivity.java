/*
 * Shows the stored vehicles in a list with a header and an add footer, in one of two uses. For a
 * parking meter, tapping a vehicle returns it and its index as the result. Otherwise tapping opens
 * it for editing, and long-pressing enters a selection mode whose action bar deletes the chosen
 * vehicles. Adds go to VehicleDetailActivity with request code 2 and edits with code 1, and an OK
 * result from either reloads the list from PreferencesStore. The selection lives in
 * selectedVehicles, keyed by vehicle index and kept in step with the adapter by toggleSelection
 * and updateSelectionButtons.
 */
package pt.brarotor.eos.activities.vehicles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.FooterMenuActivity;
import pt.brarotor.eos.adapters.VehicleAdapter;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;

public class VehiclesActivity extends FooterMenuActivity {

    private LinearLayout addVehicleLayout;
    private LinearLayout emptyLayout;
    private ListView listView;
    private VehicleAdapter adapter;
    private List<EOSVehicle> vehicles;
    private View actionBarView;

    private boolean forParkingMeter;
    /**
     * An index into vehicles, one less than the list position because of the header; -1 when the
     * intent passes none.
     */
    private int selectedIndex;
    private View headerView;
    private View footerView;
    private View editActionBar;
    private View deleteButton;
    private View editButton;

    /**
     * When 1, picking a vehicle first unmarks the previous one and clears the map, so at most one
     * stays selected; the default 2 lets several build up.
     */
    private int selectionMode;
    /**
     * Insertion order is kept, so removals are sent in the order the vehicles were picked; the
     * values hold the vehicles themselves for the remove call.
     */
    private Map<Integer, Object> selectedVehicles;

    @Override
    protected int getLayoutId() {
        return R.layout.menu_vehicles;
    }

    @Override
    protected View createActionBar() {
        if (forParkingMeter) {
            setTheme(R.style.TelpakTheme_ActionBar_White);
            actionBarView = View.inflate(this, R.layout.actionbar_generic_with_title_alt, null);
            addBackButton(actionBarView, getResources().getColor(R.color.default_orange));
        } else {
            actionBarView = View.inflate(this, R.layout.actionbar_generic_with_title_and_delete, null);
            addPlainBackButtonWithIcon(actionBarView, R.id.actionbar_generic_back_ImageView, R.drawable.icn_actionbar_dashboard);
        }

        TextView titleView = (TextView) actionBarView.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        titleView.setText(getString(R.string.vehicles_actionbar_lbl));

        return actionBarView;
    }

    @Override
    protected int getSelectedMenuItem() {
        return 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read the parking meter flag before super.onCreate.
        forParkingMeter = getIntent() != null && getIntent().getBooleanExtra("list_for_parking_meter", false);

        super.onCreate(savedInstanceState);

        // Animate slide
        this.overridePendingTransition(forParkingMeter ? R.anim.slide_left_from_100 : R.anim.slide_up_from_100, forParkingMeter ? R.anim.slide_left_from_0 : R.anim.stay);

        if (getIntent() != null) {
            // Get selection mode
            selectionMode = getIntent().getIntExtra("selection_mode", 2);

            selectedVehicles = new LinkedHashMap<Integer, Object>();

            // May be null; the adapter then gets an empty list while the field stays null, which
            // updateEmptyState treats as empty.
            vehicles = PreferencesStore.getInstance().getVehicles();

            selectedIndex = getIntent().getIntExtra("selected_index", -1);

            adapter = new VehicleAdapter(this, vehicles == null ? new ArrayList<EOSVehicle>() : vehicles, forParkingMeter, selectedIndex);

            emptyLayout = (LinearLayout) findViewById(R.id.menu_vehicles_empty_LinearLayout);

            addVehicleLayout = (LinearLayout) findViewById(R.id.menu_vehicles_addVehicle_LinearLayout);
            // setupAddButton also labels the footer button, so this layout and the footer must
            // both contain that TextView.
            setupAddButton(addVehicleLayout);

            headerView = LayoutInflater.from(this).inflate(R.layout.menu_vehicles_list_header, null);

            footerView = LayoutInflater.from(this).inflate(R.layout.global_menu_list_footer_orange, null);

            setupAddButton(footerView);

            listView = (ListView) findViewById(R.id.menu_vehicles_ListView);
            // The header sits at list position 0, so each handler subtracts 1 to get the vehicle
            // index. Header and footer rows report id -1, which the id > -1 checks skip.
            listView.addHeaderView(headerView);
            listView.addFooterView(footerView);

            listView.setAdapter(adapter);

            setupListListeners();
        }
        // Built even without an intent; its back area leaves selection mode rather than the
        // screen.
        editActionBar = View.inflate(this, R.layout.actionbar_for_vehicles_list, null);
        editActionBar.findViewById(R.id.actionbar_generic_back_LinearLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setSelectionMode(false);
            }
        });
        deleteButton = editActionBar.findViewById(R.id.actionbar_for_vehicles_list_delete_ImageView);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteSelectedVehicles();
            }
        });
        editButton = editActionBar.findViewById(R.id.actionbar_for_vehicles_list_edit_ImageView);
        // The edit icon is never shown, though updateSelectionButtons still sets its enabled state
        // and alpha.
        editButton.setVisibility(View.GONE);
        updateEmptyState();
    }

    private void setupListListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (id > -1) {
                    if (!forParkingMeter) {
                        if (adapter.isSelectable()) {
                            toggleSelection(position - 1);
                        } else {
                            Intent intent = new Intent(VehiclesActivity.this, VehicleDetailActivity.class);
                            intent.putExtra("edit_vehicle", true);
                            intent.putExtra("vehicle", (Serializable) vehicles.get(position - 1));
                            startActivityForResult(intent, 1);
                        }
                    } else {
                        // The tap is marked, the vehicle and its index go back as the result, and
                        // onBackPressed closes the screen because the adapter is not in selection
                        // mode.
                        toggleSelection(position - 1);
                        Intent intent = new Intent();
                        intent.putExtra("returning_vehicle", (Serializable) vehicles.get(position - 1));
                        intent.putExtra("selected_index", position - 1);
                        setResult(Activity.RESULT_OK, intent);
                        onBackPressed();
                    }
                }
            }
        });
        if (!forParkingMeter) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean b = false;
                    if (id > -1) {
                        // A long press enters selection mode before toggling; returning true
                        // consumes the press so the normal click does not also fire.
                        if (!adapter.isSelectable()) {
                            setSelectionMode(true);
                        }
                        toggleSelection(position - 1);
                        b = true;
                    }
                    return b;
                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any return ends selection mode. Either request code reloads a copy of the stored vehicle
        // list.
        setSelectionMode(false);
        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == 1 || requestCode == 2) && adapter != null) {
                vehicles = new ArrayList<EOSVehicle>(PreferencesStore.getInstance().getVehicles());
                adapter.setVehicles(vehicles);
            }
        }
        if (forParkingMeter) {
            adapter.toggleItem(selectedIndex);
        }
        updateEmptyState();
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back only leaves that mode. Otherwise it closes with the flow's exit
        // animation and, outside the picker, logs the menu tap.
        if (adapter.isSelectable()) {
            setSelectionMode(false);
        } else {
            super.onBackPressed();
            overridePendingTransition(forParkingMeter ? R.anim.slide_right_from_minus_100 : R.anim.stay, forParkingMeter ? R.anim.slide_right_from_0 : R.anim.slide_down_from_0);
            if (!forParkingMeter) {
                MixpanelTracker.getInstance().trackMenuButtonTapped();
            }
        }
    }

    /**
     * A null or empty list shows the empty layout in place of the list.
     */
    private void updateEmptyState() {
        boolean hasVehicles = vehicles != null && !vehicles.isEmpty();
        emptyLayout.setVisibility(!hasVehicles ? View.VISIBLE : View.GONE);
        listView.setVisibility(hasVehicles ? View.VISIBLE : View.GONE);
    }

    /**
     * The picker flow sends add_vehicle_alt so the detail screen uses its white bar; both flows
     * use request code 2.
     */
    private void setupAddButton(View view) {
        (view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VehiclesActivity.this, VehicleDetailActivity.class);
                if (forParkingMeter)
                    intent.putExtra("add_vehicle_alt", true);
                else
                    intent.putExtra("add_vehicle", true);
                startActivityForResult(intent, 2);
            }
        });
        TextView addTextVP = (TextView) (view).findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus);
        addTextVP.setText(getString(R.string.vehicle_detail_add_btn_lbl));
    }


    /**
     * Disabling dims delete and empties the selection; the action bar swaps between editActionBar
     * and the normal one.
     */
    private void setSelectionMode(boolean enabled) {
        adapter.setSelectable(enabled);
        this.setActionBarView(enabled ? editActionBar : actionBarView);
        if (!enabled) {
            deleteButton.setAlpha(0.3f);
            selectedVehicles.clear();
        }
    }

    /**
     * Example with selectionMode 1: with index 0 marked, tapping position 3 unmarks 0, clears the
     * map, sets selectedIndex to 2 and stores it. In multi mode, tapping the same index twice
     * removes it again, and the empty map then triggers onBackPressed, which leaves selection
     * mode.
     */
    private void toggleSelection(int pos) {
        if (selectionMode == 1) {
            adapter.toggleItem(selectedIndex);
            selectedVehicles.clear();
        }

        selectedIndex = pos;

        if (selectedVehicles.containsKey(selectedIndex)) {

            selectedVehicles.remove(selectedIndex);

        } else {
            selectedVehicles.put(selectedIndex, vehicles.get(selectedIndex));
        }
        updateSelectionButtons();
    }

    private void updateSelectionButtons() {
        // Flips the adapter mark for the index just changed, matching the add or remove in the
        // map. Edit needs exactly one selected vehicle and delete at least one.
        adapter.toggleItem(selectedIndex);
        editButton.setEnabled(selectedVehicles.size() == 1);
        editButton.setAlpha(editButton.isEnabled() ? 1f : 0.3f);

        deleteButton.setEnabled(selectedVehicles.size() > 0);
        deleteButton.setAlpha(!deleteButton.isEnabled() ? 0.3f : 1f);
        if (selectedVehicles.size() < 1) {
            onBackPressed();
        }
    }

    /**
     * Sends one remove request per selected vehicle. Each callback, success or error, reloads the
     * list from the stored vehicles and dismisses the loading dialog.
     */
    private void deleteSelectedVehicles() {

        showLoadingDialog();
        for (final Map.Entry<Integer, Object> entry : selectedVehicles.entrySet()) {
            // Remove vehicle.
            EOSContentManager.getInstance().removeVehicle((EOSVehicle) entry.getValue(), new EOSBooleanListener() {
                @Override
                public void onResult(Boolean result, EOSError error) {


                    if (error != null) {
                        showErrorDialog(error.getMessage());
                    } else {
                        MixpanelTracker.getInstance().trackVehicleDeleted((EOSVehicle) entry.getValue());
                        vehicles.remove(entry.getKey());
                    }
                    vehicles = new ArrayList<EOSVehicle>(PreferencesStore.getInstance().getVehicles());
                    adapter.setVehicles(vehicles);
                    selectedVehicles.remove(entry.getKey());
                    setSelectionMode(false);
                    updateEmptyState();

                    dismissLoadingDialog();
                }
            });
        }
    }


}
