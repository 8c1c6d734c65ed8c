/*
 * Base screen for choosing a parking duration, either by dragging a seek bar over the simple-view
 * fares or by tapping a fare in a list. onCreate binds the header views and list, then reads the
 * intent extras and passes them to the onIntentExtras hook. Once onFaresLoaded receives the fares,
 * it sorts them, builds the list adapter, sizes the seek bar and asks EOSContentManager for the
 * real duration of the starting selection. The choice goes back to the caller through setResult as
 * cost, selection mode, selected key and duration, and the screen then closes with a slide-out
 * transition. Several empty protected methods are hooks that subclasses fill in.
 */
package pt.brarotor.eos.activities.parking._base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.ParkingItemAdapter;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.data.models.EOSCostTimePair;
import pt.brarotor.eos.data.models.EOSFaresData;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.data.models.EOSParkingSessionRealDurationResult;
import pt.brarotor.eos.data.models.EOSStrippedParkingStay;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionRealDurationResultListener;
import pt.brarotor.eos.utils.SeekBarPlus;
import pt.brarotor.eos.utils.DateTimeUtils;
import pt.brarotor.eos.utils.comparators.StayDurationComparator;

/**
 * Two selection modes are tracked: STATE_FARES for a tapped list fare and STATE_DURATION for a
 * seek bar position. Each result intent carries the mode as "current_selection_mode".
 */
public class BaseParkingDurationActivity extends BaseActivity{
    protected static final String EXTRA_SELECTED_KEY = "selected_key";

    protected static final int STATE_FARES = 0;
    protected static final int STATE_DURATION = 1;

    protected View headerView;
    protected SeekBarPlus seekBar;
    protected LinearLayout applyLayout;
    protected ListView listView;
    /**
     * Progress units per fare index; progressToIndex divides by it. updateSeekBarRange sets it to
     * 1 for any non-empty fare list.
     */
    protected int seekStep;

    protected ParkingItemAdapter adapter;
    protected EOSFaresData faresData;
    /**
     * Index into getSimpleViewFares() for the seek bar. This differs from selectedFareIndex, which
     * indexes the sorted getFares() list and is -1 in duration mode.
     */
    protected int selectedKey;
    protected int selectedFareIndex;
    protected int selectionMode;
    protected EOSCostTimePair costTimePair;
    protected EOSParkingSession parkingSession;
    /**
     * Duration sent back to the caller, taken from the server's real-duration result or from a
     * tapped fare's real duration.
     */
    protected int returningDuration;
    protected int faresCount;

    protected TextView finishTimeTextView;
    protected TextView finishDayTextView;
    protected TextView timeTextView;
    protected TextView minTimeTextView;
    protected TextView maxTimeTextView;
    protected TextView submitTextView;

    protected int pendingSelection;
    protected int currentSelection;
    protected Date startDate;

    /**
     * Set when there are no simple-view fares, so no header row is added to the list.
     * onFareClicked uses it to undo the header offset applied in onItemClick.
     */
    private boolean noFares;

    @Override
    protected int getLayoutId() {
        return R.layout.menu_parking_duration;
    }

    @Override
    protected View createActionBar() {
        View actionBar = View.inflate(this, R.layout.actionbar_generic_with_title_alt, null);

        addBackButton(actionBar, getResources().getColor(R.color.default_orange));

        TextView titleTextView = actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        titleTextView.setText(getString(R.string.parking_duration_actionbar_lbl));

        return actionBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in animation, mirrored by the slide-out in onBackPressed.
        overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);
        bindHeaderViews();
        // bindFooter must run after bindHeaderViews, because it uses applyLayout, which the header
        // inflation assigns.
        bindFooter();
        bindListView();

