/*
 * Signs a user in from an email and password form, then loads the data the app needs before
 * opening the dashboard. The submit button runs attemptLogin, which validates the input and checks
 * connectivity. loadInitialData then logs in, loadUserData fetches municipal contexts and news
 * channels, and checkNotificationSettings either goes straight on or asks once about
 * notifications. The loading dialog opened at login stays up across this callback chain and is
 * closed on a failure or by goToDashboard.
 */
package pt.brarotor.eos.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import libs.com.blissapplications.android.utils.NetworkUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.flag.FinishRequestEvent;
import pt.brarotor.eos.data.enums.EOSChannelType;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSNewsChannel;
import pt.brarotor.eos.data.models.EOSNotificationsConfigList;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSListMunicipalContextDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSLoginListener;
import pt.brarotor.eos.rest.api.listeners.EOSNewsChannelsListener;
import pt.brarotor.eos.rest.api.listeners.EOSNotificationsMapListener;
import pt.brarotor.eos.utils.BusProvider;
import pt.brarotor.eos.utils.EditTextPlus;
import pt.brarotor.eos.utils.FormValidator;
import pt.brarotor.eos.utils.TextViewPlus;

public class LoginActivity extends BaseActivity {
	private EditTextPlus emailField, passwordField;
	private TextViewPlus errorText;
	/**
	 * Copied from the fields in attemptLogin and read later by loadInitialData, whose login call
	 * runs asynchronously.
	 */
	private String email, password;

	@Override protected int getLayoutId() {
		return R.layout.menu_login;
	}

	@Override protected View createActionBar() {
		View v = View.inflate(this, R.layout.actionbar_generic_with_title, null);
		addDefaultBackButton(v);
		TextView title = (TextView) v.findViewById(R.id.actionbar_generic_title_TextViewPlus);
		title.setText(getString(R.string.login_actionbar_lbl));

		return v;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);

		emailField = (EditTextPlus) findViewById(R.id.menu_login_email_ETP);
		passwordField = (EditTextPlus) findViewById(R.id.menu_login_pwd_ETP);

