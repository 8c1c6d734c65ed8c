/*
 * Shows one active parking session that arrives under "parking_session" and refreshes its
 * remaining time every second while the screen is resumed. Start and end times are shifted by the
 * server date difference stored in preferences. A weekday label appears when the start is not
 * today or the end falls after the next hour-0 boundary. The buttons route to the parked location
 * when coordinates exist, stop the session after a confirmation, or extend it. Extending may first
 * fetch fares, then checks the extension fares and opens ParkingSetupActivity for a result. When
 * that returns OK, the sessions are fetched again and the one with the same token replaces the
 * shown session, keeping the display fields the server copy lacks. RESULT_OK is then set for the
 * caller.
 */
package pt.brarotor.eos.activities.parking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.activities.parking.session.ParkingSessionInfo;
import pt.brarotor.eos.activities.parking.session.ParkingTimeUtils;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSFaresData;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBasePositionInfoDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSFaresDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionsListener;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.utils.DateTimeUtils;

public class ParkingDetailActivity extends BaseActivity {

    /**
     * The request code for the extension screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_EXTEND_PARKING = 1;

    /**
     * This field is replaced in onActivityResult after an extension. The button listeners and the
     * timer task read it when they run, so they always see the latest copy.
     */
    private ParkingSessionInfo parkingSession;
    private TextView timerView;

    /**
     * Both are created by startRefreshTimer in onResume and cancelled and nulled in onPause. A
     * cancelled Timer or TimerTask cannot be scheduled again, so each resume builds new ones.
     */
    private TimerTask refreshTask;
    private Timer timer;


    @Override
    protected int getLayoutId() {
        return R.layout.menu_parking_detail;
    }

    @Override
    protected View createActionBar() {
        final View actionBar = View.inflate(this, R.layout.actionbar_generic_with_title, null);
        addDefaultBackButton(actionBar);

        TextView title = (TextView) actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        title.setText(getString(R.string.parking_detail_actionbar_lbl));
        return actionBar;
    }

    @Override
    protected void onCreate(final Bundle inState) {
        super.onCreate(inState);
        // This enter animation is paired with the exit animation in onBackPressed.
        overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);

        // Without the extra, no buttons are wired and no details are shown, though onResume still
        // starts the timer task.
        if (getIntent() != null) {
            parkingSession = (ParkingSessionInfo) getIntent().getSerializableExtra("parking_session");
            if (parkingSession != null) {
                // The timer task assumes timerView has been assigned here.
                timerView = (TextView) findViewById(R.id.menu_parking_detail_timer_TextViewPlus);

                // Without coordinates the "take me" row is hidden instead of wired.
                if (parkingSession.session.coordinates != null) {
                    findViewById(R.id.menu_parking_detail_take_me_LinearLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(ParkingDetailActivity.this, ParkingLocationActivity.class);
                            // The raw EOSParkingSession is passed, not the ParkingSessionInfo
                            // wrapper.
                            intent.putExtra("active_parking_session", parkingSession.session);
                            startActivity(intent);
                        }
                    });
                } else {
                    findViewById(R.id.menu_parking_detail_take_me_LinearLayout).setVisibility(View.GONE);
                }

