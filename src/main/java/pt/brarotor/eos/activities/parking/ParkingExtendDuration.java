/*
 * Lets the user extend a parking stay that has already been paid for. It uses the same base
 * duration activity as a new stay, but it takes its fares from PreferencesStore instead of the
 * network. Every duration it shows adds the time already charged, taken from costTimePair. The
 * cost it submits is the old cost plus the cost of the chosen fare. Moving the seek bar below
 * pendingSelection snaps it back and disables apply.
 */
package pt.brarotor.eos.activities.parking;

import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities.parking._base.BaseParkingDurationActivity;
import pt.brarotor.eos.data.models.EOSCostTimePair;
import pt.brarotor.eos.data.models.EOSStrippedParkingStay;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.utils.CountryHelper;
import pt.brarotor.eos.utils.DateTimeUtils;

public class ParkingExtendDuration extends BaseParkingDurationActivity {

    @Override
    protected View createActionBar() {
        View actionBar = View.inflate(this, R.layout.actionbar_generic_with_title, null);
        addDefaultBackButton(actionBar);

        TextView titleTextView = (TextView) actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        titleTextView.setText(getString(R.string.parking_duration_actionbar_lbl));

        return actionBar;
    }

    @Override
    protected void onIntentExtras(int index, String municipalPositionToken, EOSVehicle selectedVehicle) {
        // No request is made: the fares for the extension are read straight from preferences and
        // passed on with the intent index.
        onFaresLoaded(index, PreferencesStore.getInstance().getFaresForExtension());
    }

    @Override
    protected void onBeforeSeekSetup() {
        // The charged duration is in milliseconds and is cut down to whole seconds by integer
        // division before it is added. For example, 90500 ms adds 90 s to a fare of 1800 s,
        // showing 1890 s.
        Long maxTime = faresData.getSimpleViewFares().get(faresCount - 1).getChargedDurationInSeconds() + costTimePair.getCharged_duration_ms() / 1000;
        Long minTime = faresData.getSimpleViewFares().get(0).getChargedDurationInSeconds() + costTimePair.getCharged_duration_ms() / 1000;

        maxTimeTextView.setText(DateTimeUtils.getInstance().formatDuration(maxTime, true));
        minTimeTextView.setText(DateTimeUtils.getInstance().formatDuration(minTime, true));
    }

    // region *** Util Functions ***
    @Override
    protected void applyStartDate() {
        // Not Applicable
    }

    @Override
    protected EOSCostTimePair buildCostTimePair(Double itemCost) {
        // The result has the combined cost and a null duration.
        EOSCostTimePair result = new EOSCostTimePair();
        BigDecimal cost = new BigDecimal(costTimePair.getCost());
        // Adds the cost already paid to the fare cost in BigDecimal, then rounds to two decimals
        // with banker's rounding. For example, 1.20 plus 0.50 gives 1.70, and a sum of 0.125
        // rounds to 0.12.
        result.setCost(cost.add(new BigDecimal(itemCost)).setScale(2, RoundingMode.HALF_EVEN).doubleValue());
        result.setDurationMs(null);
        return result;
    }

    @Override
    protected void submitSeekSelection() {
        selectedKey = seekBar.getProgress() / seekStep;
        submitCost(faresData.getSimpleViewFares().get(selectedKey).getCost());
        selectionMode = 1;
        adapter.setSelectedCost(-1D);
    }

    @Override
    protected void selectInitialFare() {
        // select the first fare whose cost is not negative
        for (int i = 0; i < faresData.getSimpleViewFares().size(); i++) {
            // The first fare with a cost of zero or more is taken. If none qualifies, selectedKey
            // keeps its earlier value and currentSelection stays as it was.
            if (faresData.getSimpleViewFares().get(i).getCost() >= 0) {
                currentSelection = i;
                selectedKey = i;
                break;
            }
        }

        // The fare index is turned back into a seek position by multiplying by seekStep, the
        // reverse of the division in submitSeekSelection.
        seekBar.setProgress(selectedKey * seekStep);
    }

    @Override
    protected void onDurationChanged() {
        // shown duration includes the time already charged
        EOSStrippedParkingStay fareItem = faresData.getSimpleViewFares().get(progressToIndex(seekBar.getProgress()));
        timeTextView.setText(DateTimeUtils.getInstance().formatDuration(fareItem.getChargedDurationInSeconds() + costTimePair.getCharged_duration_ms() / 1000, true));

        DecimalFormat moneyFormat = CountryHelper.getCurrencyFormat(fareItem.getCurrency());
        submitTextView.setText(getString(R.string.parking_duration_btn_extend_lbl) + " " + moneyFormat.format(fareItem.getCost()));
    }

    @Override
    protected void updateSeekBarRange() {
        faresCount = faresData.getSimpleViewFares().size();
        // With a single fare the bar is disabled and its max is 1, so the max is never zero.
        seekBar.setEnabled(faresCount > 1);
        seekBar.setMax(faresCount > 1 ? faresData.getSimpleViewFares().size() - 1 : 1);
        if (faresCount == 1) {
            seekStep = seekBar.getMax();
        } else {
            // With several fares the max is faresCount - 1, so the step works out as 1. For
            // example, 5 fares give a max of 4 and a step of 1, so progress 3 is fare 3.
            seekStep = seekBar.getMax() / (faresCount - 1);
        }
    }

    @Override
    protected void onSeekProgressChanged(int value) {
        // Progress below pendingSelection is not allowed. The bar is pushed back to
        // pendingSelection and apply is disabled until the user moves to a valid point.
        if (value < pendingSelection) {
            seekBar.setProgress(pendingSelection);
            setApplyEnabled(false, "");
        } else {
            setProgressForIndex(value);
            refreshIfFares();
            positionDurationLabel();
            setApplyEnabled(true, "");
        }
    }

    @Override
    protected void hideProgress() {
        // Apply is enabled only when the selected fare costs strictly more than zero. A zero-cost
        // fare can still be picked as the initial one but cannot be applied.
        setApplyEnabled(faresData.getSimpleViewFares().get(selectedKey).getCost() > 0, "");
    }
    // endregion

    // region *** UI Functions ***

    @Override
    protected String getFareTitle() {
        return "+ ";
    }

    // endregion
}
