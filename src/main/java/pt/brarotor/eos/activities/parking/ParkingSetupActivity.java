/*
 * Builds a new managed parking session, or extends a running one, as a list of rows that each
 * launch a picker screen and take back its result. Rows sit in a LinkedHashMap keyed by drawable
 * id, and that id is also what the row click switch compares against. Picker results for request
 * codes 1 to 4 update the chosen values, the pending EOSParkingSession and the has* flags. Picking
 * a new city or zone clears the rows that follow it, and updateSubmitState reveals rows one step
 * at a time and enables submit only when all four flags are true. Submit either starts a session
 * through EOSContentManager and saves the choices to ParkingState, or extends the current session
 * with the fare chosen on the duration screen.
 */
package pt.brarotor.eos.activities.parking;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.ParkingItemAdapter;
import pt.brarotor.eos.adapters.listeners.PageSelectionListener;
import pt.brarotor.eos.adapters.items.ListItemData;
import pt.brarotor.eos.activities.MunicipalContextActivity;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.activities.parking.session.ParkingSessionInfo;
import pt.brarotor.eos.activities.vehicles.VehiclesActivity;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSCoordinate;
import pt.brarotor.eos.data.models.EOSFaresData;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.data.models.EOSPlateRegistration;
import pt.brarotor.eos.data.models.EOSStrippedParkingStay;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.storage.ParkingState;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBasePositionInfoDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionListener;
import pt.brarotor.eos.utils.CountryHelper;
import pt.brarotor.eos.utils.DateTimeUtils;
import pt.brarotor.eos.utils.LocationUtils;

public class ParkingSetupActivity extends BaseActivity {
    private ListView listView;
    private View footerView;
    private LinearLayout submitButton;

    /**
     * Completion flags set by picker results or by a restored session; updateSubmitState reads
     * them to show the next row and to enable submit only when all four are true. In extend mode
     * none of them is set, and the flow relies on currentParking instead.
     */
    private boolean hasMunicipalContext;
    private boolean hasVehicle;
    private boolean hasPosition;
    private boolean hasDuration;
    /**
     * Set only when the launching intent has extend_parking true and a current_parking extra. It
     * picks the duration screen class, the fare set used for lookups and how onActivityResult
     * ends.
     */
    private boolean isExtending = false;

    private ParkingItemAdapter menuAdapter;
    /**
     * Insertion order fixes the list order: vehicle, city, zone, duration, remember. Each setItems
     * call passes a fresh list built from these values, so flag and text changes on the
     * ListItemData objects only show after such a call.
     */
    private Map<Integer, ListItemData> menuRows;
    /**
     * -1 means no vehicle has been picked yet; it is sent to the vehicle picker so that screen can
     * mark the current choice.
     */
    private int selectedVehicleIndex = -1;
    private EOSStrippedParkingStay selectedStay;
    private ParkingSessionInfo currentParking;
    /**
     * selectedCost, selectedFareKey and selectionMode all come back from the duration screen. Mode
     * 1 looks the key up in the simple-view fares and mode 0 in the full fares; -1 matches neither
     * lookup.
     */
    private double selectedCost;
    private int selectedFareKey = -1;
    private int selectionMode = -1;

    /**
     * Holds a new MANAGED session, or the running session when extending, and is passed to the
     * duration screen.
     */
    private EOSParkingSession parkingSession;

    private EOSMunicipalContextData municipalContext;
    private EOSBasePositionInfoData positionInfo;
    private EOSVehicle vehicle;

