/*
 * Lets the user choose a municipal context, type an offence reference and look it up through the
 * REST API, then opens a screen chosen by the offence's status. onCreate wires the city picker and
 * the form. The main layout stays hidden until onActivityResult receives a context from
 * MunicipalContextActivity under request code 1. That context, held in cityInput, supplies the
 * token for the lookup in searchOffence and travels with the offence to the next screen. The error
 * box is shared: local validation shows it, and a new city choice or a finished lookup hides it.
 */
package pt.brarotor.eos.activities.offenses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities.MunicipalContextActivity;
import pt.brarotor.eos.activities._base.FooterMenuActivity;
import pt.brarotor.eos.data.enums.EOSOffenceStatus;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSOffenceInformation;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.EOSRestApi;
import pt.brarotor.eos.rest.api.listeners.EOSOffenceListener;
import pt.brarotor.eos.utils.EditTextPlus;
import pt.brarotor.eos.utils.TextViewPlus;

public class OffensesActivity extends FooterMenuActivity {

    /* Data */
    private EOSMunicipalContextData
            cityInput;

    /* Views */
    private LinearLayout
            mainLayout;
    /**
     * cityField shows the name of the context held in cityInput; onActivityResult sets both
     * together.
     */
    private EditTextPlus
            cityField,
            offenseInput;
    /**
     * Text view inside the error box; showErrorMessage toggles the visibility of its parent, the
     * box itself, not of this view.
     */
    private TextViewPlus
            errorText;

    @Override
    protected int getLayoutId() {
        return R.layout.menu_offenses;
    }

    @Override
    protected View createActionBar () {
        View actionBar = View.inflate(OffensesActivity.this, R.layout.actionbar_generic_with_title, null);

        addPlainBackButtonWithIcon(actionBar, R.id.actionbar_generic_back_ImageView, R.drawable.icn_actionbar_dashboard);

        TextView title = (TextView)actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        title.setText(getString(R.string.menu_offenses_actionbar_lbl));

        actionBar.findViewById(R.id.actionbar_generic_notifications_ImageView).setVisibility(View.GONE);

        return actionBar;
    }

