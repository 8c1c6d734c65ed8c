/*
 * Shows an active offence with a button to pay its amount and, when the vehicle owes more in
 * total, a second section to pay the whole vehicle debt. onCreate reads the offence and context
 * from the extras, starts loading notification settings through a listener and binds the rows.
 * Either pay button shows a loading dialog and calls the REST API with a PaymentResultListener.
 * That listener writes the email setting back, then opens the confirmation screen with the result
 * and finishes this one. The email switch and its title stay hidden, so the setting sent back is
 * the loaded one unchanged.
 */
package pt.brarotor.eos.activities.offenses;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.widget.Switch;

import java.util.HashMap;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.data.enums.EOSChannelType;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSNotificationConfigItem;
import pt.brarotor.eos.data.models.EOSNotificationsConfigList;
import pt.brarotor.eos.data.models.EOSOffenceInformation;
import pt.brarotor.eos.data.models.EOSOffencePaymentResult;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.EOSRestApi;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSNotificationsMapListener;
import pt.brarotor.eos.rest.api.listeners.EOSOffencePaymentResultListener;
import pt.brarotor.eos.utils.EditTextPlus;
import pt.brarotor.eos.utils.TextViewPlus;

public class OffensesPaymentActivity extends BaseActivity {

    /* Data */
    private EOSOffenceInformation offenceInformation;
    private EOSMunicipalContextData municipalContext;
    /**
     * Email-channel item of the "OFFENSE_PAYED" list; null until the load succeeds or after it
     * fails.
     */
    private EOSNotificationConfigItem emailConfigItem;
    /**
     * The full settings map, sent back as a whole by saveNotificationsConfig.
     */
    private HashMap<String, EOSNotificationsConfigList> notificationsConfigs;
    private EOSNotificationsConfigList notificationsConfig;

    /* Views */
    private Switch emailSwitch;

    @Override
    protected int getLayoutId() {
        return R.layout.menu_offenses_payment_pt;
    }

