/*
 * Asks for an email address and requests a password reset for it. The submit button hides the
 * keyboard, validates the address with FormValidator, checks connectivity and then calls
 * requestPasswordReset; validation and server errors appear in the inline error block, a missing
 * connection as a toast. On success it opens MailConfirmationActivity with only a title and
 * finishes, so back from the confirmation does not return here. The forgot-password screen is
 * tracked on each resume.
 */
package pt.brarotor.eos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import libs.com.blissapplications.android.utils.NetworkUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.utils.FormValidator;
import pt.brarotor.eos.utils.TextViewPlus;

public class RecoverPwdActivity extends BaseActivity {
	private EditText emailInput;
	private TextViewPlus errorText;
	/**
	 * Read from the input on each tap and used by the asynchronous reset call.
	 */
	private String email;

	@Override protected int getLayoutId() {
		return R.layout.menu_recover_pwd;
	}

	@Override protected View createActionBar() {
		View v = View.inflate(this, R.layout.actionbar_generic_with_title, null);
		addDefaultBackButton(v);
		TextView title = (TextView) v.findViewById(R.id.actionbar_generic_title_TextViewPlus);
		title.setText(getString(R.string.recover_pwd_actionbar_lbl));
		v.findViewById(R.id.actionbar_generic_notifications_ImageView).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			}
		});

		return v;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);

		emailInput = (EditText) findViewById(R.id.menu_recover_pwd_ETP);

		LinearLayout btn = (LinearLayout) findViewById(R.id.menu_recover_pwd_submit_btn_LinearLayout);
		((TextViewPlus) btn.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus)).setText(getString(R.string.btn_recover_lbl));

		btn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				hideKeyboard(v);

				email = emailInput.getText().toString();
				boolean valid = FormValidator.isValidEmail(email);

				if (!valid) {
					String error = FormValidator.getEmailError(email);
					showError(true, error);
				} else {
					showError(false, null);

					boolean connected = NetworkUtils.isConnected(getApplicationContext());
					if (connected) {
						requestPasswordReset();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		errorText = getFormErrorView((LinearLayout) findViewById(R.id.menu_recover_pwd_error));
		showError(false, null);
	}

	@Override protected void onResume() {
		super.onResume();
		// Tracked on every resume, so returning to this screen counts again.
		MixpanelTracker.getInstance().trackForgotPassword();
		showError(false, null);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_from_minus_100, R.anim.slide_right_from_0);
	}

	private void requestPasswordReset() {
		showLoadingDialog();

		EOSContentManager.getInstance().resetPassword(email, new EOSBooleanListener() {
			@Override public void onResult(Boolean result, EOSError error) {
				dismissLoadingDialog();

				// Success is decided only by error; result is not read.
				if (error == null) {	// password reset ok
					MixpanelTracker.getInstance().trackPasswordRecovered();

					Intent i = new Intent(RecoverPwdActivity.this, MailConfirmationActivity.class);
					i.putExtra("title", getString(R.string.recover_pwd_actionbar_lbl));
					startActivity(i);
					// finish removes this screen from the back stack behind the confirmation.
					finish();
				} else {
					// A server error stays on this screen with the input kept, so the user can
					// correct it and retry.
					showError(true, error.getMessage());
				}
			}
		});
	}

	/**
	 * Toggles the whole parent container; a hidden block keeps its last text until the next error
	 * replaces it.
	 */
	private void showError(boolean status, String error) {
		if (status) {
			errorText.setText(error);
			((View) errorText.getParent()).setVisibility(View.VISIBLE);
		} else {
			((View) errorText.getParent()).setVisibility(View.GONE);
		}
	}
}
