/*
 * Runs a form for adding a vehicle (plate, country and description) or, with an existing vehicle,
 * changing its description. Each text change re-reads the inputs into number and comment, then
 * posts an AfterTextChangedEvent on the shared bus. hasChanges receives it, records pending
 * changes and shows the save button, which refreshFormState hides again while the plate or country
 * is empty. Saving either adds a new vehicle or edits the stored copy through EOSContentManager,
 * and success returns RESULT_OK and closes the screen. The bus registration in onCreate is paired
 * with the unregister in onDestroy.
 */
package pt.brarotor.eos.activities.vehicles;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.rey.material.widget.Switch;

import libs.com.blissapplications.android.utils.StringUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.activities.options.CountryAndLanguageActivity;
import pt.brarotor.eos.flag.AfterTextChangedEvent;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSVehicleListener;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.storage.analytics.ScreenContext;
import pt.brarotor.eos.utils.BusProvider;
import pt.brarotor.eos.utils.CountryHelper;
import pt.brarotor.eos.utils.TextViewPlus;

public class VehicleDetailActivity extends BaseActivity {


    private TextViewPlus saveButton;
    private TextView titleView;
    private LinearLayout countryLayout;
    private TextView countryText;
    private EditText numberInput;
    private EditText descriptionInput;
    private Switch autoPaymentSwitch;
    /**
     * True when the intent asks to add a vehicle, in either the plain or the parking-meter flow;
     * only then can the plate and country be set.
     */
    private boolean addMode;
    /**
     * True only with the edit flag and a passed vehicle; together with pending changes it makes
     * back ask to save or discard.
     */
    private boolean editMode;
    /**
     * Set from the last bus event; every post in this class carries true, so after the first
     * change it stays true.
     */
    private boolean hasPendingChanges;

    private EOSVehicle vehicle;
    /**
     * Snapshots of the inputs taken by refreshFormState; saveVehicle reads these rather than the
     * fields, so they are only as fresh as the last refresh.
     */
    private String number;
    private String comment;
    /**
     * Starts from getCountry() and is replaced by the picker's result; an empty code keeps the
     * save button hidden.
     */
    private String countryCode;

    @Override
    protected int getLayoutId() {
        return R.layout.menu_vehicle_detail;
    }

    @Override
    protected View createActionBar() {
        View v = View.inflate(this, R.layout.actionbar_generic_with_title_and_edit, null);
        titleView = (TextView) v.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        titleView.setText(getString(R.string.vehicle_detail_actionbar_for_add_lbl));

        // The add_vehicle_alt flag marks the parking-meter flow, which gets the white action bar
        // theme with coloured back and save controls.
        if (getIntent() != null && getIntent().getBooleanExtra("add_vehicle_alt", false)) {
            setTheme(R.style.TelpakTheme_ActionBar_White);
            addBackButton(v, getResources().getColor(R.color.default_orange));
            setupActionBarEdit(v, getResources().getColor(R.color.txt_dark_grey));
            titleView.setTextColor(getResources().getColor(R.color.txt_dark_grey));

        } else {
            addDefaultBackButton(v);
            setupActionBarEdit(v, null);
        }
        return v;
    }

