/*
 * Collects a country, an email and a password with its confirmation, checks them on the device,
 * and sends a registration request through the content manager. The country starts from the
 * activity's current country and can be replaced by the result of a country picker started with
 * request code 1. The chosen code is kept in a field and sent lowercased. A submit click copies
 * the three fields into member fields and validates them, then either shows the validator's
 * message or shows a loading dialog and calls register. Success opens the mail confirmation screen
 * with the account email and finishes this screen, and two clickable spans in the terms text open
 * the terms and privacy pages in a web view.
 */
package pt.brarotor.eos.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.activities._base.EOSBaseWebViewActivity;
import pt.brarotor.eos.activities.options.CountryAndLanguageActivity;
import pt.brarotor.eos.data.models.EOSAccount;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSAccountListener;
import pt.brarotor.eos.utils.AppConfig;
import pt.brarotor.eos.utils.CountryHelper;
import pt.brarotor.eos.utils.FormValidator;
import pt.brarotor.eos.utils.TextViewPlus;

/**
 * Register activity. Allows users to register a new account.
 *
 */
public class RegisterActivity extends BaseActivity
{
    /**
     * Country text view.
     */
    private TextView countryText;

    /**
     * Current country code.
     */
    private String countryCode;

    /**
     * Email text field.
     */
    private TextView emailField;

    /**
     * Password text field.
     */
    private TextView passwordField;

    /**
     * Password confirmation text field.
     */
    private TextView passwordConfirmField;

    /**
     * Terms and conditions link text view.
     */
    private TextViewPlus termsText;

    /**
     * Form error view.
     */
    private TextViewPlus errorText;

    /**
     * Currently registering email.
     */
    private String email;

    /**
     * Currently registering password.
     */
    private String password;

    /**
     * Currently registering password confirmation.
     */
    private String passwordConfirm;


    /**
     * @return The main layout resource id.
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.menu_register;
    }


    /**
     * @return The actionbar view.
     */
    @Override
    protected View createActionBar()
    {
        View actionbar = View.inflate(this, R.layout.actionbar_generic_with_title, null);

        // Back button.
        addDefaultBackButton(actionbar);

        // Title.
        ((TextView) actionbar.findViewById(R.id.actionbar_generic_title_TextViewPlus)).setText(getString(R.string.register_actionbar_lbl));

        // Notifications button (no action on click).
        View notifications = actionbar.findViewById(R.id.actionbar_generic_notifications_ImageView);
        notifications.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        return actionbar;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Enter transition for this screen; onBackPressed sets the matching slide-right pair for
        // leaving.
        overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);

