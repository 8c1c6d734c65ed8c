/*
 * Drives the app's start, onboarding, sign-in, registration, recovery, dashboard, log-out,
 * version-check, web-page and session-renewal flows through their real activities under
 * Robolectric, with TestHost supplying the server and the idling. Each test starts signed out
 * through loggedOut. Helpers fill a form, click its submit view, then poll with TestHost.idleUntil
 * until an error row, dialog or callback answer appears, so network answers are awaited rather
 * than assumed. Callback results land in one-element arrays that await polls. Navigation is
 * checked either by following the started activity or by popping the shadow's next-started intent.
 */
package pt.brarotor.eos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import pt.brarotor.eos.R;
import pt.brarotor.eos.TelparkApplication;
import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.activities._base.EOSBaseWebViewActivity;
import pt.brarotor.eos.activities.account.AccountActivity;
import pt.brarotor.eos.activities.historic.HistoricActivity;
import pt.brarotor.eos.activities.offenses.OffensesActivity;
import pt.brarotor.eos.activities.options.AboutActivity;
import pt.brarotor.eos.activities.options.MoreOptionsActivity;
import pt.brarotor.eos.activities.parking.ParkingSessionsActivity;
import pt.brarotor.eos.activities.vehicles.VehiclesActivity;
import pt.brarotor.eos.data.database.DataRepository;
import pt.brarotor.eos.data.enums.EOSChannelType;
import pt.brarotor.eos.data.models.EOSAccount;
import pt.brarotor.eos.data.models.EOSNotificationsConfigList;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.EOSRestConstants;
import pt.brarotor.eos.rest.api.EOSGsonRequest;
import pt.brarotor.eos.rest.api.listeners.EOSAccountListener;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSNotificationsMapListener;
import pt.brarotor.eos.storage.PreferencesStore;

