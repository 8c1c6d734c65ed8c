/*
 * Shows the account's payment card and lets the user add, open or delete it. loadCards fetches the
 * card through the content manager. The first fetch, whether it succeeds or fails, builds the
 * list, adapter and views through initCards, and later fetches refill that same list. A long press
 * puts the adapter and action bar into selection mode, where taps toggle entries in selectedCards,
 * keyed by list position, and delete sends one request per selected entry. Add and edit run
 * PaymentMethodDetailActivity for a result, and an OK result reloads the card.
 */
package pt.brarotor.eos.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.PaymentMethodAdapter;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.activities.account.paymentmethod.PaymentMethodDetailActivity;
import pt.brarotor.eos.data.enums.EOSResponseType;
import pt.brarotor.eos.data.models.EOSCardInfoData;
import pt.brarotor.eos.storage.analytics.EntryPoint;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSPaymentsCardInfoListener;
import pt.brarotor.eos.utils.TextViewPlus;

public class PaymentMethodActivity extends BaseActivity {

	private List<EOSCardInfoData> cards;
	private ListView listView;
	private LinearLayout emptyLayout;
	private LinearLayout footerLayout;
	private View defaultActionBarView;
	private View deleteButton;
	private View selectionActionBarView;
	/**
	 * Selected list positions mapped to the card at each position. It is a LinkedHashMap, so
	 * delete requests go out in the order the cards were selected, and it is cleared whenever
	 * selection mode ends.
	 */
	private Map<Integer, Object> selectedCards;
	private TextViewPlus subtitleView;
	private PaymentMethodAdapter cardsAdapter;
	/**
	 * The position toggled last. It is -1 from initCards until the first toggle.
	 */
	private int selectedPosition;

	@Override
	protected int getLayoutId() {
		return R.layout.menu_account_payment_method;
	}

	@Override
	protected View createActionBar() {
		View view = View.inflate(this, R.layout.actionbar_generic_with_title_and_delete, null);
		// Kept so setSelectionMode can swap this default bar back in after selection mode ends.
		defaultActionBarView = view;
		deleteButton = view.findViewById(R.id.actionbar_for_vehicles_list_delete_ImageView);
		addDefaultBackButton(defaultActionBarView);
		TextView textView = (TextView) view.findViewById(R.id.actionbar_generic_title_TextViewPlus);
		textView.setText(getString(R.string.menu_account_payment_method));
		return view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_left_from_100, R.anim.stay);
		// Setup buttons and basic UI stuff
		setupSelectionActionBar();

