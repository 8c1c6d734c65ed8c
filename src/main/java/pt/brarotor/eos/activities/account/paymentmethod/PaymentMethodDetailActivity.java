package pt.brarotor.eos.activities.account.paymentmethod;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import libs.com.blissapplications.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.data.enums.EOSResponseType;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSRestApi;
import pt.brarotor.eos.rest.EOSRestConstants;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.utils.AppConfig;

/**
 * Payment Details activity -
 * <p/>
 * This activity allows to setup the payment details
 */
public class PaymentMethodDetailActivity extends BaseActivity {
    //UTILS
    private WebView webView;
    /**
     * Shared with the page as its JavaScript interface. The listener set on it decides what
     * happens to the next response pushed in.
     */
    private HtmlBridge jsBridge;

    /**
     * URL-encoded tokens that are substituted into the template. They stay null if encoding
     * throws.
     */
    private String accountToken;
    private String userSessionToken;
    private String locale;

    private Map<String, String> headers;

    /**
     * Returns the resource layout ID that will be associated with this activity.
     *
     * @return The layout ID associated.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.global_web_view;
    }

    /**
     * Creates the action bar associated with this activity.
     *
     * @return The content view of this action bar.
     */
    @Override
    protected View createActionBar() {
        // Inflate the action bar.
        View actionBar = View.inflate(this, R.layout.actionbar_generic_with_title, null);

        // Setup the default back button
        addDefaultBackButton(actionBar);

        // Disable the notifications button
        actionBar.findViewById(R.id.actionbar_generic_notifications_ImageView).setVisibility(View.GONE);

        // Change the title
        ((TextView) actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus))
                .setText(getString(R.string.menu_account_payment_method));

