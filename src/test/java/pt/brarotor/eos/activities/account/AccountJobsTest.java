/*
 * Exercises the account screens while signed in: personal data, billing data, the card list and
 * its add-card web form, password change and language. The test server's state carries across
 * tests, and the static password lets a5 hand its new password to the later sign-ins. For the card
 * form, the detail screen loads an HTML page into a WebView; submit posts that page's hidden
 * fields plus card fields to the server over HttpURLConnection and extracts the response element,
 * and answerInPage replays the page's navigation and bridge call, since Robolectric runs no page
 * script. Picker screens are started from the intent the calling screen queued, and their result
 * is handed back through receiveResult.
 */
package pt.brarotor.eos.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.brarotor.eos.R;
import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.activities.DashboardActivity;
import pt.brarotor.eos.activities.account.paymentmethod.HtmlBridge;
import pt.brarotor.eos.activities.account.paymentmethod.PaymentMethodDetailActivity;
import pt.brarotor.eos.activities.options.CountryAndLanguageActivity;
import pt.brarotor.eos.data.models.EOSAccount;
import pt.brarotor.eos.data.models.EOSCardInfoData;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.EOSRestConstants;
import pt.brarotor.eos.rest.api.listeners.EOSAccountListener;
import pt.brarotor.eos.rest.api.listeners.EOSPaymentsCardInfoListener;
import pt.brarotor.eos.storage.PreferencesStore;