		LinearLayout btn = (LinearLayout) findViewById(R.id.global_menu_list_footer_submit_btn_LinearLayout);
		((TextViewPlus) btn.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus)).setText(getString(R.string.btn_login_lbl));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				attemptLogin();
			}
		});

		findViewById(R.id.menu_login_recover_btn_LinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RecoverPwdActivity.class));
			}
		});

		findViewById(R.id.menu_login_create_btn_LinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			}
		});

		errorText = getFormErrorView((LinearLayout) findViewById(R.id.menu_login_error_passwd));
		showError(false, null);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		// Set after super so the closing animation slides right, the reverse of the slide-left
		// used on entry.
		overridePendingTransition(R.anim.slide_right_from_minus_100, R.anim.slide_right_from_0);
	}

	private void attemptLogin() {
		email = emailField.getText().toString();
		password = passwordField.getText().toString();

		// Invalid input stops here with a message from FormValidator; nothing is sent and no
		// dialog is shown.
		boolean valid = FormValidator.isValidEmailAndPassword(email, password);

		if (!valid) {
			String error = FormValidator.getPasswordError(email, password, true);
			showError(true, error);
		} else {
			// Only for valid input: the keyboard is hidden and an earlier error cleared, then a
			// missing connection shows its own message in the same block.
			hideKeyboard(emailField);

			showError(false, null);

			if (NetworkUtils.isConnected(this)) {
				loadInitialData();
			} else {
				showError(true, getString(R.string.error_no_connection));
			}
		}
	}

	private void loadInitialData() {
		showLoadingDialog();

		// Only error decides the outcome; the Boolean is not read. On failure the dialog closes
		// here; on success it stays up while loadUserData continues.
		EOSContentManager.getInstance().login(email, password, new EOSLoginListener() {
			@Override public void onResult(Boolean success, EOSError error) {
				if (error == null) {    // login ok
					loadUserData();
				} else {
					showError(true, error.getMessage());
					dismissLoadingDialog();
				}
			}
		});
	}

	@Override protected void onResume() {
		super.onResume();
		// Each return to this screen hides a message left from an earlier attempt.
		showError(false, null);
		checkSuicideNote();
	}

	// loads the municipal contexts, then the news channels, before asking about notifications
	private void loadUserData() {
		// The returned context list is not read here; only error decides whether to continue. The
		// news channels callback moves on to checkNotificationSettings without checking its own
		// result.
		EOSContentManager.getInstance().getAllMunicipalContextData(new EOSListMunicipalContextDataListener() {
			@Override public void onResult(List<EOSMunicipalContextData> data, EOSError error) {
				if (error == null) {
					EOSContentManager.getInstance().getNewsChannels(new EOSNewsChannelsListener() {
						@Override public void onResult(List<EOSNewsChannel> channels, EOSError error) {
							checkNotificationSettings();
						}
					});
				} else {
					showError(true, error.getMessage());
					dismissLoadingDialog();
				}
			}
		});
	}

	private void goToDashboard() {
		Intent i = new Intent(this, DashboardActivity.class);
		// CLEAR_TOP removes activities above an existing dashboard in the task, and finish removes
		// this screen, so back from the dashboard does not return to login.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		BusProvider.getBus().post(new FinishRequestEvent(true));
		startActivity(i);
		finish();

		// The loading dialog from loadInitialData is closed last, after the dashboard was
		// launched.
		dismissLoadingDialog();
	}

	/**
	 * Toggles the parent of errorText, so the whole error container shows or hides; text is only
	 * set when showing, and a hidden block keeps its old text.
	 */
	private void showError(boolean status, String error) {
		if (status) {
			errorText.setText(error);
			((View) errorText.getParent()).setVisibility(View.VISIBLE);
		} else {
			((View) errorText.getParent()).setVisibility(View.GONE);
		}
	}

	private void checkNotificationSettings() {
		// A true flag means the choice was already saved, because updateNotifications sets it
		// after a successful update, so the user goes straight on; otherwise the dialog asks.
		if (PreferencesStore.getInstance().isNotificationsFirstTime()) {
			goToDashboard();
		} else {
			// The dialog cannot be dismissed without a choice: the first button enables
			// notifications and the second disables them, both through updateNotifications.
			showNonCancelableDialog(
					getString(R.string.notifications_dialog_title),
					getString(R.string.notifications_dialog_message),
					getString(R.string.notifications_dialog_ok),
					getString(R.string.notifications_dialog_disable),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialogInterface, int i) {
							updateNotifications(true);
						}
					},
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialogInterface, int i) {
							updateNotifications(false);
						}
					});
		}
	}

	private void updateNotifications(final boolean enable) {
		// Reads the whole notifications configuration, sets the Notification channel item of
		// TIME_TO_END and PARKING_CLOSED to the chosen value, and sends the full map back in one
		// update.
		EOSContentManager.getInstance().getNotificationsConfiguration(new EOSNotificationsMapListener() {
			@Override public void onResult(HashMap<String, EOSNotificationsConfigList> data, EOSError error) {
				if (error == null) {
					data.get("TIME_TO_END").getConfigItemForChannelType(EOSChannelType.Notification).setEnabled(enable);
					data.get("PARKING_CLOSED").getConfigItemForChannelType(EOSChannelType.Notification).setEnabled(enable);

					EOSContentManager.getInstance().updateNotificationsConfiguration(data, new EOSBooleanListener() {
						@Override public void onResult(Boolean result, EOSError error) {
							if (error == null) {
								// Saved only after the server accepted the update, so a failed
								// update asks again on the next login. goToDashboard then closes
								// the loading dialog.
								PreferencesStore.getInstance().setNotificationsFirstTime(true);

								if (!enable) {
									Toast.makeText(LoginActivity.this, getString(R.string.notifications_disable_toast), Toast.LENGTH_LONG).show();
								}

								goToDashboard();
							} else {
								// Either failure keeps the user on this screen with an error
								// dialog, after the loading dialog is closed.
								dismissLoadingDialog();
								showErrorDialog(error.getMessage());
							}
						}
					});
				} else {
					dismissLoadingDialog();
					showErrorDialog(error.getMessage());
				}
			}
		});
	}
}