    /**
     * The save button starts hidden and appears only once a form change arrives. Any non-null
     * color turns its text dark grey.
     */
    private void setupActionBarEdit(View v, Integer color) {
        saveButton = (TextViewPlus) v.findViewById(R.id.actionbar_generic_edit_TextViewPlus);
        saveButton.setVisibility(View.GONE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveVehicle();
            }
        });
        saveButton.setText(R.string.generic_save);
        if (color != null) {
            saveButton.setTextColor(getResources().getColor(R.color.txt_dark_grey));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getBus().register(this);
        this.overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);

        // Read before the country text is bound, so the field and the save check start out with a
        // country.
        countryCode = getCountry();

        numberInput = bindFormItem((LinearLayout) findViewById(R.id.menu_vehicle_detail_number), getString(R.string.vehicle_detail_number_hint_lbl));
        numberInput.setFocusableInTouchMode(true);
        // Typed plates are upper-cased here, and saveVehicle upper-cases the number again on
        // save.
        numberInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        descriptionInput = bindFormItem((LinearLayout) findViewById(R.id.menu_vehicle_detail_description), getString(R.string.vehicle_detail_desc_hint));
        descriptionInput.setFocusableInTouchMode(true);
        descriptionInput.setHint(getString(R.string.vehicle_information_hint_name));
        // The visible-password variation together with no-suggestions keeps the keyboard from
        // offering suggestions for the description. That variation switches a text field to a
        // monospace font, so the form's font is put back.
        Typeface font = descriptionInput.getTypeface();
        descriptionInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        descriptionInput.setTypeface(font);
        // Tapping either the country row or its text opens the picker with request code 1, which
        // onActivityResult matches. The current code is passed so the picker can start from it.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(VehicleDetailActivity.this, CountryAndLanguageActivity.class);
                i.putExtra("use_white_action_bar", false);
                i.putExtra("choose_language", false);
                i.putExtra("country_code", countryCode);
                i.putExtra("country_fitler", 1);
                startActivityForResult(i, 1);
            }
        };

        countryLayout = (LinearLayout) findViewById(R.id.menu_vehicle_detail_country);
        countryLayout.setOnClickListener(clickListener);

        countryText = bindFormItem(countryLayout, getString(R.string.vehicle_detail_country_hint_lbl));
        countryText.setText(CountryHelper.getCountryName(countryCode));
        countryText.setOnClickListener(clickListener);

        // Hide the auto payment layout
        View autoLayout = findViewById(R.id.menu_vehicle_detail_auto_payment);
        autoLayout.setVisibility(View.GONE);

        TextViewPlus labelAutoPayment = (TextViewPlus) findViewById(R.id.global_form_item_with_switcher_title);
        labelAutoPayment.setText(R.string.vehicle_detail_auto_lbl);
        labelAutoPayment.setVisibility(View.GONE);

        // The switch stays hidden, but saveVehicle still reads it, so the vehicle's own auto-debit
        // value (or false when adding) is what gets saved.
        autoPaymentSwitch = (Switch) findViewById(R.id.global_form_item_with_switcher_switch);
        autoPaymentSwitch.setVisibility(View.GONE);

        if (getIntent() != null) {
            vehicle = (EOSVehicle) getIntent().getSerializableExtra("vehicle");
            // if the key exists or add_vehicle_alt key exists for parking meter selection
            addMode = getIntent().getBooleanExtra("add_vehicle", false) || getIntent().getBooleanExtra("add_vehicle_alt", false);

            // Edit mode needs the edit flag and an existing vehicle.
            editMode = getIntent().getBooleanExtra("edit_vehicle", false) && vehicle != null;
            titleView.setText(addMode ? getString(R.string.vehicle_detail_actionbar_for_add_lbl) : getString(R.string.vehicle_detail_actionbar_for_edit_lbl));
            // Plate and country are locked unless adding; with neither flag set the description is
            // locked too, leaving a read-only view.
            numberInput.setEnabled(addMode);
            numberInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            countryLayout.setEnabled(addMode);
            countryLayout.setVisibility(addMode ? View.VISIBLE : View.GONE);
            descriptionInput.setEnabled(addMode || editMode);

            if (editMode) {
                descriptionInput.requestFocus();
            }

            autoPaymentSwitch.setEnabled(false);
            autoPaymentSwitch.setChecked(false);
            // Any touch posts a change event, even on the disabled switch; the touch is consumed
            // only when neither adding nor editing.
            autoPaymentSwitch.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Force onChange event to be called.
                    BusProvider.getBus().post(new AfterTextChangedEvent(true));
                    return !addMode && !editMode;
                }
            });

            if (vehicle != null) {
                // These setText calls run before addFormWatchers, so prefilling posts no change
                // event and does not mark the form as changed. vehicle.comment must be non-null
                // because its length places the cursor.
                numberInput.setText(vehicle.number);
                descriptionInput.setText(vehicle.comment);
                autoPaymentSwitch.setChecked(vehicle.automatic_debit_authorized);
                descriptionInput.setSelection(vehicle.comment.length());

                // hide image view
                setEditTextFilter(numberInput, new PorterDuffColorFilter(0, PorterDuff.Mode.CLEAR));
                numberInput.setTextColor(getResources().getColor(R.color.txt_dark_grey));
            }


        }

        // Hide the save button while the form is incomplete.
        refreshFormState();
        addFormWatchers();
    }

    private void addFormWatchers() {

        // Listeners for every change on the form.
        numberInput.addTextChangedListener(createTextWatcher());
        descriptionInput.addTextChangedListener(createTextWatcher());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MixpanelTracker.getInstance().trackNewVehicleOpened();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the picker must return return_country_data: its value becomes the country
        // code and its key the shown name.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            EOSKeyValueModel model = (EOSKeyValueModel) data.getSerializableExtra("return_country_data");
            countryCode = model.getValue();
            countryText.setText(model.getKey());
        }
    }

    @Override
    public void onBackPressed() {
        // Only edit mode with pending changes asks before leaving; add mode and unchanged edits
        // close at once.
        if (editMode && hasPendingChanges) {
            showSaveDiscardDialog();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
        }
    }

    private void saveVehicle() {
        boolean autoPayment = autoPaymentSwitch.isChecked();

        if (addMode) {
            EOSVehicle addVehicle = new EOSVehicle(number.toUpperCase(), comment, autoPayment, countryCode);

            submitNewVehicle(addVehicle);
        } else {
            // Edit the stored copy of the vehicle.
            EOSVehicle updatedVehicle = EOSContentManager.getInstance().getVehicle(vehicle.getToken());
            updatedVehicle.setComment(comment);
            updatedVehicle.setAutomatic_debit_authorized(autoPayment);

            updateVehicleRecord(updatedVehicle);
        }

    }


    @Override
    protected void onSaveDialogSave() {
        // The activity closes only if the update then succeeds; on error it stays open with the
        // message shown.
        super.onSaveDialogSave();
        saveVehicle();
    }

    @Override
    protected void onSaveDialogDiscard() {
        // Disable editing mode will allow back to finish this activity
        editMode = false;
        super.onSaveDialogDiscard();
    }

    /**
     * Creates a watcher that tracks the edit-text changes.
     */
    private TextWatcher createTextWatcher() {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // refreshFormState runs first so the snapshots are current before the event reaches
            // hasChanges, which shows the button and then refreshes again.
            public void afterTextChanged(Editable s) {
                refreshFormState(); // re-read the form fields
                BusProvider.getBus().post(new AfterTextChangedEvent(true));
            }
        };
    }

    /**
     * Only ever hides the save button; showing it is left to hasChanges. Example: an empty number
     * or no country gives canSave false and hides it, while a filled form leaves the button as it
     * was.
     */
    private void refreshFormState() {
        number = numberInput.getText().toString();
        comment = descriptionInput.getText().toString();

        // Both the number and the country must be filled in.
        boolean canSave = !StringUtils.isEmpty(number) && !StringUtils.isEmpty(countryCode);

        // Hide the save button while the form is incomplete.
        if (!canSave && saveButton != null) {
            saveButton.setVisibility(View.GONE);
        }
    }

    /**
     * On success the result goes to analytics, RESULT_OK is set and the screen closes, and
     * VehiclesActivity answers that result by reloading. An error typed invalid_plate gets the
     * country-specific dialog; any other error shows its message.
     */
    public void submitNewVehicle(EOSVehicle vehicle) {
        showLoadingDialog();
        EOSContentManager.getInstance().addVehicle(vehicle, new EOSVehicleListener() {
            @Override
            public void onResult(EOSVehicle result, EOSError error) {
                dismissLoadingDialog();

                if (error == null) {
                    MixpanelTracker.getInstance().trackVehicleCreated(ScreenContext.Vehicles, result);
                    setResult(Activity.RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
                } else {
                    if (error.getType().equals("invalid_plate")) {
                        showInvalidPlateDialog();
                    } else {
                        showErrorDialog(error.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Same flow as submitNewVehicle but for an edited vehicle; analytics gets the edited object
     * that was sent, not the returned result.
     */
    private void updateVehicleRecord(final EOSVehicle vehicle) {
        showLoadingDialog();
        EOSContentManager.getInstance().updateVehicle(vehicle, new EOSVehicleListener() {
            @Override
            public void onResult(EOSVehicle result, EOSError error) {
                dismissLoadingDialog();

                if (error == null) {
                    MixpanelTracker.getInstance().trackVehicleUpdated(vehicle);
                    setResult(Activity.RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
                } else {
                    showErrorDialog(error.getMessage());
                }
            }
        });
    }

    /**
     * The [VALUE] placeholder in the message is replaced by the selected country's name, and the
     * single button only closes the dialog.
     */
    private void showInvalidPlateDialog() {
        // Show error message and pass in the selected country name.
        showErrorMessage(getString(R.string.vehicle_setup_save_plate_invalid_message).replace("[VALUE]", CountryHelper.getCountryName(countryCode)),
                getString(R.string.vehicle_setup_save_plate_as_pt_dialog_button_back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // An IllegalArgumentException from dismiss is printed instead of being
                        // thrown on.
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Takes the event's flag as the pending state. The save button is shown for any non-null
     * event, even when the flag is false, unless refreshFormState finds the form incomplete.
     */
    @Subscribe
    public void hasChanges(AfterTextChangedEvent afterTextChangedEvent) {
        if (afterTextChangedEvent != null) {
            hasPendingChanges = afterTextChangedEvent.getValue();

            if (saveButton != null) {
                // Show save button on the actionbar
                saveButton.setVisibility(View.VISIBLE);
                refreshFormState();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Paired with the register in onCreate, so the bus stops delivering events to this
        // activity once it is destroyed.
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }

}
