/*
 * Abstract base for the app's screens. onCreate asks the subclass for an action bar view and a
 * layout id, requests the window features before any content is set, and caches the stored country
 * and language. On each resume it compares that cache with PreferencesStore and calls the
 * onLocaleChanged hook when either value differs. It then closes screens that need an account when
 * none is stored. The other methods are helpers for subclasses: a single reusable progress
 * overlay, alert dialogs that are skipped while the activity is finishing, a lazily bound inline
 * error view, back buttons in a custom action bar, and form-item binding.
 */
package pt.brarotor.eos.activities._base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import libs.com.blissapplications.android.utils.LogUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities.DashboardActivity;
import pt.brarotor.eos.activities.HomeOnBoardingActivity;
import pt.brarotor.eos.activities.LoginActivity;
import pt.brarotor.eos.activities.MailConfirmationActivity;
import pt.brarotor.eos.activities.RecoverPwdActivity;
import pt.brarotor.eos.activities.RegisterActivity;
import pt.brarotor.eos.activities.SplashActivity;
import pt.brarotor.eos.activities.options.CountryAndLanguageActivity;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSSuicideNoteListener;
import pt.brarotor.eos.rest.api.responseobjects.EOSSuicideNoteResponse;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.utils.EditTextPlus;
import pt.brarotor.eos.utils.TextViewPlus;
import pt.brarotor.eos.utils.ViewAnimations;

/**
 * Subclasses implement getLayoutId and createActionBar, which onCreate calls in that reverse
 * order: createActionBar first, before the window features are requested and before
 * super.onCreate, then getLayoutId for setContentView.
 */
public abstract class BaseActivity extends ActionBarActivity
{
    /**
     * The custom view returned by createActionBar in onCreate, or null when the screen has none;
     * setActionBarView does not replace it, so getActionBarView keeps returning this first view.
     */
    private View actionBarView;

    /**
     * Created on the first showErrorView call rather than in onCreate, so screens that never show
     * the error view need not contain its layout.
     */
    private ErrorViews errorViews = null;
    /**
     * Holds the most recent overlay; showProgressDialog dismisses it before replacing the
     * reference, and dismissLoadingDialog leaves the reference set after dismissing.
     */
    private ProgressDialog progressDialog;

    /**
     * Country code and lowercased language read from PreferencesStore in onCreate; onResume
     * compares them with the stored values to detect a change made while this screen was not
     * visible.
     */
    private String country;
    private String language;

    /**
     * Layout passed to setContentView in onCreate, after the window features have been requested.
     */
    protected abstract int getLayoutId();

    /**
     * Called first in onCreate, before setContentView, so an implementation cannot use views of
     * the content layout; returning null gives a window with no title bar.
     */
    protected abstract View createActionBar();

    //region Life Cycle
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Creates ActionBar with a custom view
        actionBarView = createActionBar();
        // Window features must be requested before super.onCreate and setContentView; requesting
        // them after the content is set makes the platform throw.
        if(actionBarView != null)
        {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }
        else
        {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Keeps the soft keyboard closed when the screen opens, even if a text field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setupActionBar(actionBarView);

        // Cached so onResume can tell whether the stored locale changed while this screen was in
        // the background.
        setCountry(PreferencesStore.getInstance().getCountryCode());
        setLanguage(PreferencesStore.getInstance().getLanguage().toLowerCase());
    }

    @Override protected void onResume()
    {
        super.onResume();
        // equalsIgnoreCase makes case irrelevant, so a cached "en" against a stored "EN" counts as
        // no change; only a different country or language refreshes the cache and calls
        // onLocaleChanged.
        if(!getCountry().equalsIgnoreCase(PreferencesStore.getInstance().getCountryCode()) || !getLanguage().equalsIgnoreCase(PreferencesStore.getInstance().getLanguage().toLowerCase()))
        {
            setCountry(PreferencesStore.getInstance().getCountryCode());
            setLanguage(PreferencesStore.getInstance().getLanguage().toLowerCase());
            // The cache is updated before the hook, so an override that reads getCountry or
            // getLanguage sees the new values.
            onLocaleChanged();
        }

        // Runs on every resume, after the locale check, so a screen that comes back to the front
        // after the account was removed is closed.
        checkLoginState();
    }
    //endregion

    //region Utility
    protected void onLocaleChanged()
    {

    }

