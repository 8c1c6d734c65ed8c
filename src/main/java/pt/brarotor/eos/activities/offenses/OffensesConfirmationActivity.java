/*
 * Shows the outcome of an offence as a status icon, a message and four read-only rows: reference,
 * city, plate and amount. OffensesActivity opens it with offense_already_paid set for an offence
 * the server reports as paid. OffensesPaymentActivity opens it with the payment result and, on
 * failure, an error message. onCreate reads every extra first, then initViews binds the rows and
 * fillViews fills them, in that order because fillViews writes to the fields initViews sets. The
 * OK button closes the screen.
 */
package pt.brarotor.eos.activities.offenses;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.data.enums.EOSOffenceStatus;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSOffenceInformation;
import pt.brarotor.eos.data.models.EOSOffencePaymentResult;
import pt.brarotor.eos.utils.EditTextPlus;
import pt.brarotor.eos.utils.TextViewPlus;

public class OffensesConfirmationActivity extends BaseActivity {

    /* Data */
    private boolean
            offenceAlreadyPaid;
    private EOSOffenceInformation
            offenceInformation;
    private EOSMunicipalContextData
            municipalContext;
    /**
     * Null when opened from the search screen, and may be null after a failed payment; fillViews
     * checks for that before reading it.
     */
    private EOSOffencePaymentResult
            paymentResult;
    /**
     * Present only when the payment screen received an error.
     */
    private String
            errorMessage;

    /* Views */
    private ImageView
            statusImage;
    private TextViewPlus
            messageText;
    private EditTextPlus
            offenceRow,
            cityRow,
            vehicleRow,
            amountRow;

    @Override
    protected int getLayoutId() {
        return R.layout.menu_offenses_confirmation;
    }

    @Override
    protected View createActionBar () {
        View actionBar = View.inflate(OffensesConfirmationActivity.this, R.layout.actionbar_generic_with_title, null);

        View backBtn = addDefaultBackButton(actionBar);
        // The back button is created but kept invisible, so the action bar offers no way back.
        backBtn.setVisibility(View.INVISIBLE);

        TextView title = (TextView)actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        title.setText(getString(R.string.menu_offenses_confirmation_actionbar_lbl));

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
            // Defaults to false, which is the case for every launch from the payment screen.
            this.offenceAlreadyPaid = b.getBoolean("offense_already_paid", false);
            this.offenceInformation = (EOSOffenceInformation)b.getSerializable("offense_information");
            this.municipalContext = (EOSMunicipalContextData)b.getSerializable("municipal_context");
            this.paymentResult = (EOSOffencePaymentResult)b.getSerializable("payment_result");
            // Null unless the payment screen put an error message.
            this.errorMessage = b.getString("error_message", null);
            /* Views */
            initViews();
            fillViews();
        }
    }

    private void initViews() {

        this.statusImage = (ImageView)findViewById(R.id.menu_offenses_confirmation_status);

        this.messageText = (TextViewPlus) findViewById(R.id.menu_offenses_confirmation_message);

        // Offense
        LinearLayout offenseEntry = (LinearLayout) findViewById(R.id.menu_offenses_confirmation_offense);
        this.offenceRow = bindFormItem(offenseEntry, getString(R.string.menu_offenses_offense_reference));

        // Municipal context
        LinearLayout municipalContextEntry = (LinearLayout) findViewById(R.id.menu_offenses_confirmation_municipal_context);
        this.cityRow = bindFormItem(municipalContextEntry, getString(R.string.menu_offenses_offense_city));

        // Vehicle
        LinearLayout vehicleEntry = (LinearLayout) findViewById(R.id.menu_offenses_confirmation_vehicle);
        this.vehicleRow = bindFormItem(vehicleEntry, getString(R.string.menu_offenses_offense_vehicle));

        // Amount
        LinearLayout amountEntry = (LinearLayout) findViewById(R.id.menu_offenses_confirmation_amount);
        this.amountRow = bindFormItem(amountEntry, getString(R.string.menu_offenses_offense_amount));

        // Main button
        LinearLayout mainButton = (LinearLayout) findViewById(R.id.menu_offenses_confirmation_ok_btn_LinearLayout);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish first, then override the close animation to slide this screen out to the
                // right.
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
            }
        });
        ((TextView)mainButton.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus))
                .setText(getString(R.string.menu_offenses_confirmation_ok));
    }

    private void fillViews() {
        // Setting the text for the different rows
        this.offenceRow.setText(offenceInformation.getReference());
        this.cityRow.setText(municipalContext.getName());
        this.vehicleRow.setText(offenceInformation.getPlate());
        // Setting the status image, message and amount
        if(offenceAlreadyPaid) {
            // Three outcomes. Already paid: success icon and the paid amount from the offence.
            // Error, missing result or a status other than PAID: error icon, the server message or
            // a general one, and no amount. Otherwise: success icon and the amount from the
            // payment result.
            this.statusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_radio_selected));
            this.messageText.setText(getString(R.string.menu_offenses_confirmation_offense_already_paid));
            // Formats with two decimals in the default locale, so 12.5 becomes " 12.50 €", with
            // the decimal separator set by the locale.
            this.amountRow.setText(String.format(" %.2f €", offenceInformation.getPaidAmount()));
        }
        else if(this.errorMessage != null || this.paymentResult == null || !this.paymentResult.getStatus().equals(EOSOffenceStatus.PAID)) {
            // Short-circuit order matters: paymentResult is checked for null before getStatus is
            // called on it. Example: no error and a result whose status is ACTIVE lands here with
            // the general error text.
            this.statusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_radio_error));
            this.messageText.setText(this.errorMessage != null ? this.errorMessage : getString(R.string.error_general));
            this.amountRow.setText(getString(R.string.menu_offenses_confirmation_not_defined));

        } else {
            this.statusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_radio_selected));
            this.messageText.setText(getString(R.string.menu_offenses_confirmation_successful_payment));
            this.amountRow.setText(String.format(" %.2f €", this.paymentResult.getPaidAmount()));
        }
    }

}