/**
 * The account jobs A1-A6 from their screens, signed in as the stand-in's seed account. The stand-in keeps its
 * state for the whole class, so the jobs run in name order (A3 deletes the seed card, A4 adds one from the
 * empty state, A5 changes the password the later sign-ins use).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {

    /**
     * Account the seed data signs in with.
     */
    private static final String USER = "demo@example.com";
    /**
     * Not final on purpose: a5 assigns the new password here, and the field is static because
     * JUnit builds a new instance for every test.
     */
    private static String password = "demo1234";

    @Test
    public void a1PersonalDataValidatesSavesAndAsksOnBack() {
        signIn();
        PersonalDataActivity screen = TestHost.start(PersonalDataActivity.class);
        EditText name = formValue(screen, R.id.menu_personal_data_input_name);
        EditText email = formValue(screen, R.id.menu_personal_data_input_email);
        assertEquals("Demo User", name.getText().toString());

        // The edit action validates before sending; the bad address shows invalid_email_incorrect
        // in a dialog, which is closed with its positive button.
        email.setText("not-an-email");
        click(screen.findViewById(R.id.actionbar_generic_edit_TextViewPlus));
        assertEquals(screen.getString(R.string.invalid_email_incorrect), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // Back with edits, then discard: the screen closes and nothing is sent.
        screen.onBackPressed();
        // The neutral button discards the edits: the screen finishes and the server still holds
        // the original address.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(screen.isFinishing());
        assertEquals(USER, serverAccount().getEmail());

        // Back with edits, then save: the PUT goes out and the screen closes when it is answered.
        screen = TestHost.start(PersonalDataActivity.class);
        formValue(screen, R.id.menu_personal_data_input_name).setText("Ana Demo");
        formValue(screen, R.id.menu_personal_data_input_email).setText("ana.demo@example.com");
        screen.onBackPressed();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // A final copy, so the anonymous Callable can read the screen; idleUntil's result is
        // asserted, so a timeout fails here rather than at the reads below.
        final Activity saving = screen;
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return saving.isFinishing(); }
        }));
        EOSAccount stored = serverAccount();
        assertEquals("Ana Demo", stored.getName());
        assertEquals("ana.demo@example.com", stored.getEmail());
    }

    @Test
    public void a2BillingDataSavesEveryFieldAndBothCountries() {
        signIn();
        BillingDataActivity screen = TestHost.start(BillingDataActivity.class);
        // Waits until the country field shows text, the sign that the screen's data has loaded,
        // before any field is edited.
        waitForText(formValue(screen, R.id.input_billing_data_country));

        formValue(screen, R.id.input_billing_data_name).setText("Ana Demo Lda");
        formValue(screen, R.id.input_billing_data_fiscal_number).setText("12345678Z");
        formValue(screen, R.id.input_billing_data_address).setText("Calle Mayor 1");
        formValue(screen, R.id.input_billing_data_city).setText("Madrid");
        formValue(screen, R.id.input_billing_data_county).setText("Centro");
        formValue(screen, R.id.input_billing_data_zip_code).setText("28013");
        // Both country fields are set through the picker screen rather than typed.
        pickCountry(screen, screen.findViewById(R.id.input_billing_data_fiscal_country), "ES");
        pickCountry(screen, screen.findViewById(R.id.input_billing_data_country), "ES");
        click(screen.findViewById(R.id.actionbar_generic_edit_TextViewPlus));
        // The save action hides itself once the server has answered; its turning GONE is the wait
        // condition.
        final View save = screen.findViewById(R.id.actionbar_generic_edit_TextViewPlus);
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return save.getVisibility() == View.GONE; }
        }));

        // A freshly started screen reloads from the server, so these checks read what was stored.
        BillingDataActivity reloaded = TestHost.start(BillingDataActivity.class);
        waitForText(formValue(reloaded, R.id.input_billing_data_name));
        assertEquals("Ana Demo Lda", text(reloaded, R.id.input_billing_data_name));
        assertEquals("12345678Z", text(reloaded, R.id.input_billing_data_fiscal_number));
        assertEquals("Calle Mayor 1", text(reloaded, R.id.input_billing_data_address));
        assertEquals("Madrid", text(reloaded, R.id.input_billing_data_city));
        assertEquals("Centro", text(reloaded, R.id.input_billing_data_county));
        assertEquals("28013", text(reloaded, R.id.input_billing_data_zip_code));
        // Countries are shown by their key, so the expected text is the key of the item whose
        // value is ES.
        String spain = EOSKeyValueModel.countryItemForValue("ES").getKey();
        assertEquals(spain, text(reloaded, R.id.input_billing_data_fiscal_country));
        assertEquals(spain, text(reloaded, R.id.input_billing_data_country));
    }

    /** A3 when the server fails: a card it could not delete stays, and a list it could not load still closes. */
    @Test
    public void a2bCardListKeepsTheCardAndClosesWhenTheServerFails() {
        signIn();
        PaymentMethodActivity screen = TestHost.start(PaymentMethodActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.menu_account_payment_method_ListView);
        // Waits for the list's adapter before any action touches the rows.
        waitForAdapter(list);
        // The password was changed elsewhere and the session ends: every request fails.
        PreferencesStore.getInstance().setPassword(USER, "changed-elsewhere");
        TestHost.server().dropSessions();

        // A long press selects row 0 (the listener returns true) and the delete action sends the
        // request; the server refuses it, so an error dialog appears and the row stays visible.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0)));
        click(screen.findViewById(R.id.actionbar_for_payment_methods_list_delete_ImageView));
        AlertDialog deleteError = waitForNewDialog(null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());

        // Reopening fails to load the list; it must raise a dialog other than the delete error,
        // leave no progress dialog showing, and still close on back.
        PaymentMethodActivity failed = TestHost.start(PaymentMethodActivity.class);
        waitForNewDialog(deleteError);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        failed.onBackPressed();
        assertTrue(failed.isFinishing());

        // After signing in again, the card is still on the server.
        signIn();
        assertNotNull(serverCard());
    }

    @Test
    public void a3CardListShowsTheCardAndLongPressDeleteEmptiesIt() {
        signIn();
        PaymentMethodActivity screen = TestHost.start(PaymentMethodActivity.class);
        final ListView list = (ListView) screen.findViewById(R.id.menu_account_payment_method_ListView);
        waitForAdapter(list);
        // The seed account has one card, shown masked to its last four digits.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("**** **** **** 1111", label(row, R.id.menu_account_payment_method_list_item_name_TextViewPlus));

        // Long press and delete; the wait ends only once the server reports no card, then the
        // empty state must show both on this screen and on a reopened one.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getAdapter().getItemId(0)));
        click(screen.findViewById(R.id.actionbar_for_payment_methods_list_delete_ImageView));
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return serverCard() == null; }
        }));
        assertEmptyWithAddCard(screen);

        PaymentMethodActivity reopened = TestHost.start(PaymentMethodActivity.class);
        waitForAdapter((ListView) reopened.findViewById(R.id.menu_account_payment_method_ListView));
        assertEmptyWithAddCard(reopened);
    }

    @Test
    public void a4AddCardPostsTheAssetFormAndEndsWithOk() throws Exception {
        signIn();
        PaymentMethodActivity cards = TestHost.start(PaymentMethodActivity.class);
        ListView list = (ListView) cards.findViewById(R.id.menu_account_payment_method_ListView);
        waitForAdapter(list);
        // The empty state's footer starts the detail screen for a result; the same started intent
        // is used to start it and to hand its result back.
        click(cards.findViewById(R.id.menu_account_payment_method_empty_footer_LinearLayout));
        ShadowActivity.IntentForResult started = Shadows.shadowOf(cards).getNextStartedActivityForResult();
        PaymentMethodDetailActivity detail = TestHost.start(PaymentMethodDetailActivity.class, started.intent);

        // The form page: the asset with the account's tokens, based at api.baseUrl.
        WebView web = (WebView) detail.findViewById(R.id.webview);
        // The page is loaded as data with BASE_URL as its base; its hidden fields carry the
        // account token and the session token, and its form posts to the relative action
        // m/credit_card.
        ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(EOSRestConstants.BASE_URL, page.baseUrl);
        assertTrue(page.data.contains("value=\"" + EOSContentManager.getInstance().getAccountToken() + "\""));
        assertTrue(page.data.contains("value=\"" + EOSContentManager.getInstance().getUserSessionToken() + "\""));
        assertTrue(page.data.contains("action=\"m/credit_card\""));

        // What the page does in a browser: post the form, then navigate to eos://credit_card, where the app
        // reads the response element through the bridge.
        answerInPage(detail, web, submit(page, "4242 4242 4242 4242", "01", "20"));
        assertEquals(detail.getString(R.string.card_setup_error_cause_expired), dialogMessage());
        assertFalse(detail.isFinishing());

        // Reads the last loaded page again, so the second post uses the page currently in the
        // WebView; a valid date finishes the screen with RESULT_OK and RESPONSE_TYPE_ID "OK".
        answerInPage(detail, web, submit(Shadows.shadowOf(web).getLastLoadDataWithBaseURL(), "4242 4242 4242 4242", "12", "2099"));
        assertTrue(detail.isFinishing());
        ShadowActivity result = Shadows.shadowOf(detail);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("OK", result.getResultIntent().getStringExtra("RESPONSE_TYPE_ID"));

        // Delivering the result makes the list screen reload; the wait ends when the list is
        // visible with one card, masked to the new card's last digits.
        Shadows.shadowOf(cards).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        final ListView shown = list;
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return shown.getVisibility() == View.VISIBLE && shown.getAdapter().getCount() == 1; }
        }));
        assertEquals("**** **** **** 4242", label(list.getAdapter().getView(0, null, list),
                R.id.menu_account_payment_method_list_item_name_TextViewPlus));
    }

    /** A3/A4: tapping the card opens the form, whose card replaces it; deleting it then leaves the account none. */
    @Test
    public void a4bTappingTheCardReplacesIt() throws Exception {
        signIn();
        PaymentMethodActivity cards = TestHost.start(PaymentMethodActivity.class);
        final ListView list = (ListView) cards.findViewById(R.id.menu_account_payment_method_ListView);
        waitForAdapter(list);
        // Tapping the existing card opens the same form for a result; the posted card must replace
        // it, leaving exactly one row with the new last digits.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        ShadowActivity.IntentForResult started = Shadows.shadowOf(cards).getNextStartedActivityForResult();
        PaymentMethodDetailActivity detail = TestHost.start(PaymentMethodDetailActivity.class, started.intent);
        WebView web = (WebView) detail.findViewById(R.id.webview);
        answerInPage(detail, web, submit(Shadows.shadowOf(web).getLastLoadDataWithBaseURL(), "5555 5555 5555 4444", "12", "2099"));
        Shadows.shadowOf(cards).receiveResult(started.intent, Shadows.shadowOf(detail).getResultCode(), Shadows.shadowOf(detail).getResultIntent());
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1 && "**** **** **** 4444".equals(label(list.getAdapter().getView(0, null, list),
                        R.id.menu_account_payment_method_list_item_name_TextViewPlus));
            }
        }));

        // Deleting that card leaves the account with none, and the empty state shows.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0)));
        click(cards.findViewById(R.id.actionbar_for_payment_methods_list_delete_ImageView));
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return serverCard() == null; }
        }));
        assertEmptyWithAddCard(cards);
    }

    @Test
    public void a5ChangePasswordValidatesAndStoresTheNewPassword() {
        signIn();
        ChangePasswordActivity screen = TestHost.start(ChangePasswordActivity.class);
        // Local checks run first, in order: empty fields, too short, confirmation mismatch; each
        // shows its message in a dialog at once.
        submitPasswords(screen, "", "", "");
        assertEquals(screen.getString(R.string.invalid_password_empty), dialogMessage());
        submitPasswords(screen, password, "abc", "abc");
        assertEquals(screen.getString(R.string.invalid_password_size), dialogMessage());
        submitPasswords(screen, password, "secret99", "secret98");
        assertEquals(screen.getString(R.string.invalid_password_confirmation), dialogMessage());

        // A wrong current password passes the local checks and is refused by the server, so its
        // dialog is awaited.
        submitPasswords(screen, "wrong123", "secret99", "secret99");
        waitForDialog(screen.getString(R.string.error_invalid_current_password));

        submitPasswords(screen, password, "secret99", "secret99");
        waitForDialog(screen.getString(R.string.success_password_change));
        // On success the new password is stored under the default username.
        assertEquals("secret99", PreferencesStore.getInstance().getPassword(PreferencesStore.getInstance().getDefaultUsername()));

        // The old password is now refused, so login answers non-null.
        assertNotNull(TestHost.login(USER, password));
        // From here on signIn, and the later tests, use the new password.
        password = "secret99";
        signIn();
    }

    @Test
    public void a6LanguageUpdatesTheAccountTheLocaleAndTheMenus() {
        signIn();
        AccountActivity screen = TestHost.start(AccountActivity.class);
        GridView footer = (GridView) screen.findViewById(R.id.global_footer_menu_GridView);
        // Before the change, the first footer tile carries its English label.
        assertEquals("Parking", label(footer.getAdapter().getView(0, null, footer), R.id.global_footer_menu_list_item_TextViewPlus));

        ListView menu = (ListView) screen.findViewById(R.id.menu_account_ListView);
        click(rowWithLabel(menu, screen.getString(R.string.menu_account_choose_language)));
        ShadowActivity.IntentForResult started = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        // The language row starts the picker for a result, and "es" is picked there.
        pick(screen, started, R.id.menu_select_country_and_language_languages_ListView, "es");

        // The PUT's answer sets the app's locale and the screen rebuilds its menus in the new language.
        final GridView menus = footer;
        // Waits for the footer to be rebuilt with the Spanish label.
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Aparcamiento".equals(label(menus.getAdapter().getView(0, null, menus), R.id.global_footer_menu_list_item_TextViewPlus));
            }
        }));
        // The default locale, the stored preference and the server account must all hold "es", and
        // a newly started dashboard must show the Spanish label somewhere in its view tree.
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", PreferencesStore.getInstance().getLanguage());
        assertEquals("es", serverAccount().getLanguage().getValue());
        DashboardActivity dashboard = TestHost.start(DashboardActivity.class);
        assertTrue(labels(dashboard.getWindow().getDecorView()).contains("Aparcamiento"));
    }

    // ---- helpers ----

    private static void signIn() {
        // TestHost.login answers null on success.
        assertNull(TestHost.login(USER, password));
    }

    private static EOSAccount serverAccount() {
        final EOSAccount[] account = new EOSAccount[1];
        // Only a result is stored, so an error leaves the slot null; the wait's result is not
        // checked, so a missing account fails at assertNotNull.
        EOSContentManager.getInstance().getAccount(new EOSAccountListener() {
            @Override
            public void onResult(EOSAccount result, EOSError error) {
                account[0] = result;
            }
        });
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return account[0] != null; }
        });
        assertNotNull(account[0]);
        return account[0];
    }

    private static EditText formValue(Activity screen, int formItem) {
        // Form items are containers; the editable value is the EditText nested inside under
        // global_form_item_value.
        return (EditText) screen.findViewById(formItem).findViewById(R.id.global_form_item_value);
    }

    private static String text(Activity screen, int formItem) {
        return formValue(screen, formItem).getText().toString();
    }

    private static void waitForText(final TextView view) {
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return view.getText().length() > 0; }
        }));
    }

    private static void click(View view) {
        // performClick answers true only when a click listener ran, so a view with no handler
        // fails here; the short idle lets the click's work run.
        assertTrue(view.performClick());
        TestHost.idle(50);
    }

    private static String dialogMessage() {
        // Reads the latest dialog without waiting, so it fits dialogs shown during the click
        // itself, such as the local validation messages.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    private static void dialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must still be showing before its button is clicked.
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        TestHost.idle(50);
    }

    private static void waitForAdapter(final ListView list) {
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter() != null; }
        }));
    }

    /** Waits for an alert dialog other than the given one to show, and returns it. */
    private static AlertDialog waitForNewDialog(final AlertDialog previous) {
        // Identity comparison lets the caller pass a dialog that is already showing so that it
        // does not count; null accepts any showing dialog.
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog != previous && dialog.isShowing();
            }
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitForDialog(final String message) {
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Matches on the message text, so an earlier dialog that is still showing with
                // another message keeps the wait going.
                return dialog != null && dialog.isShowing() && message.equals(Shadows.shadowOf(dialog).getMessage().toString());
            }
        }));
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Collects, depth first, the text of every TextView in the tree, EditTexts included.
     */
    private static List<String> labels(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(labels(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static View rowWithLabel(ListView list, String text) {
        // Searches only laid-out children, so a row scrolled out of view is not found and the
        // method throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (labels(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The stand-in's first card for the account, as the app reads it (null when there is none). */
    private static EOSCardInfoData serverCard() {
        final Object[] answer = new Object[1];
        EOSContentManager.getInstance().getPaymentsCardInfo(new EOSPaymentsCardInfoListener() {
            @Override
            public void onResult(EOSCardInfoData card, EOSError error) {
                // Three outcomes go into the slot: the error, the card, or the string "none", so
                // that an account with no card still ends the wait; an error fails the assertion
                // below.
                answer[0] = error != null ? error : card != null ? card : "none";
            }
        });
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return answer[0] != null; }
        }));
        assertFalse(answer[0] instanceof EOSError);
        return answer[0] instanceof EOSCardInfoData ? (EOSCardInfoData) answer[0] : null;
    }

    private static void assertEmptyWithAddCard(Activity screen) {
        // Empty state: the placeholder shows, the list is GONE, and the footer offers to add a
        // card.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.menu_account_payment_method_empty_LinearLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.menu_account_payment_method_ListView).getVisibility());
        View add = screen.findViewById(R.id.menu_account_payment_method_empty_footer_LinearLayout);
        assertEquals(screen.getString(R.string.menu_account_payment_method_add_credit_card),
                label(add, R.id.global_menu_list_footer_submit_btn_TextViewPlus));
    }

    /** Posts the form page's fields, as the browser would, to its action; returns the response element's content. */
    private static String submit(ShadowWebView.LoadDataWithBaseURL page, String number, String month, String year)
            throws Exception {
        StringBuilder body = new StringBuilder();
        // Gathers the page's hidden inputs in document order, URL-encoding each value, then
        // appends the card fields with a fixed cvv and holder.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page.data);
        while (hidden.find()) {
            body.append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8")).append('&');
        }
        body.append("card_number=").append(URLEncoder.encode(number, "UTF-8")).append("&exp_month=").append(month)
                .append("&exp_year=").append(year).append("&cvv=123&holder=").append(URLEncoder.encode("Ana Demo", "UTF-8"));
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page.data);
        assertTrue(action.find());
        // The action is resolved against the page's base URL, as a browser would resolve it; a
        // relative action replaces the base's last path segment.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(page.baseUrl), action.group(1)).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The \A delimiter makes next() read the whole response body; an empty body gives "" and
        // fails the check below.
        Scanner in = new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A");
        String html = in.hasNext() ? in.next() : "";
        in.close();
        Matcher response = Pattern.compile("class=\"response\">(.*?)</").matcher(html);
        assertTrue(html, response.find() && html.contains("eos://credit_card"));
        return response.group(1);
    }

    /** The page's navigation to eos://credit_card, then the bridge call the app's script makes with the response element. */
    private static void answerInPage(Activity detail, WebView web, String responseElement) {
        ShadowWebView page = Shadows.shadowOf(web);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "eos://credit_card"));
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:window.Android.setHTML("));
        ((HtmlBridge) page.getJavascriptInterface("Android")).setHTML(responseElement);
        TestHost.idle(100);
    }

    private static void submitPasswords(Activity screen, String current, String fresh, String confirmation) {
        ((EditText) screen.findViewById(R.id.input_change_password_current_password)).setText(current);
        ((EditText) screen.findViewById(R.id.input_change_password_new_password)).setText(fresh);
        ((EditText) screen.findViewById(R.id.input_change_password_confirm_new_password)).setText(confirmation);
        click(screen.findViewById(R.id.menu_change_password_submit_btn_LinearLayout));
    }

    /** Taps a country field and picks the country on the picker screen. */
    private static void pickCountry(Activity screen, View field, String value) {
        // The click must queue a picker intent for a result, which pick then uses.
        click(field);
        pick(screen, Shadows.shadowOf(screen).getNextStartedActivityForResult(),
                R.id.menu_select_country_and_language_countries_ListView, value);
    }

    /** Picks the value on the picker screen the given one started, and hands the picker's result back. */
    private static void pick(Activity screen, ShadowActivity.IntentForResult started, int listId, String value) {
        // Starts the picker from the intent the calling screen queued, then clicks the laid-out
        // row whose EOSKeyValueModel value matches.
        CountryAndLanguageActivity picker = TestHost.start(CountryAndLanguageActivity.class, started.intent);
        ListView list = (ListView) picker.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof EOSKeyValueModel && value.equals(((EOSKeyValueModel) item).getValue())) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                break;
            }
        }
        ShadowActivity picked = Shadows.shadowOf(picker);
        // If no row matched, the picker is not finishing and the test fails here; otherwise its
        // result code and intent are handed back to the calling screen.
        assertTrue(picker.isFinishing());
        Shadows.shadowOf(screen).receiveResult(started.intent, picked.getResultCode(), picked.getResultIntent());
        TestHost.idle(100);
    }
}
