/*
 * Lets the user choose how long a new parking stay lasts. It fills in the hooks of the base
 * duration activity. When the activity starts with its intent extras, it loads the position info
 * for the municipal position token. It then loads the fares for that vehicle, start time and
 * position, and hands them to the base class through onFaresLoaded. After that, seek bar moves
 * come back through onSeekProgressChanged and onDurationChanged, which read the chosen entry of
 * the simple-view fares to show its duration and cost. If either request fails, an error dialog is
 * shown and pressing OK closes the activity.
 */
package pt.brarotor.eos.activities.parking;

import android.content.DialogInterface;

import java.text.DecimalFormat;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities.parking._base.BaseParkingDurationActivity;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSFaresData;
import pt.brarotor.eos.data.models.EOSStrippedParkingStay;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBasePositionInfoDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSFaresDataListener;
import pt.brarotor.eos.utils.CountryHelper;
import pt.brarotor.eos.utils.DateTimeUtils;

public class ParkingDuration extends BaseParkingDurationActivity {

    @Override
    protected void onSeekProgressChanged(int value) {
        // The three calls run in this order on every move: store the progress for the index,
        // refresh from the fares, then position the duration label for that progress.
        setProgressForIndex(value);
        refreshIfFares();
        positionDurationLabel();
    }

    @Override
    protected void submitSeekSelection() {
        // Turns the seek position into a fare index by integer division. For example, progress 6
        // with a seekStep of 2 gives selectedKey 3, which must be a valid index into the
        // simple-view fares.
        selectedKey = seekBar.getProgress() / seekStep;
        submitCost(faresData.getSimpleViewFares().get(selectedKey).getCost());
        // Sets selectionMode to 1 and the adapter's selected cost to -1, after the seek bar fare
        // has been submitted.
        selectionMode = 1;
        adapter.setSelectedCost(-1D);
    }

    @Override
    protected void selectInitialFare() {
        //try to get user selection
        setProgressIfAllowed(selectedKey, true);
    }

    @Override
    protected void onDurationChanged() {
        // Reads the fare under the current seek position, so the shown duration and the button
        // cost always come from the same entry.
        EOSStrippedParkingStay fareItem = faresData.getSimpleViewFares().get(progressToIndex(seekBar.getProgress()));
        timeTextView.setText(DateTimeUtils.getInstance().formatDuration(fareItem.getChargedDurationInSeconds(), true));

        DecimalFormat moneyFormat = CountryHelper.getCurrencyFormat(fareItem.getCurrency());
        // The button text is the start label, a space, and the cost formatted in the fare's own
        // currency, so each fare can carry a different currency format.
        submitTextView.setText(getString(R.string.parking_duration_btn_start_lbl) + " " + moneyFormat.format(fareItem.getCost()));
    }

    @Override
    protected void onIntentExtras(int index, String municipalPositionToken, EOSVehicle vehicle) {
        // The loading dialog is dismissed in the fares callback, or when the position info fails.
        showLoadingDialog();

        // Server time, not device time, is taken once before the requests and passed to getFares,
        // so the fares are worked out from that moment.
        startDate = DateTimeUtils.getInstance().getCurrentServerTime();
        EOSContentManager.getInstance().getBasePositionInfoDataByToken(municipalPositionToken, new EOSBasePositionInfoDataListener() {
            @Override
            public void onResult(EOSBasePositionInfoData basePositionInfoData, EOSError eosError) {
                // Hands straight off to onPositionInfoLoaded; the fares request only starts once
                // the position info has arrived.
                onPositionInfoLoaded(basePositionInfoData, eosError);
            }

            public void onPositionInfoLoaded(EOSBasePositionInfoData basePositionInfoData, EOSError eosError) {
                if (eosError == null) {
                    EOSContentManager.getInstance().getFares(vehicle, startDate, basePositionInfoData, new EOSFaresDataListener() {
                        @Override
                        public void onResult(EOSFaresData eosFaresData, EOSError eosError) {
                            onFaresResult(eosFaresData, eosError);
                        }

                        public void onFaresResult(EOSFaresData eosFaresData, EOSError eosError) {
                            // Dismissed before the branch, so the dialog closes whether the fares
                            // arrive or fail.
                            dismissLoadingDialog();
                            if (eosError == null) {
                                // ParkingDuration.this is needed to reach the activity's
                                // onFaresLoaded from inside the nested listener. The index from
                                // the intent goes with the fares.
                                ParkingDuration.this.onFaresLoaded(index, eosFaresData);
                            } else {
                                showErrorMessage(eosError.getMessage(), getString(R.string.generic_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // No fares request is made on this path, so the dialog has to be dismissed
                    // here or it would stay open.
                    dismissLoadingDialog();
                    showErrorMessage(eosError.getMessage(), getString(R.string.generic_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onBeforeSeekSetup() {
        // Both labels read the first and the last simple-view fare, so there must be at least one
        // fare and faresCount must match the list size.
        maxTimeTextView.setText(
                DateTimeUtils.getInstance().formatDuration(
                        faresData.getSimpleViewFares().get(faresCount - 1).getChargedDurationInSeconds(),
                        true
                )
        );

        minTimeTextView.setText(
                DateTimeUtils.getInstance().formatDuration(
                        faresData.getSimpleViewFares().get(0).getChargedDurationInSeconds(),
                        true
                )
        );
    }

    // region *** Util Functions ***
    @Override
    protected void hideProgress() {
        // Apply is always enabled here, whatever fare is selected.
        setApplyEnabled(true, "");
    }

    // endregion
}