        // Country.
        countryCode = this.getCountry();
        countryText = (TextView) findViewById(R.id.menu_register_country_TextViewPlus);
        // Shows the display name for the starting code; after a picker result the label comes from
        // the returned key instead of this helper.
        countryText.setText(CountryHelper.getCountryName(countryCode));
        findViewById(R.id.menu_register_country_LinearLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(RegisterActivity.this, CountryAndLanguageActivity.class);
                // The picker is opened for country only, preselected on the current code; request
                // code 1 is the value onActivityResult checks before accepting the reply.
                intent.putExtra("choose_language", false);
                intent.putExtra("country_code", countryCode);
                startActivityForResult(intent, 1);
            }
        });


        // Form.
        emailField = (TextView) findViewById(R.id.menu_register_email_ETP);
        passwordField = (TextView) findViewById(R.id.menu_register_pwd_ETP);
        passwordConfirmField = (TextView) findViewById(R.id.menu_register_pwd_confirm_ETP);
        termsText = (TextViewPlus) findViewById(R.id.menu_register_terms_and_conditions_ETP);

        // Must run after termsText is looked up, because setupTermsText writes the spanned text
        // into that view.
        setupTermsText();

        // Register button.
        LinearLayout register = (LinearLayout) findViewById(R.id.menu_register_submit_btn_LinearLayout);
        ((TextViewPlus) register.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus)).setText(getString(R.string.btn_register_account_lbl));
        register.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkFieldsAndRegister();
            }
        });

        // Error.
        errorText = getFormErrorView((LinearLayout) findViewById(R.id.menu_register_error));
        // errorText is assigned just above, so showError cannot be called any earlier in onCreate;
        // the form starts with the error hidden.
        showError(false, null);
    }


    /**
     * Each return to the foreground counts as an opened sign-up for analytics and hides any error
     * left from an earlier visit.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Track.
        MixpanelTracker.getInstance().trackSignupOpened();

        // Init.
        showError(false, null);
    }


    /**
     * Handle the country selection.
     *
     * @param requestCode       Requesting code.
     * @param resultCode        Result code.
     * @param data              Bundle with extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the picker's RESULT_OK reply is used; a cancelled picker leaves countryCode and the
        // label unchanged. The returned model carries the display name as key and the country code
        // as value.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            // Get the selected country.
            EOSKeyValueModel sel = (EOSKeyValueModel) data.getSerializableExtra("return_country_data");

            // Show it.
            countryCode = sel.getValue();
            countryText.setText(sel.getKey());
        }
    }


    /**
     * Handle back button press.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Runs after super.onBackPressed, so the exit slide applies to the back navigation just
        // started.
        overridePendingTransition(R.anim.slide_right_from_minus_100, R.anim.slide_right_from_0);
    }


    /**
     * Check fields and attempt a register.
     */
    private void checkFieldsAndRegister()
    {
        // Get all fields.
        email = emailField.getText().toString();
        // Values are kept in fields so that register, called next, sends exactly the strings that
        // were validated.
        password = passwordField.getText().toString();
        passwordConfirm = passwordConfirmField.getText().toString();

        // Check if valid.
        if (!FormValidator.isValidEmailPasswordConfirmation(email, password, passwordConfirm))
        {
            // The validator is asked for the message with the same three values, so the text shown
            // describes the check that failed.
            showError(true, FormValidator.getPasswordConfirmationError(email, password, passwordConfirm));
        }
        else
        {
            // Clears any earlier error before the request starts, so a stale message is not shown
            // beside the loading dialog.
            showError(false, null);

            // Attempt register.
            register();
        }
    }


    /**
     * Attempt register.
     */
    private void register()
    {
        // Show loading.
        showLoadingDialog();

        // Register.
        EOSContentManager.getInstance().register(email, password, countryCode.toLowerCase(), new EOSAccountListener()
        {
            // The loading dialog is dismissed before either branch, so it does not stay up after a
            // reply of either kind.
            @Override
            public void onResult(EOSAccount account, EOSError error)
            {
                // Hide loading.
                dismissLoadingDialog();


                // Success is judged only by a null error; only then is the account read for its
                // email.
                if (error == null)
                {
                    // Track.
                    MixpanelTracker.getInstance().trackSignedUp();

                    // Open confirmation menu.
                    Intent intent = new Intent(RegisterActivity.this, MailConfirmationActivity.class);
                    intent.putExtra("title", getString(R.string.mail_confirmation_register_actionbar_lbl));
                    intent.putExtra("email", account.getEmail());
                    startActivity(intent);
                    // Finishing removes the registration form, so backing out of the confirmation
                    // screen does not return to the filled fields.
                    finish();
                }
                else
                {
                    // Show register error.
                    showError(true, error.getMessage());
                }
            }
        });
    }


    /**
     * Toggles the error view.
     *
     * @param visible       Boolean.
     * @param errorText     String.
     */
    private void showError(boolean visible, String errorText)
    {
        // The parent container is toggled rather than the text view alone, so everything around
        // the message shows and hides with it; hiding leaves the old text in place until the next
        // show overwrites it.
        if (visible)
        {
            this.errorText.setText(errorText);
            ((View) this.errorText.getParent()).setVisibility(View.VISIBLE);
        }
        else
        {
            ((View) this.errorText.getParent()).setVisibility(View.GONE);
        }
    }


    /**
     * Adds click handlers to the terms and conditions link text.
     */
    private void setupTermsText()
    {
        // Get r_cond string.
        String text = getString(R.string.register_conditions_lbl);

        // Set spannable.
        SpannableString ss = new SpannableString(text);

        // Get substring for t_cond.
        String t_cond = getString(R.string.register_conditions_terms_and_conditions_lbl);

        // Create t_cond clickable span.
        ClickableSpan t_cond_span = new ClickableSpan()
        {
            @Override
            public void onClick(View textView)
            {
                // Open terms and conditions.
                String termsUrl = AppConfig.getTermsAndConditionsUrlFormat();
                // The format holds a [LANG] placeholder that is replaced with the current language
                // lowercased, so a language of PT puts pt into the URL.
                termsUrl = termsUrl.replace("[LANG]", getLanguage().toLowerCase());

                Intent intent = new Intent(RegisterActivity.this, EOSBaseWebViewActivity.class);
                intent.putExtra("title_id", R.string.terms_and_conditions_link);
                intent.putExtra("url", termsUrl);
                // The web view receives a title resource id and the URL, plus flags asking for an
                // accept button and a white action bar.
                intent.putExtra("show_accept_button", true);
                intent.putExtra("use_white_action_bar", true);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                // Draws the link in the app's orange with no underline instead of the default link
                // colour and underline.
                ds.setColor(getResources().getColor(R.color.default_orange));
                ds.setUnderlineText(false);
            }
        };

        // Set span to text.
        int t_cond_start = text.indexOf(t_cond);
        int t_cond_end = text.indexOf(t_cond);
        // The span covers the first occurrence of the label inside the full sentence, from its
        // index to that index plus the label length. For a 10-character label found at index 20
        // the range is 20 to 30. The label must appear in the sentence, since indexOf returns -1
        // otherwise and setSpan rejects a negative start.
        ss.setSpan(t_cond_span, t_cond_start, t_cond_end + t_cond.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Get substring for priv.
        String priv = getString(R.string.register_conditions_privacy_policy_lbl);

        // Create priv clickable span.
        ClickableSpan priv_span = new ClickableSpan()
        {
            @Override
            public void onClick(View textView)
            {
                // Open privacy policy.
                String privacyUrl = AppConfig.getPrivacyPolicyUrlFormat();
                // Here the language replaces [LANG] as returned, without the lowercasing used for
                // the terms URL.
                privacyUrl = privacyUrl.replace("[LANG]", getLanguage());

                Intent intent = new Intent(RegisterActivity.this, EOSBaseWebViewActivity.class);
                intent.putExtra("title_id", R.string.privacy_link);
                intent.putExtra("url", privacyUrl);
                intent.putExtra("show_accept_button", true);
                intent.putExtra("use_white_action_bar", true);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                ds.setColor(getResources().getColor(R.color.default_orange));
                ds.setUnderlineText(false);
            }
        };

        // Set span to text.
        int priv_start = text.indexOf(priv);
        int priv_end = text.indexOf(priv);
        // Same range rule as the terms span; each span is placed at the first occurrence of its
        // own label, so the two labels must both appear in the sentence.
        ss.setSpan(priv_span, priv_start, priv_end + priv.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Apply to text view.
        termsText.setText(ss);
        // LinkMovementMethod routes touches on the text to the ClickableSpan onClick handlers;
        // without it the spans would only change how the text is drawn.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
