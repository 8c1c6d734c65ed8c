/*
 * Lets the user change their password. The three inputs are checked locally, then the current and
 * new passwords go to the server, and on success the new password is saved in preferences.
 * submitForm copies the field text into fields that the asynchronous callback in changePassword
 * reads later. After a successful change, the success dialog's PasswordChangedListener clears the
 * form and closes the loading dialog.
 */
package pt.brarotor.eos.activities.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import libs.com.blissapplications.android.utils.NetworkUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.FooterMenuActivity;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.utils.EditTextPlus;
import pt.brarotor.eos.utils.FormValidator;
import pt.brarotor.eos.utils.TextViewPlus;

/**
 * Entry point for the Account: Change Password screen
 *
 */
public class ChangePasswordActivity extends FooterMenuActivity {

    /********************************************
     *************** Overrides ******************
     *******************************************/

    @Override
    protected int getLayoutId() {
        return R.layout.menu_account_change_password;
    }

    @Override
    protected View createActionBar() {
        View actionbar_view = View.inflate(this, R.layout.actionbar_generic_with_title, null);
        addDefaultBackButton(actionbar_view);

        TextView titleTV = (TextView) actionbar_view.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        titleTV.setText(getString(R.string.menu_account_change_password));

        //This screen doesn't need the click to notifications, so set visibility to gone.
        actionbar_view.findViewById(R.id.actionbar_generic_notifications_ImageView).setVisibility(View.GONE);

        return actionbar_view;
    }

    @Override
    protected int getSelectedMenuItem() {
        return 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_left_from_100, R.anim.stay);

        bindViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
    }

    /********************************************
     ************* Private Api ******************
     *******************************************/

    private EditTextPlus currentPasswordField;
    private EditTextPlus newPasswordField;
    private EditTextPlus confirmPasswordField;

    //Change Password values
    private String currentPassword, newPassword, confirmPassword;

    private void bindViews() {
        currentPasswordField = (EditTextPlus) findViewById(R.id.input_change_password_current_password);
        newPasswordField = (EditTextPlus) findViewById(R.id.input_change_password_new_password);
        confirmPasswordField = (EditTextPlus) findViewById(R.id.input_change_password_confirm_new_password);

        // The submit row is a layout holding the shared footer label, which is relabelled here,
        // and the whole row takes the click.
        LinearLayout submitButton = (LinearLayout) findViewById(R.id.menu_change_password_submit_btn_LinearLayout);
        TextViewPlus submitText = (TextViewPlus) submitButton.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus);
        submitText.setText(getString(R.string.menu_account_change_password));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
    }

    private void submitForm() {
        // Passwords are read untrimmed, unlike the billing form, so surrounding spaces count. They
        // are kept in fields because the server callback uses newPassword after the request
        // returns.
        currentPassword = currentPasswordField.getText().toString();
        newPassword = newPasswordField.getText().toString();
        confirmPassword = confirmPasswordField.getText().toString();

        // FormValidator both decides validity and supplies the error message. On an invalid form
        // nothing is sent, and the connection is never checked.
        if (!FormValidator.isValidPasswordChange(currentPassword, newPassword, confirmPassword)) {
            showErrorDialog(FormValidator.getPasswordFormError(currentPassword, newPassword, confirmPassword));
        } else {
            if (NetworkUtils.isConnected(this)) {
                changePassword();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void changePassword() {

        showLoadingDialog();

        // On success the loading dialog stays up until the user confirms the success dialog, whose
        // listener dismisses it. On error it is dismissed right away.
        EOSContentManager.getInstance().changeCurrentPassword(currentPassword, newPassword, new EOSBooleanListener() {

            @Override
            public void onResult(Boolean data, EOSError error) {
                onPasswordChanged(data, error);
            }

            public void onPasswordChanged(Boolean changed, EOSError error) {
                // Success is decided only by error being null; the Boolean result is never
                // examined.
                if (error == null) {
                    MixpanelTracker.getInstance().trackPasswordChanged();

                    // Stores the new password under the default username, so preferences hold it
                    // after a successful change.
                    PreferencesStore.getInstance().setPassword(PreferencesStore.getInstance().getDefaultUsername(), newPassword);

                    showSuccessDialog(getString(R.string.success_password_change), new PasswordChangedListener());
                } else {
                    showErrorDialog(error.getMessage());
                    dismissLoadingDialog();
                }
            }
        });
    }

    /********************************************
     ************ Private Classes ***************
     *******************************************/

    private class PasswordChangedListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clears all three inputs and moves focus to the first, so a repeated change starts
            // from an empty form.
            currentPasswordField.requestFocus();
            currentPasswordField.setText("");
            newPasswordField.setText("");
            confirmPasswordField.setText("");

            dismissLoadingDialog();
        }
    }
}