                findViewById(R.id.menu_parking_detail_btn_finish_LinearLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmStopParking(parkingSession);
                    }
                });

                findViewById(R.id.menu_parking_detail_btn_extend_LinearLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleSessionAction(parkingSession.session);
                    }
                });

                showSessionDetails();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes and cancelled results are ignored.
        if (requestCode == REQUEST_CODE_EXTEND_PARKING && resultCode == RESULT_OK) {
            EOSContentManager.getInstance().getParkingSessions(new EOSParkingSessionsListener() {
                @Override
                public void onResult(final List<EOSParkingSession> result, final EOSError error) {
                    handleSessions(result, error);
                }

                public void handleSessions(final List<EOSParkingSession> sessions, final EOSError error) {
                    dismissLoadingDialog();
                    if (error == null) {
                        // A null list is treated as empty. No token then matches, and the current
                        // session stays on screen.
                        for(EOSParkingSession session : sessions != null ? sessions : Collections.<EOSParkingSession>emptyList()) {
                            // A match is found by token. The new wrapper takes the municipality,
                            // title and position token from the old one. Its cost is formatted
                            // from the old session's position info data and the refreshed
                            // session's cost.
                            if (session.getToken().equals(parkingSession.token)) {
                                ParkingSessionInfo newSession = new ParkingSessionInfo(session);
                                newSession.municipalityName = parkingSession.municipalityName;
                                newSession.title = parkingSession.title;
                                newSession.positionToken = parkingSession.positionToken;
                                newSession.formatCost(parkingSession.session.getPositionInfoData(), session.getCostTimePair().getCost());
                                parkingSession = newSession;
                                break;
                            }
                        }
                        // This runs whether or not a match was found, and redraws from whatever
                        // parkingSession now holds.
                        showSessionDetails();
                        // The caller gets RESULT_OK whenever this screen finishes after a
                        // successful refresh.
                        setResult(RESULT_OK);
                    } else {
                        showErrorDialog(error.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_from_minus_100, R.anim.slide_right_from_0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling and nulling both objects lets the next onResume create a fresh pair.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This is paired with the cleanup in onPause, so the countdown runs only while the screen
        // is in the foreground.
        startRefreshTimer();
    }


    // PRIVATE METHODS
    //-------------------------------------------------------------------------

    private void showSessionDetails() {
        boolean startDateChanged = false;

        final Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(parkingSession.startDate.getTime());

        // Compares the day of the year and the year, so a start on 5 March seen on 5 April shows
        // the weekday label.
        startDateChanged = calendar.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)
                || calendar.get(Calendar.YEAR) != now.get(Calendar.YEAR);

        // The end date is compared with DateTimeUtils.nextOccurrenceOfHour(now, 0). Both date
        // checks use the unshifted dates, while the displayed times subtract the server
        // difference.
        final boolean finishDateChanged = parkingSession.endDate.after(DateTimeUtils.nextOccurrenceOfHour(new Date(), 0));
        // The stored server difference is subtracted before formatting. For example, a difference
        // of 60000 ms shows a 10:05:00 start as 10:04.
        final String startTime = DateTimeUtils.getInstance().formatTime(new Date(parkingSession.startDate.getTime() - PreferencesStore.getInstance().getServerDateDiff()));
        final String finishTime = DateTimeUtils.getInstance().formatTime(new Date(parkingSession.endDate.getTime() - PreferencesStore.getInstance().getServerDateDiff()));

        // These branches only turn the weekday labels on. A later call for a same-day session
        // leaves a label that was shown earlier as it was.
        if (startDateChanged) {
            findViewById(R.id.menu_parking_detail_start_day_TextViewPlus).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.menu_parking_detail_start_day_TextViewPlus)).setText(
                    DateTimeUtils.getInstance().formatWeekday(new Date(parkingSession.startDate.getTime() - PreferencesStore.getInstance().getServerDateDiff())));
        }

        if (finishDateChanged) {
            findViewById(R.id.menu_parking_detail_finish_day_TextViewPlus).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.menu_parking_detail_finish_day_TextViewPlus)).setText(
                    DateTimeUtils.getInstance().formatWeekday(new Date(parkingSession.endDate.getTime() - PreferencesStore.getInstance().getServerDateDiff())));
        }

        ((TextView) findViewById(R.id.menu_parking_detail_start_TextViewPlus)).setText(startTime);

        ((TextView) findViewById(R.id.menu_parking_detail_finish_TextViewPlus)).setText(finishTime);

        ((TextView) findViewById(R.id.menu_parking_detail_payed_TextViewPlus)).setText(parkingSession.formattedCost);

        // With no vehicle record, the plate from the session is shown and the comment line is
        // hidden.
        if (parkingSession.vehicle != null) {
            ((TextView) findViewById(R.id.menu_parking_detail_vehicle_number_TextViewPlus)).setText(parkingSession.vehicle.getNumber());
            final TextView commentTextView = (TextView) findViewById(R.id.menu_parking_detail_vehicle_comment_TextViewPlus);
            // An empty comment hides the comment line. Otherwise the line is shown with the
            // comment text.
            commentTextView.setVisibility(parkingSession.vehicle.comment.isEmpty() ? View.GONE : View.VISIBLE);
            commentTextView.setText(parkingSession.vehicle.getComment());
        } else {
            ((TextView) findViewById(R.id.menu_parking_detail_vehicle_number_TextViewPlus)).setText(parkingSession.session.plate.getPlate());
            ((TextView) findViewById(R.id.menu_parking_detail_vehicle_comment_TextViewPlus)).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.menu_parking_detail_location_zone_TextViewPlus)).setText(parkingSession.title);
        ((TextView) findViewById(R.id.menu_parking_detail_location_city_TextViewPlus)).setText(parkingSession.municipalityName);
    }

    private void startRefreshTimer() {
        // The existing task and timer are reused if present, so repeated calls do not schedule
        // duplicate ticks.
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's background thread, so the view updates are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (parkingSession == null) {
                                // The task cancels itself, as onPause may have cleared the field.
                                cancel();
                                return;
                            }
                            // The text turns red when ParkingTimeUtils judges the remaining time
                            // to be expiring soon, and green otherwise.
                            final long remainingTime = ParkingTimeUtils.remainingTime(parkingSession.session);
                            timerView.setTextColor(ParkingTimeUtils.isExpiringSoon(remainingTime) ? getResources().getColor(R.color.default_red) : getResources().getColor(R.color.default_green));
                            timerView.setText(ParkingTimeUtils.formatDuration(remainingTime));
                        }
                    });
                }
            };
        }

        if (timer == null) {
            timer = new Timer();
            // A delay of 0 gives the first tick at once, and later ticks follow every 1000 ms.
            // Fixed-rate scheduling runs late ticks in quick succession to catch up.
            timer.scheduleAtFixedRate(refreshTask, 0, 1000);
        }
    }

    /**
     * With no fares cached in preferences, the position info and fares are fetched before the
     * extension check; otherwise the check runs at once. The loading dialog shown here is
     * dismissed in extendSession's callback, or when either fetch fails.
     */
    private void handleSessionAction(final EOSParkingSession session) {
        showLoadingDialog();

        if (PreferencesStore.getInstance().getFares() == null) {
            fetchFaresForSession(session);
        } else {
            extendSession(session);
        }
    }

    private void extendSession(final EOSParkingSession session) {
        EOSContentManager.getInstance().getFaresForExtendedParkingSession(session, new EOSFaresDataListener() {
            @Override
            public void onResult(final EOSFaresData result, final EOSError error) {
                handleExtensionFares(result, error);
            }

            public void handleExtensionFares(final EOSFaresData faresData, final EOSError error) {
                dismissLoadingDialog();
                if (error == null) {
                    // A null or empty fare list means the session cannot be extended, so the error
                    // message is shown instead of opening the setup screen.
                    if (faresData.getFares() == null || faresData.getFares().isEmpty()) {
                        showErrorDialog(getString(R.string.parking_extension_invalid));
                    } else {
                        Intent intent = new Intent(ParkingDetailActivity.this, ParkingSetupActivity.class);
                        intent.putExtra("extend_parking", true);
                        intent.putExtra("current_parking", parkingSession);
                        // The screen is started for a result, so a successful extension triggers
                        // the session refresh in onActivityResult.
                        startActivityForResult(intent, REQUEST_CODE_EXTEND_PARKING);
                    }
                } else {
                    showErrorDialog(error.getMessage());
                }
            }
        });
    }

    private void fetchFaresForSession(final EOSParkingSession session) {
        // The two fetches are chained: position info by the session's position token, then fares
        // for the session and that info, then extendSession. extendSession's callback dismisses
        // the loading dialog on the success path.
        EOSContentManager.getInstance().getBasePositionInfoDataByToken(session.getPositionToken(), new EOSBasePositionInfoDataListener() {
            @Override
            public void onResult(final EOSBasePositionInfoData result, final EOSError error) {
                handleBasePositionInfo(result, error);
            }

            public void handleBasePositionInfo(final EOSBasePositionInfoData basePositionInfoData, final EOSError infoError) {
                if (infoError == null) {
                    EOSContentManager.getInstance().getFares(session, basePositionInfoData, new EOSFaresDataListener() {
                        @Override
                        public void onResult(final EOSFaresData result, final EOSError error) {
                            handleFaresBeforeExtend(result, error);
                        }

                        public void handleFaresBeforeExtend(final EOSFaresData faresData, final EOSError errors) {
                            if (errors == null) {
                                extendSession(session);
                            } else {
                                // The dialog is dismissed here because extendSession will not run.
                                // Pressing OK on the error closes this screen.
                                dismissLoadingDialog();
                                showErrorMessage(errors.getMessage(), getString(R.string.generic_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // The position info lookup failed, so the fares request is skipped. Pressing
                    // OK closes this screen.
                    dismissLoadingDialog();
                    showErrorMessage(infoError.getMessage(), getString(R.string.generic_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                }
            }
        });
    }

    public void confirmStopParking(final ParkingSessionInfo parkingData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ParkingDetailActivity.this);
        builder.setMessage(R.string.parking_extension_stop)
                .setTitle(R.string.dialog_stop);

        // A null listener makes Cancel simply close the dialog.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.dialog_finish, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                stopParking(parkingData);
            }
        });

        builder.create().show();
    }

    private void stopParking(final ParkingSessionInfo parkingData) {

        showLoadingDialog();

        // The session is deleted by the wrapper's token, not by the raw session object.
        EOSContentManager.getInstance().deleteParkingSession(parkingData.token, new EOSBooleanListener() {
            @Override
            public void onResult(final Boolean result, final EOSError error) {
                handleDeleteResult(result, error);
            }

            public void handleDeleteResult(final Boolean deleted, final EOSError error) {
                dismissLoadingDialog();

                if (error == null) {
                    // The result is set before onBackPressed finishes the activity, so the caller
                    // receives RESULT_OK along with the exit animation.
                    setResult(RESULT_OK);
                    onBackPressed();
                } else {
                    showErrorDialog(error.getMessage());
                }
            }
        });
    }
}
