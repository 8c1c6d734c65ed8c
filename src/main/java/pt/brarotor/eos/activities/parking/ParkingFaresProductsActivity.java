/*
 * Shows a list of parking positions for a municipal context, taken from the intent, so the user
 * can pick one. The activity builds the adapter over a single positions list, loads the positions
 * for the context's token, and keeps only those that have children or allow parking. It sorts them
 * before showing them. Tapping a row either returns that position or swaps the list for its
 * children. The same list object is cleared and refilled each time, which keeps the adapter in
 * step with it.
 */
package pt.brarotor.eos.activities.parking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.ParkingFareAdapter;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSListBasePositionInfoDataListener;

/**
 * Lists the positions of a municipal context. Picking one without children returns it to the
 * caller as "returning_position_info" with RESULT_OK; picking one with children lists them instead.
 */
public class ParkingFaresProductsActivity extends BaseActivity {

	/**
	 * Created in initFromIntent together with the list and click handler. Its selected position
	 * drives which item a tap resolves to.
	 */
	private ParkingFareAdapter adapter;
	/**
	 * Built lazily in returnSelected and reused if it already exists.
	 */
	private Intent returnIntent;

	private EOSMunicipalContextData municipalContext;
	/**
	 * Optional. It is passed to the adapter when the adapter is built.
	 */
	private EOSBasePositionInfoData startChildrenPositionInfo;
	/**
	 * Shared with the adapter, so it must be changed in place and never reassigned.
	 */
	private List<EOSBasePositionInfoData> positions;

	@Override
	protected int getLayoutId() {
		return R.layout.menu_parking_fares_products;
	}

	@Override
	protected View createActionBar() {
		View actionbar = View.inflate(this, R.layout.actionbar_generic_with_title_alt, null);

		addBackButton(actionbar, getResources().getColor(R.color.default_orange));

		TextView titleTextView = (TextView) actionbar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
		titleTextView.setText(getString(R.string.parking_fares_products_actionbar_lbl));

		return actionbar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Slide-in animation, to pair with the slide-out used when the activity is left.
		overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);

		initFromIntent();
		// Must run after initFromIntent, because it reads municipalContext and fills the list the
		// adapter was built on.
		loadPositions();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super.onBackPressed so the exit animation replaces the default one.
		overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
	}

	// region *** UI Functions ***
	private void initFromIntent() {
		Intent i = getIntent();
		if (i != null) {
			if (i.getSerializableExtra("municipal_context_chosen") != null)
				municipalContext = (EOSMunicipalContextData) i.getSerializableExtra("municipal_context_chosen");
			if (i.getSerializableExtra("position_info_chosen") != null)
				startChildrenPositionInfo = (EOSBasePositionInfoData) i.getSerializableExtra("position_info_chosen");
			// Created only if there is no list yet, so the adapter and updateList always share one
			// instance.
			if (positions == null) positions = new ArrayList<EOSBasePositionInfoData>();

			adapter = new ParkingFareAdapter(getApplicationContext(), positions, startChildrenPositionInfo);
			ListView ora = (ListView) findViewById(R.id.menu_parking_fares_products_ora_ListView);

			ora.setAdapter(adapter);
			ora.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Rows with a negative id are ignored. For the rest, the tapped row becomes
					// the adapter selection and is then read back from the adapter.
					if (id > -1) {
						adapter.setSelectedPosition(position);
						EOSBasePositionInfoData selectedPosition = adapter.getSelectedItem();
						if (!selectedPosition.hasChildren())
							returnSelected(selectedPosition);
						else onChildrenSelected(selectedPosition);
					}
				}
			});
		}
	}

	private void loadPositions() {
		// Dismissed on both branches of the callback.
		showLoadingDialog();

		// Needs municipalContext, which is set only when the intent carries the
		// municipal_context_chosen extra.
		EOSContentManager.getInstance().getBasePositionsByMunicipalContextDataToken(municipalContext.getToken(), new EOSListBasePositionInfoDataListener() {
			@Override
			public void onResult(List<EOSBasePositionInfoData> list, EOSError eosError) {
				onPositionsLoaded(list, eosError);
			}

			public void onPositionsLoaded(List<EOSBasePositionInfoData> basePositionsList, EOSError eosError) {
				if (eosError == null) {
					updateList(basePositionsList);
					dismissLoadingDialog();
				} else {
					dismissLoadingDialog();
					showErrorDialog(eosError.getMessage());
				}
			}
		});
	}

	private void updateList(List<EOSBasePositionInfoData> basePositionsList) {
		// Cleared and refilled in place rather than replaced, so the adapter's reference stays
		// valid.
		positions.clear();
		for (EOSBasePositionInfoData epi : basePositionsList) {
			// Positions with children stay even when parking is not allowed there, so the user can
			// go further down. Leaf positions must allow parking.
			if (epi.hasChildren() || epi.isParkingAllowed())
				positions.add(epi);
		}

		// Uses the natural ordering of the position type, so it must be Comparable.
		Collections.sort(this.positions);

		// Must come after the list has changed so the ListView redraws from the new contents.
		adapter.notifyDataSetChanged();
	}

	// endregion

	// region *** Util Functions ***
	private void returnSelected(EOSBasePositionInfoData selectedPosition) {
		// The null check guards only the extra, so RESULT_OK is sent even without a position.
		if (returnIntent == null) returnIntent = new Intent();

		if (selectedPosition != null)
			returnIntent.putExtra("returning_position_info", selectedPosition);

		setResult(RESULT_OK, returnIntent);
		finish();
		// Called after finish so the closing uses the same exit animation as back.
		overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
	}

	// endregion

	private void onChildrenSelected(EOSBasePositionInfoData selectedPosition) {
		// No loading dialog is shown for this request. On error the current list stays as it is.
		EOSContentManager.getInstance().getChildrenPositionsForToken(selectedPosition.getToken(), new EOSListBasePositionInfoDataListener() {
			@Override
			public void onResult(List<EOSBasePositionInfoData> children, EOSError eosError) {
				if (eosError == null) {
					// Clears the selection before the list is swapped, so an index from the parent
					// list does not point at a child row.
					adapter.setSelectedPosition(-1);
					updateList(children);
				} else {
					showErrorDialog(eosError.getMessage());
				}
			}
		});
	}

}