    /**
     * Asks EOSContentManager for the note with a callback. Only when the call returns no error and
     * a response with date_reached set does it show a two-choice dialog. The install button opens
     * response.android_link with ACTION_VIEW, and the ignore button just dismisses the dialog.
     */
    protected void checkSuicideNote()
    {
        EOSContentManager.getInstance().getSuicideNote(new EOSSuicideNoteListener()
        {
            @Override public void onResult(EOSSuicideNoteResponse result, EOSError error)
            {
                onSuicideNote(result, error);
            }

            public void onSuicideNote(final EOSSuicideNoteResponse response, EOSError error)
            {
                // An error, a null response or date_reached false shows nothing.
                if(error == null && response != null && response.date_reached)
                {
                    showTwoChoiceDialog(getString(R.string.suicide_note_title), getString(R.string.suicide_note_message), getString(R.string.suicide_note_install), getString(R.string.suicide_note_ignore), new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            // The link is handed to whichever app handles ACTION_VIEW for that
                            // URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.android_link));
                            startActivity(intent);
                        }
                    }, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Closes this screen when no account is stored, unless it is one of the screens listed below
     * that must work before login: login, splash, register, password recovery, mail confirmation,
     * country and language, the web view and onboarding.
     */
    @SuppressWarnings("all")
    private void checkLoginState()
    {
        if(PreferencesStore.getInstance().getAccount() == null && !(this instanceof LoginActivity) && !(this instanceof SplashActivity) && !(this instanceof RegisterActivity) && !(this instanceof RecoverPwdActivity) && !(this instanceof MailConfirmationActivity) && !(this instanceof CountryAndLanguageActivity) && !(this instanceof EOSBaseWebViewActivity) && !(this instanceof HomeOnBoardingActivity))
        {
            // Only the dashboard opens the login screen before closing; any other screen just
            // finishes, revealing whatever lies below it in the back stack.
            if((this instanceof DashboardActivity))
            {
                startActivity(new Intent(this, LoginActivity.class));
            }
            finish();
        }
    }

    //region ActionBar Utility
    private void setupActionBar(View actionBarView)
    {
        // Skipped when there is no custom view or the theme gives no support action bar. After
        // setCustomView the view's parent is the support Toolbar, whose content insets are zeroed
        // so the custom view spans the full width.
        if(actionBarView != null && getSupportActionBar() != null)
        {
            getSupportActionBar().setCustomView(actionBarView, new android.support.v7.app.ActionBar.LayoutParams(android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT, android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT));
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            ((Toolbar) actionBarView.getParent()).setContentInsetsAbsolute(0, 0);
        }
    }

    /**
     * Installs another custom view in the action bar without updating the actionBarView field, so
     * getActionBarView still returns the view from createActionBar.
     */
    protected void setActionBarView(View actionBarView)
    {
        setupActionBar(actionBarView);
    }

    protected View getActionBarView()
    {
        return actionBarView;
    }
    //endregion
    //endregion

    //region Utility
    protected void hideKeyboard(View view)
    {
        // With no view given, the focused view supplies the window token; if nothing has focus,
        // the resulting NullPointerException is caught and logged instead of crashing.
        if(view == null)
        {
            view = getCurrentFocus();
        }

        try
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch(NullPointerException e)
        {
            LogUtils.logThrowable("HIDE_KEYBOARD", "Couldn't hide keyboard", e);
        }
    }

    /**
     * Compares the cached country code case-sensitively, so it is true only for exactly "PT".
     */
    protected boolean isPortugal()
    {
        return getCountry().equals("PT");
    }

    protected String getCountry()
    {
        return country;
    }

    protected void setCountry(String country)
    {
        this.country = country;
    }

    protected String getLanguage()
    {
        // Returns the value passed to setLanguage, which onCreate and onResume fill with the
        // lowercased stored language.
        return language;
    }

    protected void setLanguage(String language)
    {
        this.language = language;
    }
    //endregion

    //region Error view
    private void initErrorViews()
    {
        // Assigned before the lookups, so showErrorView does not call this again even if the
        // lookups fail.
        errorViews = new ErrorViews();
        try
        {
            // Looks up the views of the included global error layout; a missing view leaves its
            // field null, while a view of the wrong type throws ClassCastException, which is
            // caught and logged.
            errorViews.errorLayout = (RelativeLayout) findViewById(R.id.error);
            errorViews.errorText = (TextViewPlus) findViewById(R.id.text);
            errorViews.errorButton = (LinearLayout) findViewById(R.id.button);
        }
        catch(Exception e)
        {
            LogUtils.logMessage("telpark_log", "is @layout/global_error being included?");
        }
    }
    //endregion

    //region Loading dialog
    protected void showLoadingDialog()
    {
        // Uses the loading text and no cancel listener, so the user cannot cancel the overlay.
        showProgressDialog(getString(R.string.loading), null);
    }

    protected void showProgressDialog(String message, DialogInterface.OnCancelListener cancelListener)
    {
        //noinspection ConstantConditions
        if(isFinishing())
        {
            // Nothing is shown on a finishing activity, because the dialog would attach a window
            // to an activity that is going away.
            return;
        }

        // Keeps at most one overlay on screen; without this, repeated calls would stack dialogs
        // and lose the reference to the earlier ones.
        dismissLoadingDialog();

        progressDialog = new ProgressDialog(this, R.style.TelpakTheme_LoadingDialog);
        progressDialog.setCancelable(false);
        // ProgressDialog builds its own content when first shown, so the custom overlay layout is
        // set after show to replace it, and the window is stretched to fill the screen.
        progressDialog.show();
        progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressDialog.setContentView(R.layout.global_loading_overlay);

        ImageView icon = (ImageView) progressDialog.findViewById(R.id.global_loading_overlay_icon_ImageView);
        icon.startAnimation(ViewAnimations.createLoadingAnimation());

        TextView lblTextViewPlus = (TextView) progressDialog.findViewById(R.id.global_loading_overlay_lbl_TextViewPlus);
        // If the overlay layout has no label view, the text goes to the ProgressDialog message
        // instead.
        if(lblTextViewPlus != null)
        {
            lblTextViewPlus.setText(message);
        }
        else
        {
            progressDialog.setMessage(message);
        }

        // The overlay becomes cancelable, for example with back, only when the caller supplies a
        // cancel listener.
        if(cancelListener != null)
        {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(cancelListener);
        }
    }

    protected void dismissLoadingDialog()
    {
        // Does nothing if no overlay was ever shown; the reference is kept, so a second call
        // dismisses the same dialog again.
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }
    //endregion

    //region Simple global error
    protected void showErrorView(View.OnClickListener onRetryButtonListener)
    {
        // Bound on first use; later calls reuse the same view references.
        if(errorViews == null)
        {
            initErrorViews();
        }

        // Replaces any earlier retry listener on each call before making the error layout visible.
        errorViews.errorButton.setOnClickListener(onRetryButtonListener);
        errorViews.errorLayout.setVisibility(View.VISIBLE);
    }

    protected void showErrorDialog(String message)
    {
        // The empty listener means the OK button only closes the dialog.
        showErrorMessage(message, getString(R.string.dialog_error_ok), new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
            }
        });
    }

    protected void showErrorMessage(String message, String btnText, DialogInterface.OnClickListener okListener)
    {
        //noinspection ConstantConditions
        if(isFinishing())
        {
            return;
        }

        // The title is always the generic error title; only the message and the button label vary.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(R.string.dialog_error_title);
        builder.setPositiveButton(btnText, okListener);
        builder.create().show();
    }

    protected void showSuccessDialog(String message, DialogInterface.OnClickListener okListener)
    {
        //noinspection ConstantConditions
        if(isFinishing())
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(R.string.dialog_success_title);
        // The button label is fixed here, unlike showErrorMessage, where the caller supplies it.
        builder.setPositiveButton(R.string.dialog_success_ok, okListener);
        builder.create().show();
    }

    protected void showTwoChoiceDialog(String title, String message, String posButton, String negButton, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
    {
        //noinspection ConstantConditions
        if(isFinishing())
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(posButton, okListener);
        // The second choice is a neutral button, not a negative one, and runs cancelListener when
        // pressed; the dialog stays cancelable, so back closes it without calling either listener.
        builder.setNeutralButton(negButton, cancelListener);
        builder.create().show();
    }

    protected void showNonCancelableDialog(String title, String message, String posButton, String negButton, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
    {
        // noinspection ConstantConditions
        if(isFinishing())
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(posButton, okListener);
        builder.setNeutralButton(negButton, cancelListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Both flags are set on the created dialog after show; together they stop back and taps
        // outside the dialog from closing it, so the user must press a button.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Save calls onSaveDialogSave and discard calls onSaveDialogDiscard, both of which subclasses
     * can override.
     */
    protected void showSaveDiscardDialog()
    {
        DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                onSaveDialogSave();
            }
        };

        DialogInterface.OnClickListener discardListener = new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                onSaveDialogDiscard();
            }
        };

        showTwoChoiceDialog(
                getString(R.string.save_discard_dialog_title),
                getString(R.string.save_discard_dialog_message),
                getString(R.string.save_discard_dialog_save_btn),
                getString(R.string.save_discard_dialog_discard_btn),
                saveListener,
                discardListener
        );
    }
    //endregion

    protected void onSaveDialogSave()
    {
        // The default save action only closes the loading overlay.
        dismissLoadingDialog();
    }

    protected void onSaveDialogDiscard()
    {
        // The default discard action leaves the screen through the normal back handling.
        onBackPressed();
    }

    protected View addDefaultBackButton(View actionBarView)
    {
        // -1 is the no-tint value that addBackButtonWithIcon checks before applying a color
        // filter.
        return addBackButton(actionBarView, -1);
    }

    protected View addBackButton(View actionBarView, int color)
    {
        // Uses the generic back image view and the default back icon; color is applied as a tint
        // unless it is -1.
        return addBackButtonWithIcon(actionBarView, R.id.actionbar_generic_back_ImageView, R.drawable.icn_actionbar_back, color);
    }

    protected View addPlainBackButtonWithIcon(View actionBarView, int backButtonId, int imageId)
    {
        return addBackButtonWithIcon(actionBarView, backButtonId, imageId, -1);
    }

    protected View addBackButtonWithIcon(View actionBarView, int backButtonId, int imageId, int tint)
    {
        // The click area is always the generic back layout, whatever backButtonId is; backButtonId
        // only picks the image view that gets the icon, and both lookups expect those views in the
        // given action bar.
        View backBtn = actionBarView.findViewById(R.id.actionbar_generic_back_LinearLayout);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                onBackPressed();
            }
        });

