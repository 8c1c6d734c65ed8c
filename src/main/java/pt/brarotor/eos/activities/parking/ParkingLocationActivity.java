/*
 * Shows where a parking session is on a map fragment added when the activity is created. The
 * session comes from the active_parking_session intent extra if there is one. Otherwise it is the
 * first entry of the session history loaded from the server. Either way the session is stored in
 * sessionsByPlate under its plate. showSessionOnMap then marks the first stored session that has
 * coordinates and centers the map on it.
 */
package pt.brarotor.eos.activities.parking;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.map.ParkingMapFragment;
import pt.brarotor.eos.data.models.EOSCoordinate;
import pt.brarotor.eos.data.models.EOSHistoryParkingSession;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionHistoryListener;

public class ParkingLocationActivity extends BaseActivity {

	private List<EOSHistoryParkingSession> sessionHistory;
	/**
	 * Maps a plate to its session. In this activity it holds at most one entry, so the loop in
	 * showSessionOnMap finds that one session.
	 */
	private Map<String, EOSParkingSession> sessionsByPlate;

	private ParkingMapFragment mapFragment;

	@Override
	protected int getLayoutId() {
		return R.layout.menu_parking_location;
	}

	@Override
	protected View createActionBar() {
		View actionbar = View.inflate(this, R.layout.actionbar_generic_with_title_alt, null);

		addBackButton(actionbar, getResources().getColor(R.color.default_orange));

		TextView actionbarTitle = (TextView) actionbar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
		actionbarTitle.setText(getString(R.string.parking_location_lbl));

		return actionbar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);

		mapFragment = new ParkingMapFragment();
		sessionsByPlate = new HashMap<String, EOSParkingSession>();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, mapFragment);
		transaction.commit();

		// Checking the extras first avoids a network call when the caller already passes the
		// active session.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("active_parking_session")) {
			EOSParkingSession activeParkingSession = (EOSParkingSession) getIntent().getSerializableExtra("active_parking_session");
			sessionsByPlate.put(activeParkingSession.getPlateRegistration().getPlate(), activeParkingSession);
			showSessionOnMap();
		} else {
			loadSessionHistory();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_from_minus_100, R.anim.slide_right_from_0);
	}

	// region *** UI Functions ***
	private void showSessionOnMap() {
		// An empty map shows the not-found dialog. A session without coordinates shows neither a
		// marker nor a dialog.
		if (!sessionsByPlate.isEmpty() && !sessionsByPlate.values().isEmpty()) {
			for (String plateRegistration : sessionsByPlate.keySet()) {
				EOSParkingSession session = sessionsByPlate.get(plateRegistration);
				if (session != null) {
					EOSCoordinate coordinates = session.getCoordinates();
					if (coordinates != null) {
						mapFragment.addCoordinate(coordinates, plateRegistration);
						mapFragment.centerMap();
						// Returns after the first session placed, so only one marker is added and
						// centered.
						return;
					}
				}
			}
		} else
			showSessionNotFound();
	}

	private void showSessionNotFound() {
		showErrorDialog(getString(R.string.parking_location_parking_session_not_found));
	}

	private void loadSessionHistory() {
		showLoadingDialog();
		EOSContentManager.getInstance().getParkingSessionHistory(new EOSParkingSessionHistoryListener() {
			@Override
			public void onResult(List<EOSHistoryParkingSession> list, EOSError eosError) {
				onHistoryLoaded(list, eosError);
			}

			public void onHistoryLoaded(List<EOSHistoryParkingSession> eosHistoryParkingSessions, EOSError eosError) {
				// Dismissed before the branch, so the dialog closes on success and on error.
				dismissLoadingDialog();

				if (eosError != null) {
					// On error showSessionOnMap is not called, so only the error message appears,
					// not the not-found dialog.
					showErrorDialog(eosError.getMessage());
				} else {
					sessionHistory = eosHistoryParkingSessions;
					selectLatestSession();
				}
			}
		});
	}

	private void selectLatestSession() {
		if (sessionHistory != null && !sessionHistory.isEmpty()) {
			// Takes the history entry at index 0. A history entry can be stored as a session
			// because EOSHistoryParkingSession is used where EOSParkingSession is expected.
			EOSParkingSession session = sessionHistory.get(0);
			sessionsByPlate.put(session.getPlateRegistration().getPlate(), session);
		}
		// Runs even with an empty or null history, so that case ends in the not-found dialog.
		showSessionOnMap();
	}

	// endregion
}