        if (getIntent() != null) {
            readIntentExtras();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_from_minus_100, R.anim.slide_right_from_0);
    }

    private void bindHeaderViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because it is added later as a list header in onFaresLoaded.
        // It stays GONE until fares exist.
        headerView = inflater.inflate(R.layout.menu_parking_duration_header, null);
        headerView.setVisibility(View.GONE);

        timeTextView = headerView.findViewById(R.id.menu_parking_duration_time_TextViewPlus);
        minTimeTextView = headerView.findViewById(R.id.menu_parking_duration_time_min_TextViewPlus);
        maxTimeTextView = headerView.findViewById(R.id.menu_parking_duration_time_max_TextViewPlus);
        finishTimeTextView = headerView.findViewById(R.id.menu_parking_duration_time_finish_TextViewPlus);
        finishDayTextView = headerView.findViewById(R.id.menu_parking_duration_time_finish_day_TextViewPlus);
        seekBar = headerView.findViewById(R.id.menu_parking_duration_time_SeekBarPlus);

        applyLayout = headerView.findViewById(R.id.menu_parking_duration_btn_apply_LinearLayout);
    }

    private void bindFooter() {
        applyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        submitTextView = applyLayout.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus);
    }

    private void bindListView() {
        listView = (ListView) findViewById(R.id.menu_parking_duration_ListView);

        // The list stays hidden and without an adapter until onFaresLoaded shows it.
        listView.setVisibility(View.GONE);
        listView.setAdapter(null);
    }

    protected void attachSeekBarListener() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onSeekProgressChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The finish time is only known after the server answers, so it is blanked while
                // the thumb is dragged.
                finishTimeTextView.setText("-- : --");
                finishDayTextView.setText("");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                submitSeekSelection();
            }
        });
    }

    protected void onSeekProgressChanged(int progress) {

    }

    protected void submitSeekSelection() {

    }

    /**
     * Closes the screen with the seek bar's fare. returnDurationResult reads the progress again
     * itself.
     */
    protected void confirmSelection() {
        // called when the apply button is clicked
        int progress = seekBar.getProgress();

        int selectedIndex = progressToIndex(progress);
        EOSStrippedParkingStay stay = faresData.getSimpleViewFares().get(selectedIndex);
        returnDurationResult();
        onBackPressed();
    }

    /**
     * A disabled button is dimmed to half opacity. The message replaces the label only when
     * non-empty, and enabling does not restore the previous label text.
     */
    protected void setApplyEnabled(boolean enabled, String disabledMessage) {
        if (enabled) {
            applyLayout.setEnabled(true);
            applyLayout.setAlpha(1.0f);
        } else {
            applyLayout.setEnabled(false);
            applyLayout.setAlpha(0.5f);

            if (disabledMessage != null && !disabledMessage.isEmpty()) {
                submitTextView.setText(disabledMessage);
            }
        }
    }

    /**
     * Zero or negative progress maps to index 0. With seekStep 1 and progress 3, the index is 3/1
     * = 3.
     */
    protected int progressToIndex(int progress) {
        return (progress > 0) ? (progress / seekStep) : 0;
    }

    protected void sortFares(List<EOSStrippedParkingStay> fares) {
        Collections.sort(fares, new StayDurationComparator());
    }

    protected void onBeforeSeekSetup() {

    }

    protected void selectInitialFare() {

    }

    /**
     * Runs the setup hooks, then waits for the first layout pass, because thumb bounds and label
     * width are zero before it. The listener removes itself, so the label is placed only once.
     */
    protected void setupSeekBarWhenLaidOut() {
        if (faresData.getSimpleViewFares().size() > 0) {
            onBeforeSeekSetup();

            selectInitialFare();

            seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    positionDurationLabel();
                }
            });
        }
    }

    /**
     * Rounds index/seekStep and scales back by seekStep. With seekStep 1, the progress equals the
     * index.
     */
    protected void setProgressForIndex(int index) {
        seekBar.setProgress(Math.round(index / (float) seekStep) * seekStep);
    }

    /**
     * A list-chosen fare (STATE_FARES) leaves the bar where it is unless forceLocation is true.
     */
    protected void setProgressIfAllowed(int index, boolean forceLocation) {
        if (selectionMode == STATE_DURATION || forceLocation) {
            seekBar.setProgress(seekStep * index);
        }
    }

    /**
     * Centres the time label over the thumb. With parent left 16, thumb centre 100 and label width
     * 40, x = 16 + 100 - 20 = 96. Integer division halves the width.
     */
    protected void positionDurationLabel() {
        float thumbCenter = seekBar.getSeekBarThumb().getBounds().exactCenterX();

        float relativeLeft = ((View) seekBar.getParent()).getLeft() + thumbCenter - timeTextView.getWidth() / 2;

        timeTextView.setX(relativeLeft);
    }

    /**
     * Cost comes from the simple-view fare at the current seek index, and selectedKey is returned
     * as the key.
     */
    protected void returnDurationResult() {
        Intent resultIntent = new Intent();

        int progress = seekBar.getProgress();
        int selectedIndex = progressToIndex(progress);
        double cost = faresData.getSimpleViewFares().get(selectedIndex).getCost();
        resultIntent.putExtra("returning_duration_cost", cost);
        resultIntent.putExtra("current_selection_mode", STATE_DURATION);
        resultIntent.putExtra(EXTRA_SELECTED_KEY, selectedKey);
        resultIntent.putExtra("returning_duration", returningDuration);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Looks up the fare in the sorted getFares() list, not the simple-view list, and returns its
     * index as the key.
     */
    protected void returnFareResult() {
        Intent resultIntent = new Intent();

        EOSStrippedParkingStay selectedFare = faresData.getFares().get(selectedFareIndex);

        resultIntent.putExtra("returning_duration_cost", selectedFare.getCost());
        resultIntent.putExtra("current_selection_mode", STATE_FARES);
        resultIntent.putExtra(EXTRA_SELECTED_KEY, selectedFareIndex);
        resultIntent.putExtra("returning_duration", returningDuration);
        setResult(RESULT_OK, resultIntent);
    }

    protected void showFareFee(EOSFaresData.EOSFareFee fee) {
        TextView feeLabel = headerView.findViewById(R.id.menu_parking_duration_fare_label_TextViewPlus);

        // CONSTANT and PERCENTAGE values are formatted into their string resources. Any other type
        // shows the raw value.
        if (fee.type.equals("CONSTANT")) {
            feeLabel.setText(String.format(getString(R.string.parking_fares_fee_constant), fee.value));
        } else if (fee.type.equals("PERCENTAGE")) {
            feeLabel.setText(String.format(getString(R.string.parking_fares_fee_percentage), fee.value));
        } else {
            feeLabel.setText(fee.value);
        }

        feeLabel.setVisibility(View.VISIBLE);
    }

    protected void hideFareLabel() {
        headerView.findViewById(R.id.menu_parking_duration_fare_label_TextViewPlus)
            .setVisibility(View.GONE);
    }

    /**
     * Only the cost is set and the duration is left null, so the duration comes back from the
     * real-duration request in submitCost.
     */
    protected EOSCostTimePair buildCostTimePair(Double cost) {
        EOSCostTimePair pair = new EOSCostTimePair();
        pair.setCost(cost);
        pair.setDurationMs(null);
        return pair;
    }

    /**
     * Stores the cost pair and start date on the session, locks the apply button with the locked
     * label, then requests the real duration asynchronously. On success, the duration is stored,
     * the hook runs and the finish time is shown. On error, a dialog appears whose OK button
     * finishes the activity.
     */
    protected void submitCost(Double cost) {
        parkingSession.setCostTimePair(buildCostTimePair(cost));

        applyStartDate();
        setApplyEnabled(false, getString(R.string.parking_submit_btn_locked_label));

        EOSContentManager.getInstance().getFareRealDuration(parkingSession, new EOSParkingSessionRealDurationResultListener() {

            @Override
            public void onResult(EOSParkingSessionRealDurationResult result, EOSError error) {
                hideProgress();
                if (error == null) {
                    returningDuration = result.getDuration_ms();
                    onDurationChanged();
                    showFinishTime(result);
                } else {
                    showErrorMessage(error.getMessage(), getString(R.string.generic_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }

        });
    }

    protected void applyStartDate() {
        parkingSession.setDtStart(faresData.getDateStart());
    }

    protected void hideProgress() {

    }

    /**
     * Finish time = fare start + returned duration - stored server date difference. For example, a
     * 10:00 start, 5,400,000 ms and a zero difference give 11:30. The weekday is shown only when
     * the charged duration differs from the returned one and the end falls after DateTimeUtils'
     * next occurrence of hour 0.
     */
    private void showFinishTime(EOSParkingSessionRealDurationResult result) {
        if (faresData != null && faresData.getSimpleViewFares() != null && faresData.getSimpleViewFares().size() > 0) {

            EOSStrippedParkingStay fare = faresData.getSimpleViewFares().get(progressToIndex(seekBar.getProgress()));

            if (fare != null) {

                Date startDate = fare.getFareData().getDateStart();
                Date endDate = new Date(startDate.getTime() + result.getDuration_ms() - PreferencesStore.getInstance().getServerDateDiff());

                boolean errorAffected = endDate.after(DateTimeUtils.nextOccurrenceOfHour(new Date(), 0));

                if (fare.getChargedDuration() != result.getDuration_ms() && errorAffected) {
                    finishDayTextView.setText(DateTimeUtils.getInstance().formatWeekday(endDate));
                } else {
                    finishDayTextView.setText("");
                }
                String finishTime = DateTimeUtils.getInstance().formatTime(endDate);
                finishTimeTextView.setText(finishTime);
            }
        }
    }

    protected void onDurationChanged() {

    }

    /**
     * Calls the hook only when simple-view fares exist.
     */
    protected void refreshIfFares() {
        if (faresData != null && faresData.getSimpleViewFares() != null && faresData.getSimpleViewFares().size() > 0) {
            onDurationChanged();
        }
    }

    protected void onIntentExtras(int selectedKey, String positionDataToken, EOSVehicle vehicle) {

    }

    /**
     * refreshIfFares runs straight away, before the asynchronous result. onDurationChanged
     * therefore fires once now and again when submitCost's request succeeds.
     */
    private void selectFare(int index) {
        EOSStrippedParkingStay selectedFare = faresData.getSimpleViewFares().get(index);
        pendingSelection = currentSelection;
        submitCost(selectedFare.getCost());
        refreshIfFares();
    }

    /**
     * With one fare, the bar is disabled and max is 1. With 5 fares, max is 4 and seekStep is 4/4
     * = 1.
     */
    protected void updateSeekBarRange() {
        faresCount = faresData.getSimpleViewFares().size();
        seekBar.setEnabled(faresCount > 1);
        seekBar.setMax(faresCount > 1 ? faresData.getSimpleViewFares().size() - 1 : 1);
        if (faresCount == 1) {
            seekStep = seekBar.getMax();
        } else {
            seekStep = seekBar.getMax() / (faresCount - 1);
        }
    }

    protected String getFareTitle() {
        return "";
    }

    /**
     * The header is added before the adapter is set further down, and only when simple-view fares
     * exist.
     */
    protected void onFaresLoaded(int selectedFare, EOSFaresData data) {
        faresData = data;

        if (faresData.getSimpleViewFares() != null && faresData.getSimpleViewFares().size() > 0) {
            listView.addHeaderView(headerView);
            headerView.setVisibility(View.VISIBLE);
            updateSeekBarRange();
        } else {
            noFares = true;
        }

        listView.setVisibility(View.VISIBLE);

        // Duration mode maps a missing key (-1) to the first seek position and clears the list
        // index. Any other mode, including -1 from a missing extra, keeps the passed list index
        // and resets the seek key to 0.
        switch (selectionMode) {
            case STATE_DURATION:
                selectedKey = selectedFare == -1 ? 0 : selectedFare;
                selectedFareIndex = -1;
                break;

            default:
                selectedFareIndex = selectedFare;

                if (faresData.getSimpleViewFares() != null) {
                    selectedKey = 0;
                }
                break;
        }

        if (faresData.getSimpleViewFares() != null && faresData.getSimpleViewFares().size() > 0) {
            attachSeekBarListener();
        }

        if (parkingSession != null && parkingSession.getCostTimePair() != null) {
            costTimePair = parkingSession.getCostTimePair();
        }

        // Sorts the full fare list in place before it is copied into the adapter. Adapter rows and
        // the indexes used by onFareClicked and returnFareResult therefore follow the sorted
        // order.
        sortFares(faresData.getFares());

        // Setting the adapter
        adapter = new ParkingItemAdapter(this, new ArrayList<>(faresData.getFares()), getFareTitle());

        if (selectionMode == STATE_FARES && selectedFareIndex > -1) {
            EOSStrippedParkingStay fare = faresData.getFares().get(selectedFareIndex);
            // Highlights the previously chosen fare in the list by its cost.
            adapter.setSelectedCost(fare.cost);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // HeaderViewListAdapter reports id -1 for header rows, so taps on the seek bar
                // header are ignored. position - 1 removes the header row from the index.
                if (id > -1) {
                    onFareClicked(position - 1);
                }
            }
        });

        if (faresData.getSimpleViewFares() != null && faresData.getSimpleViewFares().size() > 0) {
            // Sets up the seek bar, then requests the real duration for the fare at selectedKey.
            setupSeekBarWhenLaidOut();
            selectFare(selectedKey);
        }

        if (faresData.getFee() != null) {
            showFareFee(faresData.getFee());
        } else {
            hideFareLabel();
        }
    }

    protected void onFareClicked(int selectedFare) {
        // Without a header, no row was skipped, so the -1 shift is undone. Tapping the first row
        // gives position 0, then -1 is passed, and adding 1 gives index 0.
        selectedFareIndex = noFares ? selectedFare + 1 : selectedFare;

        EOSStrippedParkingStay selectedFareObj = faresData.getFares().get(selectedFareIndex);
        adapter.setSelectedCost(selectedFareObj.getCost());
        MixpanelTracker.getInstance().trackQuickDurationSelected(selectedFareObj);

        selectionMode = STATE_FARES;
        // The real duration is truncated to int for the result extra.
        returningDuration = (int) selectedFareObj.getRealDuration();
        returnFareResult();
        onBackPressed();
    }

    protected void readIntentExtras() {
        EOSVehicle vehicle = (EOSVehicle) getIntent().getSerializableExtra("vehicle");
        String positionDataToken = getIntent().getStringExtra("position_data_token");
        // This local shadows the field. A missing extra gives -1, and the value only reaches
        // subclasses through onIntentExtras.
        int selectedKey = getIntent().getIntExtra(EXTRA_SELECTED_KEY, -1);
        // A missing mode gives -1, which onFaresLoaded's switch treats like STATE_FARES.
        this.selectionMode = getIntent().getIntExtra("current_selection_mode", -1);

        parkingSession = (EOSParkingSession) getIntent().getSerializableExtra("current_parking_session_data");

        onIntentExtras(selectedKey, positionDataToken, vehicle);
    }
}