    @Override
    protected View createActionBar () {
        View actionBar = View.inflate(OffensesPaymentActivity.this, R.layout.actionbar_generic_with_title, null);

        addDefaultBackButton(actionBar);

        TextView title = (TextView)actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        title.setText(getString(R.string.menu_offenses_offense));

        actionBar.findViewById(R.id.actionbar_generic_notifications_ImageView).setVisibility(View.GONE);

        return actionBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_left_from_100, R.anim.stay);
        if(getIntent() != null) {
            /* Data */
            Bundle b = getIntent().getExtras();
            this.offenceInformation = (EOSOffenceInformation)b.getSerializable("offense_information");
            this.municipalContext = (EOSMunicipalContextData)b.getSerializable("municipal_context");
            /* Views */
            ((TextViewPlus) findViewById(R.id.global_form_item_with_switcher_title)).setText(R.string.menu_offenses_payment_send_copy_email);
            ((TextViewPlus) findViewById(R.id.global_form_item_with_switcher_title)).setVisibility(View.GONE);
            // Assigned before loadNotificationsConfig starts, since the load's callback sets its
            // checked state.
            this.emailSwitch = (Switch)findViewById(R.id.global_form_item_with_switcher_switch);
            emailSwitch.setVisibility(View.GONE);
            loadNotificationsConfig();

            setupOffenseDetails();

            // The debt section appears only when the total is strictly greater: a total of 80.00
            // against an offence of 30.00 shows it, while 30.00 against 30.00 hides it.
            if(offenceInformation.getTotalVehicleDebtAmount() > offenceInformation.getInfractionAmount()) {
                this.setupVehicleDebt();
            }
            else {
                findViewById(R.id.menu_offenses_payment_pt_vehicle_debt_LinearLayout).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
    }

    private void setupOffenseDetails() {

        // Offense
        LinearLayout offenseEntry = (LinearLayout) findViewById(R.id.menu_offenses_payment_pt_offense);
        EditTextPlus offenseRow = bindFormItem(offenseEntry, getString(R.string.menu_offenses_offense_reference));

        // Municipal context
        LinearLayout municipalContextEntry = (LinearLayout) findViewById(R.id.menu_offenses_payment_pt_municipal_context);
        EditTextPlus cityRow = bindFormItem(municipalContextEntry, getString(R.string.menu_offenses_offense_city));

        // Vehicle
        LinearLayout vehicleEntry = (LinearLayout) findViewById(R.id.menu_offenses_payment_pt_vehicle);
        EditTextPlus vehicleRow = bindFormItem(vehicleEntry, getString(R.string.menu_offenses_offense_vehicle));

        // Amount
        LinearLayout amountEntry = (LinearLayout) findViewById(R.id.menu_offenses_payment_pt_amount);
        EditTextPlus amountRow = bindFormItem(amountEntry, getString(R.string.menu_offenses_offense_amount));

        // Main button
        LinearLayout mainBtn = (LinearLayout)findViewById(R.id.menu_offenses_payment_pt_pay_offense_amount_btn_LinearLayout);
        mainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingDialog();
                // Pays only this offence; the debt button calls payAllOffences with the same
                // arguments and the same kind of listener.
                EOSRestApi.getInstance().payOffence(offenceInformation, municipalContext, new PaymentResultListener());
            }
        });
        ((TextViewPlus)mainBtn.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus))
                .setText(String.format(getString(R.string.menu_offenses_payment_pay) + " %.2f €", offenceInformation.getInfractionAmount()));

        // Setting the text for the different rows
        offenseRow.setText(offenceInformation.getReference());
        cityRow.setText(municipalContext.getName());
        vehicleRow.setText(offenceInformation.getPlate());
        // Same two-decimal format as the button label, so an amount of 30 shows as " 30.00 €" here
        // and after the pay label on the button.
        amountRow.setText(String.format(" %.2f €", offenceInformation.getInfractionAmount()));

    }

    /**
     * Fills the debt section: its row and button label show the total vehicle debt, and its button
     * calls payAllOffences.
     */
    private void setupVehicleDebt() {
        // Amount
        LinearLayout amountEntry = (LinearLayout)findViewById(R.id.menu_offenses_payment_pt_total_vehicle_debt_amount);
        EditTextPlus amountRow = bindFormItem(amountEntry, getString(R.string.menu_offenses_offense_amount));

        // Main button
        LinearLayout mainBtn = (LinearLayout)findViewById(R.id.menu_offenses_payment_pt_pay_total_vehicle_debt_amount_btn_LinearLayout);
        mainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingDialog();
                EOSRestApi.getInstance().payAllOffences(offenceInformation, municipalContext, new PaymentResultListener());
            }
        });
        ((TextViewPlus)mainBtn.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus))
                .setText(String.format(getString(R.string.menu_offenses_payment_pay) + " %.2f €", offenceInformation.getTotalVehicleDebtAmount()));

        // Setting the texts
        amountRow.setText(String.format(" %.2f €", offenceInformation.getTotalVehicleDebtAmount()));
    }

    /**
     * The result arrives through the listener; until it does the three fields stay null, and a
     * payment finished earlier saves nothing.
     */
    private void loadNotificationsConfig() {
        EOSContentManager.getInstance().getNotificationsConfiguration(new EOSNotificationsMapListener() {
            @Override
            public void onResult(HashMap<String, EOSNotificationsConfigList> value, EOSError error) {
                this.handleNotificationsConfig(value, error);
            }

            public void handleNotificationsConfig(HashMap<String, EOSNotificationsConfigList> configs, EOSError error) {
                if (error != null) {
                    // On error all three fields are cleared so saveNotificationsConfig skips the
                    // update, and the switch is unchecked.
                    notificationsConfigs = null;
                    notificationsConfig = null;
                    emailConfigItem = null;
                    emailSwitch.setChecked(false);
                }
                else {
                    notificationsConfigs = configs;
                    // Only the "OFFENSE_PAYED" list matters here; its email item drives the hidden
                    // switch.
                    notificationsConfig = notificationsConfigs.get("OFFENSE_PAYED");
                    emailConfigItem = notificationsConfig.getConfigItemForChannelType(EOSChannelType.Email);
                    emailSwitch.setChecked(emailConfigItem.isEnabled());
                }
            }
        });
    }

    /**
     * Shared by both pay buttons; the same handling applies whether one offence or the whole debt
     * was paid.
     */
    private class PaymentResultListener implements EOSOffencePaymentResultListener {
        @Override
        public void onResult(EOSOffencePaymentResult value, EOSError error) {
            this.handlePaymentResult(value, error);
        }

        public void handlePaymentResult(EOSOffencePaymentResult paymentResult, EOSError error) {
            // Settings are saved on every result, failed payments included, before leaving the
            // screen.
            saveNotificationsConfig();
            dismissLoadingDialog();
            Intent intent = new Intent(OffensesPaymentActivity.this, OffensesConfirmationActivity.class);
            Bundle bundle = new Bundle();
            // May be null when the call failed; the confirmation screen then shows its error
            // state.
            bundle.putSerializable("payment_result", paymentResult);
            bundle.putSerializable("offense_information", offenceInformation);
            bundle.putSerializable("municipal_context", municipalContext);
            if(error != null) {
                // Only on failure; the confirmation screen shows this text instead of its general
                // error.
                bundle.putString("error_message", error.getMessage());
            }
            intent.putExtras(bundle);
            startActivity(intent);
            // startActivity is used rather than startActivityForResult, and finish removes this
            // screen, so closing the confirmation returns to the search screen. That finish also
            // delivers request code 0 there, which clears the reference.
            finish();
        }
    }

    private void saveNotificationsConfig() {
        // All three must be loaded, or no update is sent. The email item is changed in place and
        // the same list is put back under its key before the whole map goes to
        // updateNotificationsConfiguration.
        if(notificationsConfigs != null && notificationsConfig != null && emailConfigItem != null) {
            // Setting the new values
            emailConfigItem.setEnabled(this.emailSwitch.isChecked());
            // Storing the values
            notificationsConfigs.put("OFFENSE_PAYED", notificationsConfig);
            // Calling the update
            EOSContentManager.getInstance().updateNotificationsConfiguration(notificationsConfigs, new EOSBooleanListener() {
                @Override
                public void onResult(Boolean value, EOSError error) {
                    this.onConfigSaved(value, error);
                }

                public void onConfigSaved(Boolean success, EOSError error) {
                    // The result of the update is not used
                }
            });
        }
    }

}