    @Override
    protected int getSelectedMenuItem() {
        return 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* Receiving the city input */
        if(resultCode == Activity.RESULT_OK && requestCode == 1) {
            // Request code 1 is the one the city picker is started with; the result screens use 0,
            // so their results skip this block. The extras are read only on RESULT_OK, when the
            // picker returns a context.
            EOSMunicipalContextData chosenContext = (EOSMunicipalContextData)data.getExtras().getSerializable("returning_municipal_context");
            this.cityInput = chosenContext;
            this.cityField.setText(chosenContext.getName());
            // Reveals the form that setupContent hid until a first context is chosen.
            mainLayout.setVisibility(View.VISIBLE);

            this.showErrorMessage(false, null);
        }
        // Runs for every returning activity, including a cancelled picker and the result screens,
        // so the reference has to be typed again after each lookup.
        offenseInput.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_up_from_100, R.anim.stay);
        /* Views */
        setupCityInput();
        /* Setting up the content */
        setupContent();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_down_from_0);

        MixpanelTracker.getInstance().trackMenuButtonTapped();
    }

    private void setupCityInput() {
        final View.OnClickListener citySelectionOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offenseInput.clearFocus();
                Intent chooseCity = new Intent(OffensesActivity.this, MunicipalContextActivity.class);
                chooseCity.putExtra("choose_municipal_context_for_offenses", true);
                // Passes the current choice to the picker; on the first open cityInput is still
                // null.
                chooseCity.putExtra("municipal_context_chosen", cityInput);
                startActivityForResult(chooseCity, 1);
            }
        };
        LinearLayout cityLayout = (LinearLayout)findViewById(R.id.menu_offenses_input_city);
        // The same listener goes on the row and on its text field below, so a tap on either opens
        // the picker.
        cityLayout.setOnClickListener(citySelectionOnClick);
        this.cityField = bindFormItemWithIcon(cityLayout, getString(R.string.city), R.drawable.btn_offenses_city);
        this.cityField.setOnClickListener(citySelectionOnClick);

    }

    private void setupContent() {
        // Main layout
        mainLayout = (LinearLayout)findViewById(R.id.menu_offenses_main_LinearLayout);
        // Hidden until onActivityResult stores a context, since searchOffence reads cityInput's
        // token.
        mainLayout.setVisibility(View.GONE);
        // Offense reference input
        this.setupOffenseInput();
        // Error box
        LinearLayout errorBoxOffense = (LinearLayout)findViewById(R.id.menu_offenses_error_offense);
        errorBoxOffense.setVisibility(View.GONE);
        this.errorText = getFormErrorView(errorBoxOffense);

        // Search offense
        LinearLayout searchOffenseBtn = (LinearLayout)findViewById(R.id.menu_offenses_submit_btn_LinearLayout);
        searchOffenseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked();
            }
        });
        ((TextViewPlus)searchOffenseBtn.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus))
                .setText(getString(R.string.menu_offenses_search_offense));
    }

    private void setupOffenseInput() {
        this.offenseInput = (EditTextPlus)findViewById(R.id.menu_offenses_input_offense);
        // Ten characters is exactly the length of a valid reference: three letters plus seven
        // digits.
        this.offenseInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        // searchOffence upper-cases the text as well, so lower-case input still matches the
        // pattern.
        this.offenseInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }

    private void onSearchClicked() {
        this.searchOffence();
    }

    /**
     * Normalises the reference and checks it locally before any request: " abc1234567 " becomes
     * "ABC1234567" and passes, while "AB12345678" fails the pattern and only shows the error box.
     * The empty check and the pattern check show the same message.
     */
    private void searchOffence() {
        /* Obtaining the reference */
        String reference = this.offenseInput.getText().toString().trim().toUpperCase();
        /* Checking the size */
        if(reference.length() < 1) {
            this.showErrorMessage(true, getString(R.string.menu_offenses_search_offense_invalid_reference));
            return;
        }
        /* Checking the format */
        if(!reference.matches("[A-Z]{3}[0-9]{7}")) {
            this.showErrorMessage(true, getString(R.string.menu_offenses_search_offense_invalid_reference));
            return;
        }
        // Dismissed in handleOffenceFound on both success and error.
        showLoadingDialog();
        // cityInput must be set by now; the token is taken from the context chosen in the picker.
        EOSRestApi.getInstance().getOffence(reference, this.cityInput.getToken(), new EOSOffenceListener() {
            @Override
            public void onResult(EOSOffenceInformation value, EOSError error) {
                this.handleOffenceFound(value, error);
            }

            public void handleOffenceFound(EOSOffenceInformation offence, EOSError error) {
                dismissLoadingDialog();
                showErrorMessage(false, null);
                if(error == null) {
                    EOSOffenceStatus status = offence.getStatus();
                    // ACTIVE opens the payment screen, PAID opens the confirmation screen with
                    // offense_already_paid set, and any other status opens the not-found screen.
                    // All use request code 0, which onActivityResult only answers by clearing the
                    // reference.
                    switch (status) {
                        case ACTIVE: {
                            Intent intent = new Intent(OffensesActivity.this, OffensesPaymentActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("offense_information", offence);
                            bundle.putSerializable("municipal_context", cityInput);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 0);
                        } break;
                        case PAID: {
                            Intent intent = new Intent(OffensesActivity.this, OffensesConfirmationActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("offense_information", offence);
                            bundle.putSerializable("municipal_context", cityInput);
                            bundle.putBoolean("offense_already_paid", true);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 0);
                        } break;
                        default: {
                            startActivityForResult(new Intent(OffensesActivity.this, OffensesNotFoundActivity.class), 0);
                        } break;
                    }
                } else {
                    // Server or network errors go to a dialog, not to the error box, which was
                    // hidden just above.
                    showErrorDialog(error.getMessage());
                }
            }
        });
    }

    /**
     * The message is only read when visible is true; hiding leaves the old text in place.
     */
    private void showErrorMessage(boolean visible, String message) {
        if(visible) {
            this.errorText.setText(message);
            View parent = (View)this.errorText.getParent();
            parent.setVisibility(View.VISIBLE);
        }
        else {
            View parent = (View)this.errorText.getParent();
            parent.setVisibility(View.GONE);
        }
    }
}