        return actionBar;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
    }

    /**
     * Returns RESULT_OK with the OK response type name under "RESPONSE_TYPE_ID", so the caller can
     * tell the card was set up. It then closes with the same right-slide exit as the back button.
     */
    private void finishWithSuccess() {
        Intent i = new Intent();
        i.putExtra("RESPONSE_TYPE_ID", EOSResponseType.OK.getName());
        setResult(RESULT_OK, i);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
    }

    /**
     * A true "edit_payment" extra gives a sideways entry slide. Without it, or without an intent,
     * the screen slides up. The form is then built and loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Run the entry animation
        if (getIntent() != null
                && getIntent().getBooleanExtra("edit_payment", false))
            overridePendingTransition(R.anim.slide_left_from_100, R.anim.stay);
        else
            overridePendingTransition(R.anim.slide_up_from_100, R.anim.stay);

        // Initialise the web view and load the form
        setupWebView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @SuppressLint("SetJavaScriptEnabled")
    /**
     * Sets up the web view and the JavaScript bridge, then loads the payment form.
     */
    private void setupWebView() {
        // JavaScript, the client and the bridge are all in place before loadFormPage runs at the
        // end, so the first page load already has them.
        webView = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // need JavaScript
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);

        // Turns off saved form data on the one manufacturer that disableFormSaveOnZte checks. Its
        // return value is not needed here.
        disableFormSaveOnZte(webView);

        webView.setWebViewClient(new PaymentWebViewClient());

        jsBridge = new HtmlBridge();
        // The name "Android" must match window.Android in the javascript: URL built by
        // requestHtmlFromPage.
        webView.addJavascriptInterface(jsBridge, "Android");

        // Both tokens are URL-encoded as UTF-8 before they reach the template and the header. If
        // encoding throws, only the trace is printed and the fields keep their previous values,
        // which are null on first setup.
        try {
            userSessionToken = URLEncoder.encode(EOSContentManager.getInstance().getUserSessionToken(), "UTF-8");
            accountToken = URLEncoder.encode(EOSContentManager.getInstance().getAccountToken(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-type", "application/x-www-form-urlencoded; charset=utf-8");
        headers.put("X-EOS-USER-TOKEN", userSessionToken);
        headers.put("X-EOS-CLIENT-TOKEN", EOSRestApi.EOS_TOKEN_VALUE);

        loadFormPage();
    }

    /**
     * Returns true only when Build.MANUFACTURER exactly equals the checked string, after it
     * disables form-data saving and clears any stored form data. On every other device nothing
     * changes and it returns false.
     */
    public static boolean disableFormSaveOnZte(WebView webview) {
        boolean result = false;
        if ("ZTE".equals(Build.MANUFACTURER)) {
            webview.getSettings().setSaveFormData(false);
            webview.clearFormData();
            result = true;
        }
        return result;
    }

    /**
     * Rebuilds the page from the asset on each call, so calling it after an error resets the form.
     * The language is re-read each time and lowercased, e.g. "EN" becomes "en".
     */
    private void loadFormPage() {
        locale = PreferencesStore.getInstance().getAccount().getLanguage().getValue().toLowerCase();
        // Each placeholder is replaced everywhere it appears, and @URL always becomes the relative
        // path m/credit_card.
        final String page = readFirstFormHtml()
                .replace("@URL", "m/credit_card")
                .replace("@ACCOUNT_TOKEN", accountToken)
                .replace("@EOS_USER_TOKEN", userSessionToken)
                .replace("@EOS_LOCALE", locale);

        // Posted to the UI thread because loadFormPage is also reached from the bridge listener,
        // which is invoked from a @JavascriptInterface method and so runs off the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The REST base URL serves as the page origin, so relative paths such as
                // m/credit_card resolve against it.
                webView.loadDataWithBaseURL(EOSRestConstants.BASE_URL, page, "text/html", null, null);
            }
        });
    }

    /**
     * Reads the whole template with one read into a buffer sized by available(), then decodes it
     * with the platform default charset. On IOException it prints the trace and returns null.
     */
    private String readFirstFormHtml() {
        String html = null;
        try {
            InputStream is = getAssets().open("PaymentMethodDetailFirstForm.html");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            html = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return html;
    }

    /**
     * The listener is set before the script runs because setHTML notifies it at once. If the page
     * has no element with class 'response', the script throws and the listener is never called.
     */
    private void requestHtmlFromPage(HtmlLoadListener listener) {
        jsBridge.setListener(listener);
        webView.loadUrl("javascript:window.Android.setHTML(document.getElementsByClassName('response')[0].innerHTML);");
    }

    private class PaymentWebViewClient extends WebViewClient {


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * By default, the load is cancelled when the certificate check fails.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            final String[] parts = url.split("://");
            if (parts == null || parts.length < 2)
                return false;
            final String first = parts[0];
            final String second = parts[1];
            if (!first.equals("eos") || !second.equals("credit_card")) {
                // This single http page triggers a form reload, yet false is still returned, so
                // the WebView also proceeds with its own navigation.
                if (first.equals("http") && second.equals("test.parking.example/parking/")) {
                    loadFormPage();
                }
                return false;
            }

            requestHtmlFromPage(new HtmlLoadListener() {
                @Override
                public void onHtmlLoaded() {
                    Logger.debug("parkapp", "Finished load: " + url);
                    final String html = jsBridge.getHTML();
                    Logger.debug("parkapp", html);
                    // A null or empty response is ignored, with no dialog and no reload.
                    if (html != null && !html.equals("")) {
                        JSONObject obj = null;
                        try {
                            // If parsing fails, obj stays null and the else branch below shows the
                            // general error and reloads the form.
                            obj = new JSONObject(html);
                        } catch (JSONException e) {
                            Logger.error("parkapp", "Error creating JSONObject from response: " + html);
                            e.printStackTrace();
                        }
                        if (obj != null) {
                            try {
                                if (obj.has("type")) {
                                    String type = obj.getString("type");
                                    // Only the exact type "ok" counts as success. The activity
                                    // finishes and no reload happens.
                                    if (type.equals("ok")) {
                                        finishWithSuccess();
                                    } else if (type.equals("error") && obj.has("cause")) {
                                        String cause = obj.getString("cause");
                                        if (cause != null) {
                                            // Each cause is tracked as received, then known causes
                                            // map to their own messages. For example,
                                            // {"type":"error","cause":"EXPIRED"} shows the expired
                                            // text, and any unlisted cause shows the general
                                            // error.
                                            MixpanelTracker.getInstance().trackCreditCardError(cause);
                                            if (cause.equals("INVALID_INFO")) {
                                                showErrorDialog(getString(R.string.card_setup_error_cause_invalid_info));
                                            } else if (cause.equals("CANCELLED")) {
                                                showErrorDialog(getString(R.string.card_setup_error_cause_cancelled));
                                            } else if (cause.equals("EXPIRED")) {
                                                showErrorDialog(getString(R.string.card_setup_error_cause_expired));
                                            } else if (cause.equals("INVALID_RESPONSE")) {
                                                showErrorDialog(getString(R.string.card_setup_error_cause_invalid_response));
                                            } else if (cause.equals("NOT_SUPPORTED")) {
                                                showErrorDialog(getString(R.string.card_setup_error_cause_not_supported));
                                            } else {
                                                showErrorDialog(getString(R.string.error_general));
                                            }
                                        } else {
                                            MixpanelTracker.getInstance().trackCreditCardError("Unknown Cause");
                                            showErrorDialog(getString(R.string.error_general));
                                        }
                                        // Every error path reloads the template so the details can
                                        // be entered again.
                                        loadFormPage();
                                    } else {
                                        MixpanelTracker.getInstance().trackCreditCardError("Unknown Result Type");
                                        showErrorDialog(getString(R.string.error_general));
                                        loadFormPage();
                                    }
                                } else {
                                    MixpanelTracker.getInstance().trackCreditCardError("Couldn't parse response object");
                                    showErrorDialog(getString(R.string.error_general));
                                    loadFormPage();
                                }
                            } catch (JSONException e) {
                                Logger.error("parkapp", "Error parsing response: " + html);
                                e.printStackTrace();
                            }
                        } else {
                            Logger.error("parkapp", "Error creating JSONObject from response, JSONObject is null with: " + html);
                            showErrorDialog(getString(R.string.error_general));
                            loadFormPage();
                        }
                    }
                }
            });

            return true;
        }
    }
}