		// Load cards
		boolean isOnCreate = getIntent() != null;
		loadCards(isOnCreate);
	}

	/**
	 * Builds a list of at most one card and resets the selection state before creating the adapter
	 * over that list. bindViews must run before updateVisibility and setupListView, because both
	 * read the view fields it sets.
	 */
	private void initCards(EOSCardInfoData cardInfo) {
		cards = new ArrayList<>();

		if (cardInfo != null)
			cards.add(cardInfo);

		selectedCards = new LinkedHashMap<Integer, Object>();
		selectedPosition = -1;
		cardsAdapter = new PaymentMethodAdapter(getApplicationContext(), cards);

		// Init views
		bindViews();
		updateVisibility();
		setupListView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setSelectionMode(false);
		// Codes 1 (add from the footer) and 2 (edit from a row) are the only ones this screen
		// starts. A cancelled result or any other code only leaves selection mode.
		if (resultCode == RESULT_OK && (requestCode == 1 || requestCode == 2)) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				// valueOf needs the extra to hold an exact constant name. A missing or unknown
				// name throws.
				EOSResponseType response = EOSResponseType.valueOf(extras.getString("RESPONSE_TYPE_ID"));

				switch (response) {
					case ERROR:
						showErrorDialog(getString(R.string.error_general));
						break;

					case OK:
						MixpanelTracker.getInstance().trackCreditCardCreated(EntryPoint.Settings);
						loadCards(false);
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press only leaves selection mode. A press outside selection mode finishes
		// the screen with the slide-out animation.
		if (cardsAdapter.isSelectionMode()) {
			setSelectionMode(false);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
		}

	}

	private void bindViews() {
		emptyLayout = (LinearLayout) findViewById(R.id.menu_account_payment_method_empty_LinearLayout);
		footerLayout = (LinearLayout) findViewById(R.id.menu_account_payment_method_empty_footer_LinearLayout);
		footerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PaymentMethodActivity.this, PaymentMethodDetailActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		TextView textView = (TextView) footerLayout.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus);
		textView.setText(getString(R.string.menu_account_payment_method_add_credit_card));

		subtitleView = (TextViewPlus) findViewById(R.id.menu_account_payment_method_subtitle_TextView);
		listView = (ListView) findViewById(R.id.menu_account_payment_method_ListView);
	}

	private void setupListView() {
		// Init ListView and Adapter
		listView.setAdapter(cardsAdapter);

		// Attach Listeners
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows whose adapter id is negative are ignored and return false, so the long
				// press is not consumed.
				if (id > -1L) {
					// Enable cab mode, if not
					if (!cardsAdapter.isSelectionMode()) {
						setSelectionMode(true);
					}

					// Toggle current item
					toggleSelection(position);
					return true;
				}
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (id > -1L) {
					// If in selection mode, cab will consume click events
					if (cardsAdapter.isSelectionMode()) {
						toggleSelection(position);
					} else {
						Intent intent = new Intent(PaymentMethodActivity.this, PaymentMethodDetailActivity.class);
						// Opens the detail screen in edit mode under request code 2. The tapped
						// position is not passed along.
						intent.putExtra("edit_payment", true);
						startActivityForResult(intent, 2);
					}
				}
			}
		});

	}

	private void setupSelectionActionBar() {
		selectionActionBarView = View.inflate(this, R.layout.actionbar_for_payment_methods_list, null);
		selectionActionBarView.findViewById(R.id.actionbar_for_payment_methods_list_cancel_ImageView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelectionMode(false);
			}
		});
		// This field now points to the selection bar's delete icon, which toggleSelection enables
		// and dims.
		deleteButton = selectionActionBarView.findViewById(R.id.actionbar_for_payment_methods_list_delete_ImageView);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteSelectedCards();
			}
		});
	}

	private void setSelectionMode(boolean enabled) {
		cardsAdapter.setSelectionMode(enabled);
		setActionBarView(enabled ? selectionActionBarView : defaultActionBarView);
		if (!enabled) {
			// Leaving selection mode drops every selected entry, so the next long press starts
			// from an empty set.
			selectedCards.clear();
		}

	}

	private void toggleSelection(int position) {
		selectedPosition = position;

		// For example, a long press on row 0 stores 0 → cards.get(0), which enables delete at
		// alpha 1.0. Tapping row 0 again removes the entry, so size 0 disables delete at alpha 0.3
		// and calls onBackPressed, which exits selection mode.
		if (selectedCards.containsKey(selectedPosition)) {
			selectedCards.remove(selectedPosition);
		} else {
			selectedCards.put(selectedPosition, cards.get(selectedPosition));
		}

		cardsAdapter.toggleSelection(selectedPosition);
		deleteButton.setEnabled(selectedCards.size() > 0);
		deleteButton.setAlpha(deleteButton.isEnabled() ? 1.0f : 0.3f);

		if (selectedCards.size() < 1) {
			onBackPressed();
		}
	}

	private void updateVisibility() {
		// An empty list shows only emptyLayout. Otherwise the subtitle and the list are shown and
		// emptyLayout is gone.
		boolean isEmpty = cards.isEmpty();

		emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		subtitleView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}

	private void loadCards(final boolean isOnCreate) {

		showLoadingDialog();

		// Each branch of the callback dismisses the loading dialog shown just above.
		EOSContentManager.getInstance().getPaymentsCardInfo(new EOSPaymentsCardInfoListener() {
			@Override
			public void onResult(EOSCardInfoData response, EOSError error) {
				if (error != null) {
					showErrorDialog(error.getMessage());
					// A failed first load still builds the (empty) list and views, which back and
					// the add button need.
					if (isOnCreate)
						initCards(null);
					dismissLoadingDialog();
				} else {
					if (isOnCreate) {
						initCards(response);
					} else {
						// The list is refilled in place with the single returned card, if any, so
						// the adapter's reference stays valid.
						cards.clear();
						if (response != null)
							cards.add(response);
					}

					// Both the first load and a reload hand the list to the adapter, reset
					// selection and recompute which layout is visible.
					cardsAdapter.replaceCards(cards);
					setSelectionMode(false);
					updateVisibility();
					dismissLoadingDialog();
				}
			}
		});
	}

	private void deleteSelectedCards() {
		showLoadingDialog();
		// Sends one delete request per selected card, and each callback captures its own entry. On
		// error the card is added back to the list. On success it is removed from cards and from
		// selectedCards.
		for (final Map.Entry<Integer, Object> entry : selectedCards.entrySet()) {

			EOSContentManager.getInstance().deletePaymentCard((EOSCardInfoData) entry.getValue(), new EOSBooleanListener() {

				@Override
				public void onResult(Boolean result, EOSError error) {
					if (error != null) {
						// The card the server kept goes back on the list.
						cards.add((EOSCardInfoData) entry.getValue());
						cardsAdapter.replaceCards(cards);
						updateVisibility();
						showErrorDialog(error.getMessage());
					} else {
						MixpanelTracker.getInstance().trackCreditCardDeleted();
						cards.remove(entry.getValue());
						selectedCards.remove(entry.getKey());
					}
				}
			});

		}
		// Runs right after the requests are sent, without waiting for their callbacks. It empties
		// the list, leaves selection mode and dismisses the loading dialog.
		cards.clear();
		cardsAdapter.replaceCards(cards);
		setSelectionMode(false);
		updateVisibility();
		dismissLoadingDialog();
	}

}