        ImageView imageView = (ImageView) actionBarView.findViewById(backButtonId);
        imageView.setImageResource(imageId);
        if(tint != -1)
        {
            imageView.setColorFilter(tint);
        }

        // Returns the icon view, not the click area.
        return imageView;
    }

    /**
     * Sets the label and returns the value field made non-focusable, so tapping it does not open
     * the keyboard for typing.
     */
    protected EditTextPlus bindFormItem(LinearLayout formItem, String keyText)
    {
        ((TextViewPlus) formItem.findViewById(R.id.global_form_item_key)).setText(keyText);

        EditTextPlus editText = (EditTextPlus) formItem.findViewById(R.id.global_form_item_value);
        editText.setFocusable(false);

        return editText;
    }

    /**
     * Works like bindFormItem and adds an icon, which is set as the image view's background rather
     * than its image.
     */
    protected EditTextPlus bindFormItemWithIcon(LinearLayout formItem, String keyText, int iconRes)
    {
        ((TextViewPlus) formItem.findViewById(R.id.global_form_item_key)).setText(keyText);

        EditTextPlus editText = (EditTextPlus) formItem.findViewById(R.id.global_form_item_value);
        editText.setFocusable(false);

        ((ImageView) formItem.findViewById(R.id.global_form_item_image)).setBackgroundResource(iconRes);

        return editText;
    }

    protected TextViewPlus getFormErrorView(LinearLayout formItem)
    {
        return (TextViewPlus) formItem.findViewById(R.id.global_form_error_description);
    }


    /**
     * Applies the filter to the field's background drawable, not to its text.
     */
    protected void setEditTextFilter(EditText editText, PorterDuffColorFilter filter)
    {
        editText.getBackground().setColorFilter(filter);
    }

    /* Private classes
        ----------------------------------------------------------------------------------------- */

    private class ErrorViews
    {
        /**
         * Filled by initErrorViews from the error, text and button ids of the included error
         * layout.
         */
        RelativeLayout errorLayout;
        TextViewPlus errorText;
        LinearLayout errorButton;
    }
}
