/*
 * Shows the stored account's name and email in editable fields and saves changes to the server.
 * loadAccount fills the inputs from PreferencesStore and only then attaches BusTextWatcher
 * listeners. Their AfterTextChangedEvent posts reach hasChanges through the bus registered in
 * onCreate, which sets editing and reveals the save button. Saving validates only the email and
 * needs a connection, and a successful save writes the server's account back to PreferencesStore.
 * While editing is true, back opens a save/discard dialog, and choosing save sets finishWhenSaved
 * so that a successful save then leaves the screen.
 */
package pt.brarotor.eos.activities.account;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import libs.com.blissapplications.android.utils.NetworkUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.FooterMenuActivity;
import pt.brarotor.eos.flag.AfterTextChangedEvent;
import pt.brarotor.eos.data.models.EOSAccount;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSAccountListener;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.utils.BusProvider;
import pt.brarotor.eos.utils.BusTextWatcher;
import pt.brarotor.eos.utils.EditTextPlus;
import pt.brarotor.eos.utils.FormValidator;
import pt.brarotor.eos.utils.TextViewPlus;

public class PersonalDataActivity extends FooterMenuActivity {

	private TextViewPlus editButton;

	private EOSAccount account;

	private boolean editing;
	/**
	 * Set only by the dialog's save choice. Once it is true, every later successful save ends by
	 * leaving the screen.
	 */
	private boolean finishWhenSaved;

	private EditTextPlus nameInput;
	private EditTextPlus emailInput;

	private String name;
	private String email;

	@Override
	protected int getLayoutId() {
		return R.layout.menu_account_personal_data;
	}

	@Override
	protected View createActionBar() {
		View view = View.inflate(this, R.layout.actionbar_generic_with_title_and_edit, null);
		addDefaultBackButton(view);

		TextView textView = (TextView) view.findViewById(R.id.actionbar_generic_title_TextViewPlus);
		textView.setText(getString(R.string.menu_account_personal_data));

		setupActionBar(view);
		return view;
	}

	@Override
	protected int getSelectedMenuItem() {
		return 3;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here and unregistering in onDestroy limits hasChanges to events posted while
		// the activity exists.
		BusProvider.getBus().register(this);
		overridePendingTransition(R.anim.slide_left_from_100, R.anim.stay);

		// Init views
		bindInputs();

		// Load account
		loadAccount();
		// The inputs start focusable and the button reads save. It stays hidden until the first
		// text change.
		setEditMode(true);
	}

	@Override
	protected void onDestroy() {
		BusProvider.getBus().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (editing) {
			// Discard? Save?
			hideKeyboard(null);
			showSaveDiscardDialog();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
		}

	}

	@Override
	protected void onSaveDialogSave() {
		super.onSaveDialogSave();
		// Set before onSaveClicked so the callback of the save it starts can leave the screen. If
		// validation or the connection check fails, no request is sent and the flag stays set.
		finishWhenSaved = true;
		onSaveClicked();
	}

	@Override
	protected void onSaveDialogDiscard() {
		// Cleared first so that a later back press finishes the screen instead of reopening the
		// dialog.
		editing = false;
		super.onSaveDialogDiscard();
	}

	private void setupActionBar(View view) {
		// Setup edit/save button
		editButton = (TextViewPlus) view.findViewById(R.id.actionbar_generic_edit_TextViewPlus);
		editButton.setVisibility(View.GONE);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSaveClicked();
			}
		});
	}

	private void bindInputs() {
		// Setup inputs
		LinearLayout input_name = (LinearLayout) findViewById(R.id.menu_personal_data_input_name);
		nameInput = bindFormItem(input_name, getString(R.string.menu_account_personal_data_name));

		LinearLayout input_email = (LinearLayout) findViewById(R.id.menu_personal_data_input_email);
		emailInput = bindFormItem(input_email, getString(R.string.menu_account_personal_data_email));
	}

	private void loadAccount() {
		account = PreferencesStore.getInstance().getAccount();

		// Values are trimmed before they are shown, and the cursor is then placed at the end of
		// the name.
		name = account.getName().trim();
		nameInput.setText(name);

		email = account.getEmail().trim();
		emailInput.setText(email);

		nameInput.setSelection(name.length());

		// Attached after setText so filling the fields posts no change events and the save button
		// stays hidden.
		addValidationWatchers();
	}

	private void onSaveClicked() {
		// Get strings from input
		hideKeyboard(null);
		// The raw text is read here, untrimmed. Only the email is validated below, so an empty
		// name is sent as it is.
		name = nameInput.getText().toString();
		email = emailInput.getText().toString();

		// Validate
		if (!FormValidator.isValidEmail(email)) {
			String error = FormValidator.getEmailError(email);
			showErrorDialog(error);
		} else {
			// Save, if has connection
			if (NetworkUtils.isConnected(this)) {
				saveAccount();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void applyInputToAccount() {
		account.setName(name);
		account.setEmail(email);
	}

	private void saveAccount() {
		showLoadingDialog();
		// The input is copied into the cached account object before it is sent.
		applyInputToAccount();

		EOSContentManager.getInstance().updateAccount(account, new EOSAccountListener() {

			@Override
			public void onResult(EOSAccount response, EOSError error) {
				dismissLoadingDialog();
				if (error == null) {
					MixpanelTracker.getInstance().trackProfileUpdated();
					// The server's account replaces the local one and is persisted. Clearing
					// editing makes the onBackPressed below finish the screen instead of showing
					// the dialog.
					account = response;
					editing = false;
					editButton.setVisibility(View.GONE);
					PreferencesStore.getInstance().setAccount(account);

					if (finishWhenSaved) {
						onBackPressed();
					}
				} else {
					// On error the account keeps the applied input, and editing and the button are
					// left as they were.
					showErrorDialog(error.getMessage());
				}
			}
		});
	}

	private void addValidationWatchers() {
		// On text change, show edit button
		nameInput.addTextChangedListener(new BusTextWatcher());
		emailInput.addTextChangedListener(new BusTextWatcher());
	}

	private void setEditMode(boolean enabled) {
		// Disable/enable inputs
		editButton.setText(enabled ? R.string.generic_save : R.string.generic_edit);
		nameInput.setFocusableInTouchMode(enabled);
		nameInput.setFocusable(enabled);
		emailInput.setFocusableInTouchMode(enabled);
		emailInput.setFocusable(enabled);
	}

	@Subscribe
	public void hasChanges(AfterTextChangedEvent event) {
		if (event != null) {
			// Any change event shows the save button. editing takes the event's value.
			editing = event.getValue();
			editButton.setVisibility(View.VISIBLE);
		}
	}
}