    @Override protected int getLayoutId() {
        return R.layout.menu_parking_new;
    }
    @Override protected View createActionBar() {
        View view = View.inflate(this, R.layout.actionbar_generic_with_title_alt, null);
        addBackButton(view, getResources().getColor(R.color.default_orange));
        ((TextView)view.findViewById(R.id.actionbar_generic_title_TextViewPlus)).setText(getString(R.string.parking_new_actionbar_lbl));
        return view;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from below; onBackPressed pairs this with a slide down.
        overridePendingTransition(R.anim.slide_up_from_100, R.anim.stay);

        footerView = LayoutInflater.from(this).inflate(R.layout.global_menu_list_footer_green, null);
        submitButton = (LinearLayout) footerView.findViewById(R.id.global_menu_list_footer_submit_btn_LinearLayout);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentParking is non-null only in extend mode, so this check picks between
                // extending and starting a session.
                if (currentParking != null) {
                    EOSFaresData faresData = PreferencesStore.getInstance().getFaresForExtension();
                    // With no stored extension fares or a cost of zero, the tap does nothing and
                    // shows no dialog.
                    if (faresData != null && selectedCost > 0) {
                        EOSStrippedParkingStay selectedStay = null;
                        if (selectionMode == 1) {
                            // The stay is looked up again by the key and mode returned from the
                            // duration screen, in the extension fares that also filled the row.
                            selectedStay = faresData.getSimpleViewFares().get(selectedFareKey);
                        } else if (selectionMode == 0) {
                            selectedStay = faresData.getFares().get(selectedFareKey);
                        }
                        // The event is sent before the null check, so it is recorded whatever the
                        // lookup returned.
                        MixpanelTracker.getInstance().trackExtensionValueSelected(currentParking.session, municipalContext, selectedStay);
                        if (selectedStay != null) {
                            extendParkingSession(selectedStay);
                        } else {
                            showErrorDialog(getString(R.string.error_general));
                        }
                    }
                }
                else {
                    startParkingSession();
                }
            }
        });

        listView = (ListView) findViewById(R.id.menu_new_parking_ListView);
        // The footer is attached before setAdapter, an order that ListView requires on older
        // Android versions.
        listView.addFooterView(footerView);

        menuRows = new LinkedHashMap<Integer, ListItemData>();
        menuRows.put(R.drawable.btn_new_parking_vehicle, new ListItemData(R.drawable.btn_new_parking_vehicle, getString(R.string.parking_new_info_vehicle_lbl), false));
        menuRows.put(R.drawable.btn_new_parking_municipal_context, new ListItemData(R.drawable.btn_new_parking_municipal_context, getString(R.string.parking_new_info_city_lbl), false));
        menuRows.put(R.drawable.btn_new_parking_position, new ListItemData(R.drawable.btn_new_parking_position, getString(R.string.parking_new_info_fare_lbl), false));
        menuRows.put(R.drawable.btn_new_parking_duration, new ListItemData(R.drawable.btn_new_parking_duration, getString(R.string.parking_new_info_duration_lbl), false));
        // The checked state of this remember row decides, in startParkingSession, whether the last
        // known location goes with the start request.
        menuRows.put(R.drawable.btn_new_parking_remember, new ListItemData(R.drawable.btn_new_parking_remember, getString(R.string.parking_new_info_remember_lbl), true));

        // Vehicle, city and zone open pickers with request codes 1, 2 and 3. Duration goes through
        // chooseDuration, which uses code 4. The remember row has no case, so a click on it starts
        // nothing.
        menuAdapter = new ParkingItemAdapter(this, new ArrayList<ListItemData>(menuRows.values()), new PageSelectionListener() {
            @Override public void onIndexSelected(int index) {
                Intent intent = null;
                int requestCode = 0;
                switch(index) {
                    case R.drawable.btn_new_parking_vehicle:
                        intent = new Intent(ParkingSetupActivity.this, VehiclesActivity.class);
                        intent.putExtra("list_for_parking_meter", true);
                        intent.putExtra("selected_index", selectedVehicleIndex);
                        intent.putExtra("selection_mode", 1);
                        requestCode = 1;
                    break;

                    case R.drawable.btn_new_parking_municipal_context:
                        intent = new Intent(ParkingSetupActivity.this, MunicipalContextActivity.class);
                        intent.putExtra("municipal_context_chosen", municipalContext);
                        requestCode = 2;
                    break;

                    case R.drawable.btn_new_parking_position:
                        intent = new Intent(ParkingSetupActivity.this, ParkingFaresProductsActivity.class);
                        intent.putExtra("municipal_context_chosen", municipalContext);
                        intent.putExtra("position_info_chosen", positionInfo);
                        requestCode = 3;
                    break;

                    case R.drawable.btn_new_parking_duration:
                        chooseDuration();
                    break;
                }
                if (intent != null) {
                    // REORDER_TO_FRONT brings a running instance of the picker forward instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(intent, requestCode);
                }
            }
        });
        listView.setAdapter(menuAdapter);

        // Extend mode starts only when the flag is true and the serialized current parking is
        // present.
        if (getIntent() != null && getIntent().getBooleanExtra("extend_parking", false)) {
            currentParking = (ParkingSessionInfo) getIntent().getSerializableExtra("current_parking");
            if (currentParking != null) {
                isExtending = true;
                parkingSession = currentParking.session;
                fillFromCurrentParking();
                // Extending skips the other pickers: every row but duration is hidden, and the
                // duration flow starts at once.
                chooseDuration();
                ((TextView)findViewById(R.id.actionbar_generic_title_TextViewPlus)).setText(getString(R.string.parking_extend_actionbar_lbl));
            }
        } else {
            // The session must exist first, because fillFromSavedSession writes the plate and
            // position token into it. updateSubmitState then shows rows based on the restored
            // flags.
            createParkingSession();
            fillFromSavedSession();
            updateSubmitState();
        }

        ((TextView)footerView.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus)).setText(isExtending ? R.string.parking_detail_btn_extend_lbl : R.string.parking_confirmation_btn_lbl);
    }

    private void createParkingSession() {
        parkingSession = new EOSParkingSession();
        parkingSession.setType("MANAGED");
    }

    /**
     * Copies display values from the running parking into the rows and hides all rows but
     * duration. The has* flags stay false, and in extend mode updateSubmitState is not called.
     */
    private void fillFromCurrentParking() {
        menuRows.get(R.drawable.btn_new_parking_vehicle).setSubtitle(currentParking.vehicle.number);
        menuRows.get(R.drawable.btn_new_parking_vehicle).setDetail(currentParking.vehicle.comment);
        menuRows.get(R.drawable.btn_new_parking_vehicle).setVisible(false);

        menuRows.get(R.drawable.btn_new_parking_municipal_context).setSubtitle(currentParking.municipalityName);
        menuRows.get(R.drawable.btn_new_parking_municipal_context).setVisible(false);

        menuRows.get(R.drawable.btn_new_parking_position).setSubtitle(currentParking.title);
        menuRows.get(R.drawable.btn_new_parking_position).setVisible(false);

        menuRows.get(R.drawable.btn_new_parking_duration).setVisible(true);

        menuRows.get(R.drawable.btn_new_parking_remember).setVisible(false);

        vehicle = currentParking.vehicle;
    }

    /**
     * Restores the choices that startParkingSession saved on a confirmed start. Rows are filled
     * only when both city and zone are stored, and in that case the stored vehicle is dereferenced
     * too. hasDuration stays false, so a duration must be chosen again each time.
     */
    private void fillFromSavedSession() {
        positionInfo = ParkingState.getInstance().getPositionInfo();
        municipalContext = ParkingState.getInstance().getMunicipalContext();
        vehicle = ParkingState.getInstance().getVehicle();
        if (municipalContext != null && positionInfo != null) {
            menuRows.get(R.drawable.btn_new_parking_vehicle).setSubtitle(vehicle.number);
            menuRows.get(R.drawable.btn_new_parking_vehicle).setDetail(vehicle.comment);
            hasVehicle = true;
            selectedVehicleIndex = ParkingState.getInstance().getVehicleIndex();
            parkingSession.setPlateRegistration(new EOSPlateRegistration(vehicle));

            menuRows.get(R.drawable.btn_new_parking_municipal_context).setSubtitle(municipalContext.getName());
            hasMunicipalContext = true;

            menuRows.get(R.drawable.btn_new_parking_position).setSubtitle(positionInfo.getTitle());
            parkingSession.setPositionToken(positionInfo.getToken());
            parkingSession.setPositionInfo(positionInfo);
            hasPosition = true;
        }
    }

    /**
     * Each picker branch applies a value only when it differs from the current one, so picking the
     * same city or zone again keeps the rows that follow it.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent returningIntent) {
        if (resultCode == Activity.RESULT_OK && returningIntent != null) {
            if (requestCode == 1 && returningIntent.getExtras().containsKey("returning_vehicle")) {
                EOSVehicle newVehicle = (EOSVehicle) returningIntent.getSerializableExtra("returning_vehicle");

                if (vehicle == null || !vehicle.equals(newVehicle)) {
                    vehicle = newVehicle;
                    menuRows.get(R.drawable.btn_new_parking_vehicle).setSubtitle(vehicle.getNumber());
                    menuRows.get(R.drawable.btn_new_parking_vehicle).setDetail(vehicle.getComment());
                    selectedVehicleIndex = returningIntent.getIntExtra("selected_index", -1);
                    hasVehicle = true;
                    parkingSession.setPlateRegistration(new EOSPlateRegistration(vehicle));
                    MixpanelTracker.getInstance().trackParkingVehicleSelected(vehicle, municipalContext, positionInfo, selectedStay);
                }

            } else if (requestCode == 2 && returningIntent.getExtras().containsKey("returning_municipal_context")) {
                EOSMunicipalContextData returningMunicipalContext = (EOSMunicipalContextData) returningIntent.getSerializableExtra("returning_municipal_context");
                if (municipalContext == null || !municipalContext.equals(returningMunicipalContext)) {
                    municipalContext = returningMunicipalContext;
                    menuRows.get(R.drawable.btn_new_parking_municipal_context).setSubtitle(municipalContext.getName());
                    hasMunicipalContext = true;
                    MixpanelTracker.getInstance().trackParkingCitySelected(vehicle, municipalContext, positionInfo, selectedStay);
                    // A different city resets zone and duration, so both must be picked again for
                    // the new city.
                    clearRows(R.drawable.btn_new_parking_position, R.drawable.btn_new_parking_duration);
                }

            } else if (requestCode == 3 && returningIntent.getExtras().containsKey("returning_position_info")) {
                EOSBasePositionInfoData returningPositionInfo = (EOSBasePositionInfoData) returningIntent.getSerializableExtra("returning_position_info");
                if (positionInfo == null || !positionInfo.equals(returningPositionInfo)) {
                    positionInfo = returningPositionInfo;
                    menuRows.get(R.drawable.btn_new_parking_position).setSubtitle(positionInfo.getTitle());
                    hasPosition = true;
                    parkingSession.setPositionToken(positionInfo.getToken());
                    MixpanelTracker.getInstance().trackParkingZoneSelected(vehicle, municipalContext, positionInfo, selectedStay);
                    // A different zone keeps the vehicle and city but resets the duration.
                    clearRows(R.drawable.btn_new_parking_duration);
                }

            } else if (requestCode == 4 && returningIntent.getExtras().containsKey("returning_duration_cost")) {
                // A missing mode defaults to 0, the full fare list. A missing key gives -1.
                selectionMode = returningIntent.getIntExtra("current_selection_mode", 0);
                selectedCost = returningIntent.getDoubleExtra("returning_duration_cost", 0);
                selectedFareKey = returningIntent.getIntExtra("selected_key", -1);
                int duration = returningIntent.getIntExtra("returning_duration", 0);
                // Uses the same fare set the duration screen worked from: extension fares when
                // extending, otherwise the regular fares.
                EOSFaresData fares = isExtending ? PreferencesStore.getInstance().getFaresForExtension() : PreferencesStore.getInstance().getFares();
                if (fares != null) {
                    if (selectionMode == 1) {
                        selectedStay = fares.getSimpleViewFares().get(selectedFareKey);
                    } else if (selectionMode == 0) {
                        selectedStay = fares.getFares().get(selectedFareKey);
                    }
                    MixpanelTracker.getInstance().trackParkingValueSelected(vehicle, municipalContext, positionInfo, selectedStay);
                }
                if (selectedStay != null) {
                    DecimalFormat decimalFormat = CountryHelper.getCurrencyFormat(selectedStay.getCurrency());

                    menuRows.get(R.drawable.btn_new_parking_duration).setSubtitle(decimalFormat.format(selectedCost));
                    // A new session starts at its fare's start date, and an extension keeps the
                    // running session's start date.
                    Date startDate = currentParking == null ? selectedStay.getFareData().getDateStart() : currentParking.startDate;
                    if (startDate != null) {
                        // End time is start plus the returned duration, minus the stored server
                        // date difference, all in milliseconds. For example, a 10:00 start with
                        // duration 5400000 and a difference of 0 gives 11:30; a difference of
                        // 60000 gives 11:29.
                        Date endDate = new Date(startDate.getTime() + duration - PreferencesStore.getInstance().getServerDateDiff());
                        String detailValue = getString(R.string.until) + " " + DateTimeUtils.getInstance().formatTime(endDate);

                        // timeCritical is true when the end falls after the next occurrence of
                        // hour 0 as computed by DateTimeUtils. The weekday line is added only when
                        // that holds and the fare's charged duration differs from the returned
                        // duration.
                        boolean timeCritical = endDate.after(DateTimeUtils.nextOccurrenceOfHour(new Date(), 0));
                        if (selectedStay.getChargedDuration() != duration && timeCritical) {
                            detailValue += "\n" + DateTimeUtils.getInstance().formatWeekday(endDate);
                        }

                        menuRows.get(R.drawable.btn_new_parking_duration).setDetail(detailValue);
                    }

                    hasDuration = true;
                }
            }

            // The list is refreshed after any OK result that carries an intent, even one that
            // matched no branch.
            menuAdapter.setItems(new ArrayList<ListItemData>(menuRows.values()));
        }
        // In new-session mode the row visibility and submit state are recomputed after every
        // return. In extend mode any cancelled picker closes this screen, since its other rows are
        // hidden and there is nothing left to do here.
        if (!isExtending) {
            updateSubmitState();
        }
        else if (resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_down_from_0);
    }

    /**
     * Runs on each return from a picker as well as on first show, so a started event is tracked
     * every time. The extend branch needs currentParking to be non-null.
     */
    @Override protected void onResume() {
        super.onResume();
        if (!isExtending) {
            MixpanelTracker.getInstance().trackParkingStarted(vehicle, municipalContext, positionInfo, selectedStay);
        } else {
            MixpanelTracker.getInstance().trackExtensionStarted(currentParking.session, municipalContext, selectedStay);
        }
    }

    // Visual helper
    private void updateSubmitState() {
        // The non-short-circuit & gives the same result as && here, because every operand is a
        // plain field.
        boolean allValid = hasVehicle & hasMunicipalContext & hasPosition;
        allValid &= hasDuration;

        // Shows rows in a chain: city after a vehicle, zone after a city, duration after a zone.
        // The visibility of the vehicle and remember rows is not changed here.
        menuRows.get(R.drawable.btn_new_parking_municipal_context).setVisible(hasVehicle);
        menuRows.get(R.drawable.btn_new_parking_position).setVisible(hasMunicipalContext);
        menuRows.get(R.drawable.btn_new_parking_duration).setVisible(hasPosition);

        menuAdapter.setItems(new ArrayList<ListItemData>(menuRows.values()));

        submitButton.setAlpha(allValid ? 1f : 0.5f);
        submitButton.setEnabled(allValid);
    }

    /**
     * Accepts any number of row ids and ignores ids it has no case for. Each handled row is hidden
     * and blanked and its backing state is reset; the adapter is refreshed once, after all of
     * them.
     */
    private void clearRows(int... indexes) {
        for (int index : indexes) {
            switch (index) {
                case R.drawable.btn_new_parking_position:
                    positionInfo = null;
                    hasPosition = false;
                    menuRows.get(R.drawable.btn_new_parking_position).setVisible(false);
                    menuRows.get(R.drawable.btn_new_parking_position).setSubtitle("");
                    menuRows.get(R.drawable.btn_new_parking_position).setDetail("");
                    break;

                case R.drawable.btn_new_parking_duration:
                    selectedStay = null;
                    hasDuration = false;
                    menuRows.get(R.drawable.btn_new_parking_duration).setVisible(false);
                    menuRows.get(R.drawable.btn_new_parking_duration).setSubtitle("");
                    menuRows.get(R.drawable.btn_new_parking_duration).setDetail("");
                    break;
            }
        }
        menuAdapter.setItems(new ArrayList<ListItemData>(menuRows.values()));
    }

    /**
     * Extending needs fresh zone data from the server before the duration screen can open.
     */
    private void chooseDuration() {
        if (isExtending) {
            fetchPositionByToken(currentParking.positionToken);
        }
        else {
            openDurationScreen();
        }
    }

    /* Actions: logic and API calls */
    private void extendParkingSession(final EOSStrippedParkingStay selectedStay) {
        // The loading dialog is dismissed in the callback on both success and error.
        showLoadingDialog();

        EOSContentManager.getInstance().extendParkingSession(currentParking.session, selectedStay, new EOSBooleanListener() {
            @Override public void onResult(Boolean result, EOSError error) {
                onExtendResult(result, error);
            }

            public void onExtendResult(Boolean result, EOSError error) {
                dismissLoadingDialog();
                if (error == null) {
                    MixpanelTracker.getInstance().trackExtensionConfirmed(currentParking.session, municipalContext, selectedStay);
                    // Reports OK to the caller, then goes back, which finishes this screen with
                    // the slide-down animation.
                    ParkingSetupActivity.this.setResult(Activity.RESULT_OK);
                    onBackPressed();
                } else {
                    showErrorDialog(error.getMessage());
                }
            }
        });
    }

    private void startParkingSession() {
        showLoadingDialog();

        EOSCoordinate currentCoordinate = null;
        // A coordinate is sent only when the remember row is checked, and it stays null if no last
        // known location is available.
        if (menuRows.get(R.drawable.btn_new_parking_remember).isChecked()) {
            Location location = LocationUtils.getLastKnownLocation(this);
            currentCoordinate = location != null ? new EOSCoordinate(location.getLatitude(), location.getLongitude()) : null;
        }
        EOSContentManager.getInstance().startParkingSession(vehicle, municipalContext, positionInfo, selectedStay, currentCoordinate, new EOSParkingSessionListener() {
            @Override public void onResult(EOSParkingSession result, EOSError error) {
                onStartResult(result, error);
            }

            public void onStartResult(EOSParkingSession parkingSession, EOSError error) {
                dismissLoadingDialog();
                if (error == null) {
                    // Successful request
                    ParkingState.getInstance().save(positionInfo, vehicle, municipalContext, selectedVehicleIndex
                    );
                    MixpanelTracker.getInstance().trackParkingConfirmed(vehicle, municipalContext, positionInfo, selectedStay);
                    ParkingSetupActivity.this.onBackPressed();
                } else {
                    showErrorDialog(error.getMessage());
                }
            }
        });
    }

    /**
     * On success this sets positionInfo and the city from the result, attaches the position to the
     * running session and opens the duration screen. On error it shows the message and stays on
     * this screen.
     */
    private void fetchPositionByToken(String positionToken) {
        showLoadingDialog();

        EOSContentManager.getInstance().getBasePositionInfoDataByToken(positionToken, new EOSBasePositionInfoDataListener() {
            @Override public void onResult(EOSBasePositionInfoData result, EOSError error) {
                onPositionResult(result, error);
            }

            public void onPositionResult(EOSBasePositionInfoData result, EOSError error) {
                if (error == null) {
                    // Successful request
                    positionInfo = result;
                    municipalContext = result.getMunicipalContextData();
                    currentParking.session.setPositionInfo(positionInfo);
                    openDurationScreen();
                } else {
                    showErrorDialog(error.getMessage());
                }
                // The dialog is dismissed after openDurationScreen has already been called, so it
                // covers the moment the new screen is launched.
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Needs positionInfo to be non-null, since its token is always sent. Request code 4 matches
     * the duration branch in onActivityResult.
     */
    private void openDurationScreen() {
        Intent intent;
        if (isExtending) {
            intent = new Intent(ParkingSetupActivity.this, ParkingExtendDuration.class);
        }
        else {
            intent = new Intent(ParkingSetupActivity.this, ParkingDuration.class);
        }
        // The previous key is sent only once a duration has been chosen, so the screen can
        // preselect it.
        if (hasDuration) {
            intent.putExtra("selected_key", selectedFareKey);
        }
        if (parkingSession != null) {
            intent.putExtra("current_parking_session_data", parkingSession);
        }
        intent.putExtra("current_selection_mode", selectionMode);
        intent.putExtra("extend_parking", isExtending);
        intent.putExtra("vehicle", vehicle);
        intent.putExtra("position_data_token", positionInfo.getToken());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 4);
    }
}
