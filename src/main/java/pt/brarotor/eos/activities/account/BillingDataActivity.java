/*
 * Loads the user's billing details from the server, fills an editable form with them and sends
 * them back when the user saves. The fetched EOSBillingDetails object is kept in billingDetails.
 * On save, the form values are copied into plain fields and written onto that same object before
 * the update request, and the server's reply then replaces it. Text edits and country picks reach
 * hasChanges, which sets unsavedChanges and shows the save button. Back navigation checks that
 * flag and, when it is set, offers a save or discard dialog instead of leaving.
 */
package pt.brarotor.eos.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import libs.com.blissapplications.android.utils.NetworkUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.FooterMenuActivity;
import pt.brarotor.eos.activities.options.CountryAndLanguageActivity;
import pt.brarotor.eos.data.models.EOSBillingDetails;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.flag.AfterTextChangedEvent;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBillingDetailsListener;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.utils.BusProvider;
import pt.brarotor.eos.utils.BusTextWatcher;
import pt.brarotor.eos.utils.EditTextPlus;
import pt.brarotor.eos.utils.TextViewPlus;

/**
 * Entry point for the Account: Billing screen
 *
 */
public class BillingDataActivity extends FooterMenuActivity {

    /********************************************
     *************** Overrides ******************
     *******************************************/

    @Override
    protected int getLayoutId() {
        return R.layout.menu_account_billing_data;
    }

    @Override
    protected View createActionBar() {
        View actionbar_view = View.inflate(this, R.layout.actionbar_generic_with_title_and_edit, null);
        addDefaultBackButton(actionbar_view);
        TextView titleTV = (TextView) actionbar_view.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        titleTV.setText(getString(R.string.menu_account_billing_data));
        setupActionBar(actionbar_view);

        return actionbar_view;
    }

    @Override
    protected int getSelectedMenuItem() {
        return 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering lets the @Subscribe method hasChanges receive bus events, and onDestroy
        // unregisters again.
        BusProvider.getBus().register(this);

        overridePendingTransition(R.anim.slide_left_from_100, R.anim.stay);

        // Inputs are bound before the fetch because its callback writes into these fields. They
        // are also bound before setEditMode, which attaches listeners to the country layouts bound
        // here.
        bindInputs();
        fetchBillingDetails();

        setEditMode(true);
    }

    @Override
    protected void onDestroy() {
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker changes nothing, including the unsaved state.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            //If request code is for vat country
            case 1:
                vatCountry = (EOSKeyValueModel) data.getSerializableExtra("return_country_data");
                // The display key goes into the field, and the whole model is kept so the save can
                // send its value as the code.
                vatCountryField.setText(vatCountry.getKey());
                break;
            //If request code is for country
            case 2:
                country = (EOSKeyValueModel) data.getSerializableExtra("return_country_data");
                countryField.setText(country.getKey());
                break;
        }