/**
 * The start, sign-in and session jobs S1-S10, run from their screens against the stand-in, and the
 * token-refresh retry rule they rest on. Named in job order: S1 must meet an empty local store.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInJobsTest {

    /**
     * Credentials of the seed account that the test server accepts; logIn and the silent start in
     * s01 both use them.
     */
    private static final String DEMO = "demo@example.com";
    private static final String DEMO_PASSWORD = "demo1234";

    /**
     * Runs before every test: clearing the date-reached flag keeps the version dialog from s08 out
     * of other tests, and the logout makes every test start signed out; its answer is not awaited,
     * so the listener is empty.
     */
    @Before
    public void loggedOut() {
        TestHost.server().setDateReached(null);
        EOSContentManager.getInstance().logout(new EOSBooleanListener() {
            @Override
            public void onResult(Boolean result, EOSError error) {
            }
        });
    }

    @Test
    public void s01StartOpensOnboardingOrLogsInSilently() {
        // With no saved credentials the splash leads to onboarding.
        assertEquals(HomeOnBoardingActivity.class, TestHost.follow(TestHost.start(SplashActivity.class)).getClass());

        // Once credentials are saved, the splash logs in on its own and reaches the dashboard, and
        // that login must also have filled the stored account and the municipal contexts and news
        // channels in DataRepository.
        PreferencesStore.getInstance().saveCredentials(DEMO, DEMO_PASSWORD);
        assertEquals(DashboardActivity.class, TestHost.follow(TestHost.start(SplashActivity.class)).getClass());
        assertEquals(DEMO, PreferencesStore.getInstance().getAccount().getUserName());
        assertFalse(DataRepository.getInstance().getAllMunicipalContexts().isEmpty());
        assertFalse(DataRepository.getInstance().getNewsChannels().isEmpty());
    }

    @Test
    public void s01bLeavingTheStartAndComingBackOpensTheNextScreenOnce() {
        // The extra pause, stop, restart, start and resume make the splash resume twice, so a
        // second navigation would show up as another queued intent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup()
                .pause().stop().restart().start().resume().get();
        assertEquals(HomeOnBoardingActivity.class, TestHost.follow(splash).getClass());
        // After the idle, a null next-started intent means the return to the foreground queued no
        // second screen.
        TestHost.idle(500);
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());

        PreferencesStore.getInstance().saveCredentials(DEMO, DEMO_PASSWORD);
        splash = Robolectric.buildActivity(SplashActivity.class).setup()
                .pause().stop().restart().start().resume().get();
        assertEquals(DashboardActivity.class, TestHost.follow(splash).getClass());
        // The signed-in path waits longer, since its login makes network calls before it
        // navigates.
        TestHost.idle(1500);
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void s02OnboardingPagesDotsAndButtons() {
        HomeOnBoardingActivity home = TestHost.start(HomeOnBoardingActivity.class);
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_view_pager_ViewPager);
        ViewGroup dots = (ViewGroup) home.findViewById(R.id.home_view_pager_indicator);
        // Three pages and three indicator dots, one per page; assertFilledDot checks that only the
        // current page's dot uses the filled drawable.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertFilledDot(dots, 0);
        pager.setCurrentItem(2);
        assertFilledDot(dots, 2);

        // nextStarted pops each intent as it reads it, so the register check sees only the intent
        // from the second click.
        home.findViewById(R.id.home_view_pager_login_btn_LinearLayout).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        home.findViewById(R.id.home_view_pager_register_btn_LinearLayout).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void s03LogInValidatesThenAsksAboutNotifications() {
        LoginActivity login = TestHost.start(LoginActivity.class);
        // The cases run from the local checks (empty, malformed address, short password) to the
        // server's refusal of a wrong password; each reads the shared error row through
        // loginError.
        assertEquals(login.getString(R.string.invalid_email_empty), loginError(login, "", ""));
        assertEquals(login.getString(R.string.invalid_email_incorrect), loginError(login, "demo@", DEMO_PASSWORD));
        assertEquals(login.getString(R.string.invalid_password), loginError(login, DEMO, "123"));
        assertEquals(login.getString(R.string.email_password_wrong), loginError(login, DEMO, "wrong-password"));

        // With this preference false, a successful login shows the notifications dialog; its
        // neutral button must leave both TIME_TO_END and PARKING_CLOSED push notifications
        // disabled on the server.
        PreferencesStore.getInstance().setNotificationsFirstTime(false);
        submitLogin(login, DEMO, DEMO_PASSWORD);
        tapButton(dialogWithTitle(login.getString(R.string.notifications_dialog_title)), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(DashboardActivity.class, TestHost.follow(login).getClass());
        // Read back through the app's own client, so the check covers what the server stored, not
        // what the screen shows.
        HashMap<String, EOSNotificationsConfigList> saved = serverNotifications();
        assertFalse(saved.get("TIME_TO_END").getConfigItemForChannelType(EOSChannelType.Notification).isEnabled());
        assertFalse(saved.get("PARKING_CLOSED").getConfigItemForChannelType(EOSChannelType.Notification).isEnabled());
    }

    @Test
    public void s04RegisterThenActivateThenLogIn() throws Exception {
        // Fixes the app language so the lang read at the next step, and the account language
        // checked at the end, are known.
        TelparkApplication.setLanguage("en");
        final String email = "new.driver@example.com";
        RegisterActivity register = TestHost.start(RegisterActivity.class);
        assertEquals(register.getString(R.string.invalid_password_confirmation), registerError(register, email, "secret1", "secret2"));

        String lang = PreferencesStore.getInstance().getLanguage();
        // Each conditions link opens the web page screen with the server's pages path and the
        // stored language, for example baseUrl + "pages/terms?lang=en".
        tapLink(register, R.string.register_conditions_terms_and_conditions_lbl);
        assertEquals(TestHost.server().baseUrl() + "pages/terms?lang=" + lang, loadedUrl(register));
        tapLink(register, R.string.register_conditions_privacy_policy_lbl);
        assertEquals(TestHost.server().baseUrl() + "pages/privacy?lang=" + lang, loadedUrl(register));

        // Matching passwords complete registration; the confirmation screen echoes the address
        // just registered.
        fillRegister(register, email, "secret1", "secret1");
        Activity confirmation = TestHost.follow(register);
        assertEquals(MailConfirmationActivity.class, confirmation.getClass());
        assertEquals(email, ((TextView) confirmation.findViewById(R.id.global_mail_confirmation_email_TextViewPlus)).getText().toString());

        LoginActivity login = TestHost.start(LoginActivity.class);
        // Before activation the server refuses the login with account_needs_activation.
        assertEquals(login.getString(R.string.account_needs_activation), loginError(login, email, "secret1"));
        // Opening the activation link with plain java.net is enough to activate the account; the
        // page body is never read.
        InputStream page = new URL(TestHost.server().activationLink(email)).openStream();
        page.close();
        // With this preference true, the login goes straight on; unlike s03, no dialog is tapped
        // before following.
        PreferencesStore.getInstance().setNotificationsFirstTime(true);
        submitLogin(login, email, "secret1");
        assertEquals(DashboardActivity.class, TestHost.follow(login).getClass());
        EOSAccount account = PreferencesStore.getInstance().getAccount();
        assertEquals(email, account.getUserName());
        // The account's language value is compared lower-cased, so a value of "EN" still matches a
        // stored "en".
        assertEquals(lang, account.getLanguage().getValue().toLowerCase());
    }

    @Test
    public void s05RecoverPassword() {
        RecoverPwdActivity recover = TestHost.start(RecoverPwdActivity.class);
        // A malformed address fails locally, while a well-formed unknown one is refused by the
        // server with error_email_not_found.
        assertEquals(recover.getString(R.string.invalid_email_incorrect), recoverError(recover, "nobody@"));
        assertEquals(recover.getString(R.string.error_email_not_found), recoverError(recover, "nobody@example.com"));

        // A known address leads to the mail confirmation screen with its recovery text visible.
        submitRecover(recover, DEMO);
        Activity confirmation = TestHost.follow(recover);
        assertEquals(MailConfirmationActivity.class, confirmation.getClass());
        assertEquals(View.VISIBLE, confirmation.findViewById(R.id.global_mail_confirmation_recover_TextViewPlus).getVisibility());
    }

    @Test
    public void s06DashboardAndFooterTilesOpenTheirScreens() {
        logIn();
        DashboardActivity dashboard = TestHost.start(DashboardActivity.class);
        AdapterView<?> grid = (AdapterView<?>) dashboard.findViewById(R.id.dashboard_GridView);
        // Grid positions 0 to 5 must open these screens in this order; tapItem clicks the laid-out
        // child, so every tile must be rendered.
        Class<?>[] tiles = {ParkingSessionsActivity.class, OffensesActivity.class, VehiclesActivity.class,
                AccountActivity.class, HistoricActivity.class, MoreOptionsActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(tiles[i].getName(), tapItem(dashboard, grid, i).getComponent().getClassName());
        }

        Class<?>[] footer = {ParkingSessionsActivity.class, OffensesActivity.class, VehiclesActivity.class,
                MoreOptionsActivity.class};
        // Each footer tap starts from a freshly started options screen, so the intent popped
        // belongs to that tap alone.
        for (int i = 0; i < footer.length; i++) {
            MoreOptionsActivity options = TestHost.start(MoreOptionsActivity.class);
            AdapterView<?> footerGrid = (AdapterView<?>) options.findViewById(R.id.global_footer_menu_GridView);
            assertEquals(footer[i].getName(), tapItem(options, footerGrid, i).getComponent().getClassName());
        }
    }

    @Test
    public void s07LogOutClosesTheDashboardAndForgetsTheCredentials() {
        logIn();
        // The dashboard is started first so that the logout can be shown to finish it.
        DashboardActivity dashboard = TestHost.start(DashboardActivity.class);
        MoreOptionsActivity options = TestHost.start(MoreOptionsActivity.class);
        options.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_generic_logout_layout).performClick();
        tapButton(dialogWithTitle(options.getString(R.string.logout_confirmation_dialog_title)), DialogInterface.BUTTON_POSITIVE);
        // Confirming with the positive button must lead to onboarding.
        assertEquals(HomeOnBoardingActivity.class, TestHost.follow(options).getClass());
        assertTrue(dashboard.isFinishing());

        // A fresh start now goes to onboarding rather than logging in silently, proving the saved
        // credentials were dropped.
        assertEquals(HomeOnBoardingActivity.class, TestHost.follow(TestHost.start(SplashActivity.class)).getClass());
    }

    @Test
    public void s08VersionCheckShowsTheDialogOnlyWhenTheDateIsReached() {
        logIn();
        // With a date-reached value set, the dashboard shows the dialog, and its positive button
        // opens the server's android-update page through an ACTION_VIEW intent.
        TestHost.server().setDateReached("2000-01-01");
        DashboardActivity dashboard = TestHost.start(DashboardActivity.class);
        tapButton(dialogWithTitle(dashboard.getString(R.string.suicide_note_title)), DialogInterface.BUTTON_POSITIVE);
        Intent update = nextStarted(dashboard);
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(TestHost.server().baseUrl() + "pages/android-update", update.getDataString());

        // The flag is cleared and the shadow's dialog record reset, so no dialog left from the
        // first half can satisfy the final null check.
        TestHost.server().setDateReached(null);
        ShadowAlertDialog.reset();
        TestHost.start(DashboardActivity.class);
        TestHost.idle(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void s09WebPagesLoadTheConfiguredUrls() {
        logIn();
        String pages = TestHost.server().baseUrl() + "pages/";
        AboutActivity about = TestHost.start(AboutActivity.class);
        ListView aboutList = (ListView) about.findViewById(R.id.about_view_ListView);
        // Each About row opens the web page screen; here the URLs are expected to carry lang=pt.
        tapRow(aboutList, about.getString(R.string.about_terms_and_conditions));
        assertEquals(pages + "terms?lang=pt", loadedUrl(about));
        tapRow(aboutList, about.getString(R.string.about_policy));
        assertEquals(pages + "privacy?lang=pt", loadedUrl(about));

        MoreOptionsActivity options = TestHost.start(MoreOptionsActivity.class);
        tapRow((ListView) options.findViewById(R.id.menu_options_ListView), options.getString(R.string.more_options_menu_for_faq));
        assertEquals(pages + "faq?lang=pt", loadedUrl(options));
    }

    @Test
    public void s10SessionRenewalLogsInAgainAndResends() {
        logIn();
        // After the server drops every session, the stale token must be renewed by logging in
        // again and the request re-sent, so the account arrives and the token changes.
        String oldToken = EOSContentManager.getInstance().getUserSessionToken();
        TestHost.server().dropSessions();
        // The slot holds either the error or the account; the cast below fails the test with a
        // ClassCastException if an error came back.
        final Object[] answer = new Object[1];
        EOSContentManager.getInstance().getAccount(new EOSAccountListener() {
            @Override
            public void onResult(EOSAccount account, EOSError error) {
                answer[0] = error != null ? error : account;
            }
        });
        await(answer);
        assertEquals(DEMO, ((EOSAccount) answer[0]).getUserName());
        assertFalse(oldToken.equals(EOSContentManager.getInstance().getUserSessionToken()));
    }

    @Test
    public void s10SessionRenewalGivesUpOnTheThirdRefusal() {
        logIn();
        // The stored password no longer matches, so every renewal login is refused.
        PreferencesStore.getInstance().setPassword(DEMO, "changed-elsewhere");
        TestHost.server().dropSessions();
        final List<VolleyError> errors = new ArrayList<VolleyError>();
        // Built by hand rather than through EOSContentManager so that getRetriesTimes can be read
        // afterwards; the [token] placeholder in ACCOUNTS is filled with the account token.
        EOSGsonRequest<EOSAccount> request = new EOSGsonRequest<EOSAccount>(Request.Method.GET,
                EOSRestConstants.ACCOUNTS.replace("[token]", EOSContentManager.getInstance().getAccountToken()),
                EOSAccount.class, new Response.Listener<EOSAccount>() {
                    @Override
                    public void onResponse(EOSAccount response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errors.add(error);
                    }
                });
        Volley.newRequestQueue(RuntimeEnvironment.getApplication()).add(request);
        // Waits for the first error delivery.
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !errors.isEmpty();
            }
        });
        // The extra second lets any late retry deliver a second error; exactly one error and three
        // retries show the request gives up after the third refusal.
        TestHost.idle(1000);
        assertEquals(1, errors.size());
        assertEquals(3, request.getRetriesTimes());
    }

    // ---- helpers ----

    private static void logIn() {
        // TestHost.login answers null on success; anything else fails the test.
        assertNull(TestHost.login(DEMO, DEMO_PASSWORD));
    }

    /**
     * Polls until the callback has stored something; both an error and data are non-null, so
     * either ends the wait.
     */
    private static void await(final Object[] answer) {
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
    }

    private static Intent nextStarted(Activity activity) {
        // Pops the shadow's next queued intent; failing on null makes a missing navigation fail at
        // the point where it was expected.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /**
     * Compares the resource id each dot's drawable was created from: the dot at index filled must
     * use the filled drawable and every other dot the empty one.
     */
    private static void assertFilledDot(ViewGroup dots, int filled) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            int res = Shadows.shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals(i == filled ? R.drawable.view_pager_indicador_circle_filled : R.drawable.view_pager_indicador_circle_empty, res);
        }
    }

    private static Intent tapItem(Activity activity, AdapterView<?> grid, int position) {
        // Uses the laid-out child at the position, so an item that was never rendered fails here;
        // performItemClick then drives the grid's item listener with the adapter's id.
        View tile = grid.getChildAt(position);
        assertNotNull(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        return nextStarted(activity);
    }

    /** Taps the menu row showing the given label. */
    private static void tapRow(ListView list, String label) {
        // Rows are adapter items of type Map.Entry whose value is the shown label; the first match
        // gets a row view built through getView and clicked, and no match throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((Map.Entry<?, ?>) list.getAdapter().getItem(i)).getValue())) {
                list.getAdapter().getView(i, null, list).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The url the web page screen that the given screen opened loads. */
    private static String loadedUrl(Activity from) {
        // The opened screen must be the base web view activity; the URL is read from the shadow of
        // its WebView.
        Activity web = TestHost.follow(from);
        assertEquals(EOSBaseWebViewActivity.class, web.getClass());
        return Shadows.shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void tapLink(RegisterActivity register, int labelId) {
        TextView terms = (TextView) register.findViewById(R.id.menu_register_terms_and_conditions_ETP);
        Spanned text = (Spanned) terms.getText();
        // Finds the label inside the conditions text and takes the spans covering its first
        // character; exactly one ClickableSpan must be there, and it is invoked directly.
        int at = text.toString().indexOf(register.getString(labelId));
        ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(terms);
    }

    private static void submitLogin(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.menu_login_email_ETP)).setText(email);
        ((TextView) login.findViewById(R.id.menu_login_pwd_ETP)).setText(password);
        login.findViewById(R.id.global_menu_list_footer_submit_btn_LinearLayout).performClick();
    }

    /**
     * Submits the form, then waits for the shared error row and returns its text.
     */
    private static String loginError(LoginActivity login, String email, String password) {
        submitLogin(login, email, password);
        return awaitError(login, R.id.menu_login_error_passwd);
    }

    private static void fillRegister(RegisterActivity register, String email, String password, String confirmation) {
        ((TextView) register.findViewById(R.id.menu_register_email_ETP)).setText(email);
        ((TextView) register.findViewById(R.id.menu_register_pwd_ETP)).setText(password);
        ((TextView) register.findViewById(R.id.menu_register_pwd_confirm_ETP)).setText(confirmation);
        register.findViewById(R.id.menu_register_submit_btn_LinearLayout).performClick();
    }

    private static String registerError(RegisterActivity register, String email, String password, String confirmation) {
        fillRegister(register, email, password, confirmation);
        return awaitError(register, R.id.menu_register_error);
    }

    private static void submitRecover(RecoverPwdActivity recover, String email) {
        ((TextView) recover.findViewById(R.id.menu_recover_pwd_ETP)).setText(email);
        recover.findViewById(R.id.menu_recover_pwd_submit_btn_LinearLayout).performClick();
    }

    private static String recoverError(RecoverPwdActivity recover, String email) {
        submitRecover(recover, email);
        return awaitError(recover, R.id.menu_recover_pwd_error);
    }

    /** Waits for the form's error row to show, and answers its text. */
    private static String awaitError(final Activity activity, final int errorRowId) {
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // errorShown is non-null only once the row is visible, so the wait ends on the
                // first error shown.
                return errorShown(activity, errorRowId) != null;
            }
        });
        return errorShown(activity, errorRowId);
    }

    private static String errorShown(Activity activity, int errorRowId) {
        View row = activity.findViewById(errorRowId);
        // A hidden row counts as no error; the text comes from the description view nested in the
        // row.
        if (row.getVisibility() != View.VISIBLE) {
            return null;
        }
        return ((TextView) row.findViewById(R.id.global_form_error_description)).getText().toString();
    }

    private static AlertDialog dialogWithTitle(final String title) {
        // Waits until the latest alert dialog is showing with this title; String.valueOf turns a
        // missing title into "null", which never matches.
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && title.equals(String.valueOf(Shadows.shadowOf(d).getTitle()));
            }
        });
        // Checked again after the wait, so a dialog that never came fails with the title mismatch
        // rather than a null pointer later.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals(title, String.valueOf(Shadows.shadowOf(d).getTitle()));
        return d;
    }

    private static void tapButton(AlertDialog dialog, int which) {
        // Idling afterwards lets the click's queued work run before the caller checks results.
        dialog.getButton(which).performClick();
        TestHost.idle(100);
    }

    /** The notification settings the stand-in holds for the logged-in account, read through the app. */
    private static HashMap<String, EOSNotificationsConfigList> serverNotifications() {
        // The slot holds the error or the data; an error makes the unchecked cast below throw,
        // which fails the test.
        final Object[] answer = new Object[1];
        EOSContentManager.getInstance().getNotificationsConfiguration(new EOSNotificationsMapListener() {
            @Override
            public void onResult(HashMap<String, EOSNotificationsConfigList> data, EOSError error) {
                answer[0] = error != null ? error : data;
            }
        });
        await(answer);
        @SuppressWarnings("unchecked")
        HashMap<String, EOSNotificationsConfigList> data = (HashMap<String, EOSNotificationsConfigList>) answer[0];
        return data;
    }
}