        // The country fields have no text watchers, so a pick is marked as a change by calling
        // hasChanges directly. This call also runs for any other request code that returns
        // RESULT_OK.
        hasChanges(new AfterTextChangedEvent(true));
    }

    @Override
    public void onBackPressed() {

        // With pending edits the screen stays open, and the dialog's save or discard callbacks
        // decide what happens next.
        if (unsavedChanges) {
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

        // saveOnReturn makes the success callback in sendBillingDetails call onBackPressed again.
        // By then unsavedChanges is false, so the screen leaves. If the save fails or there is no
        // connection, the screen stays open and saveOnReturn remains true.
        saveOnReturn = true;
        saveChanges();
    }

    @Override
    protected void onSaveDialogDiscard() {
        // Cleared before the superclass handling so that a later onBackPressed takes the plain
        // exit branch instead of reopening the dialog.
        unsavedChanges = false;
        super.onSaveDialogDiscard();
    }

    /********************************************
     ************* Private Api ******************
     *******************************************/

    private boolean saveOnReturn;

    private TextViewPlus editButton;
    private LinearLayout vatCountryLayout, countryLayout;
    private EditTextPlus nameField;
    private EditTextPlus addressField;
    private EditTextPlus cityField;
    private EditTextPlus countyField;
    private EditTextPlus zipCodeField;
    private EditTextPlus fiscalNumberField;
    private EditTextPlus vatCountryField;
    private EditTextPlus countryField;

    //Billing details values
    private String name, address, city, county, zipCode, fiscalId;
    /**
     * Each country model holds a display key and a code value: the key is shown in the form, and
     * the value is sent to the server and passed to the picker.
     */
    private EOSKeyValueModel vatCountry, country;

    /**
     * Set by hasChanges and cleared only after a successful save or a discard; onBackPressed reads
     * it.
     */
    private boolean unsavedChanges;

    //Default object and variables
    private EOSBillingDetails billingDetails = null;

    private void setupActionBar(View actionbar_view) {
        editButton = (TextViewPlus) actionbar_view.findViewById(R.id.actionbar_generic_edit_TextViewPlus);
        // Stays hidden until hasChanges runs and is hidden again after a successful save. A click
        // saves directly, without any dialog.
        editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });
    }

    private void bindInputs() {

        // bindFormItem pairs each container with its label and returns the input inside. The two
        // country layouts are kept as fields too, because the whole row takes clicks.
        nameField = bindFormItem((LinearLayout) findViewById(R.id.input_billing_data_name), getString(R.string.identification_name));
        fiscalNumberField = bindFormItem((LinearLayout) findViewById(R.id.input_billing_data_fiscal_number), getString(R.string.identification_number));
        vatCountryLayout = (LinearLayout) findViewById(R.id.input_billing_data_fiscal_country);
        vatCountryField = bindFormItem(vatCountryLayout, getString(R.string.vat_country));
        addressField = bindFormItem((LinearLayout) findViewById(R.id.input_billing_data_address), getString(R.string.address));
        cityField = bindFormItem((LinearLayout) findViewById(R.id.input_billing_data_city), getString(R.string.city));
        countyField = bindFormItem((LinearLayout) findViewById(R.id.input_billing_data_county), getString(R.string.county));
        zipCodeField = bindFormItem((LinearLayout) findViewById(R.id.input_billing_data_zip_code), getString(R.string.zip_code));

        countryLayout = (LinearLayout) findViewById(R.id.input_billing_data_country);
        countryField = bindFormItem(countryLayout, getString(R.string.country));
    }

    private void showBillingDetails() {

        // With no loaded details the form stays empty, but the watchers are still attached. They
        // are attached only after the fields are filled, so the setText calls here happen before
        // any watcher exists.
        if (billingDetails != null) {
            //Fill billing data from the billing details data
            name = billingDetails.getName();
            nameField.setText(name);

            fiscalId = billingDetails.getFiscalId();
            fiscalNumberField.setText(fiscalId);

            // A missing VAT country falls back to the model for getCountry(), and so does a
            // missing country further down. Both models are therefore non-null once details have
            // been shown.
            vatCountry = billingDetails.getVatCountry();
            if (vatCountry != null) {
                vatCountryField.setText(vatCountry.getKey());
            } else {
                //If the user doesn't have a vat country, set the default
                vatCountry = EOSKeyValueModel.countryItemForValue(getCountry());
                vatCountryField.setText(vatCountry.getKey());
            }

            address = billingDetails.getAddress();
            addressField.setText(address);

            city = billingDetails.getCity();
            cityField.setText(city);

            county = billingDetails.getCounty();
            countyField.setText(county);

            zipCode = billingDetails.getZip();
            zipCodeField.setText(zipCode);

            country = billingDetails.getCountry();
            if (country != null) {
                countryField.setText(country.getKey());
            } else {
                //If the user doesn't have a country, set the default
                country = EOSKeyValueModel.countryItemForValue(getCountry());
                countryField.setText(country.getKey());
            }
            //Set cursor at the end of the input
            nameField.setSelection(name.length());
        }

        //Start to watch for any changes in the input
        watchForChanges();
    }

    private void saveChanges() {
        hideKeyboard(null);

        // Only the text fields are re-read, trimmed of surrounding spaces. vatCountry and country
        // are already held as models from loading or picking.
        name = nameField.getText().toString().trim();
        fiscalId = fiscalNumberField.getText().toString().trim();

        address = addressField.getText().toString().trim();
        city = cityField.getText().toString().trim();
        county = countyField.getText().toString().trim();
        zipCode = zipCodeField.getText().toString().trim();

        // Without a connection nothing is sent and unsavedChanges stays true, so leaving still
        // prompts the user.
        if (NetworkUtils.isConnected(this)) {
            sendBillingDetails();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
        }
    }

    private void fetchBillingDetails() {

        showLoadingDialog();

        // The loading dialog is dismissed before branching. On error the form is never filled and
        // no watchers are attached, so only country picks can call hasChanges.
        EOSContentManager.getInstance().getBillingDetails(new EOSBillingDetailsListener() {

            @Override
            public void onResult(EOSBillingDetails data, EOSError error) {
                onBillingLoaded(data, error);
            }

            public void onBillingLoaded(EOSBillingDetails billing_details, EOSError error) {
                dismissLoadingDialog();

                if (error == null) {
                    MixpanelTracker.getInstance().trackBillingDataViewed();

                    billingDetails = billing_details;
                    showBillingDetails();
                } else {
                    showErrorDialog(error.getMessage());
                }
            }
        });
    }

    /**
     * Writes into the fetched object instead of a new one, so billingDetails must already be
     * loaded. Country codes are upper-cased; for example, a value of "pt" is sent as "PT".
     */
    private void applyFormToDetails() {
        billingDetails.setName(name);
        billingDetails.setFiscalId(fiscalId);
        billingDetails.setVatCountryCode(vatCountry.getValue().toUpperCase());
        billingDetails.setAddress(address);
        billingDetails.setCity(city);
        billingDetails.setCounty(county);
        billingDetails.setZip(zipCode);
        billingDetails.setCountryCode(country.getValue().toUpperCase());
    }

    private void sendBillingDetails() {

        showLoadingDialog();

        applyFormToDetails();

        // On success the server's reply replaces billingDetails, so the next save starts from what
        // the server returned.
        EOSContentManager.getInstance().updateBillingDetails(billingDetails, new EOSBillingDetailsListener() {

            @Override
            public void onResult(EOSBillingDetails data, EOSError error) {
                onBillingSaved(data, error);
            }

            public void onBillingSaved(EOSBillingDetails billing_details, EOSError error) {
                dismissLoadingDialog();

                if (error == null) {
                    billingDetails = billing_details;

                    unsavedChanges = false;
                    editButton.setVisibility(View.GONE);

                    //Only if saving was requested on leaving, go back to last activity
                    if (saveOnReturn)
                        onBackPressed();
                } else {
                    showErrorDialog(error.getMessage());
                }
            }
        });
    }

    /**
     * Called only once, from onCreate, with true. It sets the button label and the focusability of
     * the six text fields. The two country fields change only through click listeners that open
     * the picker.
     */
    private void setEditMode(boolean editable) {
        //Change the text of the edit/save button based on if currently in edit mode or not
        editButton.setText(editable ? R.string.generic_save : R.string.generic_edit);

        //Allow or not to make modifications in the form
        nameField.setFocusable(editable);
        nameField.setFocusableInTouchMode(editable);

        fiscalNumberField.setFocusable(editable);
        fiscalNumberField.setFocusableInTouchMode(editable);

        addressField.setFocusable(editable);
        addressField.setFocusableInTouchMode(editable);

        cityField.setFocusable(editable);
        cityField.setFocusableInTouchMode(editable);

        countyField.setFocusable(editable);
        countyField.setFocusableInTouchMode(editable);

        zipCodeField.setFocusable(editable);
        zipCodeField.setFocusableInTouchMode(editable);

        //Prepare the onClickListener for fiscal country (select country)
        View.OnClickListener vatCountryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // vatCountry is read at click time, so the picker receives the code of the latest
                // selection. Request code 1 matches the VAT branch of onActivityResult.
                Intent intent = new Intent(BillingDataActivity.this, CountryAndLanguageActivity.class);
                intent.putExtra("choose_language", false);
                intent.putExtra("country_code", vatCountry.getValue());
                startActivityForResult(intent, 1);
            }
        };
        vatCountryLayout.setOnClickListener(vatCountryClickListener);
        vatCountryField.setOnClickListener(vatCountryClickListener);

        //Prepare the onClickListener for country (select country)
        View.OnClickListener countryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the VAT listener, but for the billing country and with request code 2.
                Intent intent = new Intent(BillingDataActivity.this, CountryAndLanguageActivity.class);
                intent.putExtra("choose_language", false);
                intent.putExtra("country_code", country.getValue());
                startActivityForResult(intent, 2);
            }
        };
        countryLayout.setOnClickListener(countryClickListener);
        countryField.setOnClickListener(countryClickListener);
    }

    private void watchForChanges() {
        // Only the six text fields get watchers, and each one gets its own BusTextWatcher
        // instance.
        nameField.addTextChangedListener(new BusTextWatcher());
        fiscalNumberField.addTextChangedListener(new BusTextWatcher());

        addressField.addTextChangedListener(new BusTextWatcher());
        cityField.addTextChangedListener(new BusTextWatcher());
        countyField.addTextChangedListener(new BusTextWatcher());
        zipCodeField.addTextChangedListener(new BusTextWatcher());
    }

    @Subscribe
    public void hasChanges(AfterTextChangedEvent event) {
        // Receives both bus events and direct calls from onActivityResult. The button is made
        // visible even when the event's value is false.
        if (event == null) return;

        unsavedChanges = event.getValue();
        editButton.setVisibility(View.VISIBLE);
    }
}
