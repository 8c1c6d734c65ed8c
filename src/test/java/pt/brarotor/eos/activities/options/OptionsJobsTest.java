/*
 * Robolectric tests that drive the option screens against the test server after logging in with
 * the seed account: notification switches, the news channel, article and detail screens, the about
 * screen, the support contact and the country picker. Each test starts its screens through
 * TestHost and waits on the main looper with TestHost.idleUntil, which polls a Callable and
 * reports whether it became true. Server-side state carries from one screen to the next within a
 * test, so a switch saved on one screen or a channel read on one screen shows on the next. The
 * helpers at the bottom find rows, click them and read their texts.
 */
package pt.brarotor.eos.activities.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rey.material.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import pt.brarotor.eos.R;
import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.activities.RegisterActivity;
import pt.brarotor.eos.activities._base.EOSBaseWebViewActivity;
import pt.brarotor.eos.activities.options.news.NewsArticleDetailActivity;
import pt.brarotor.eos.activities.options.news.NewsArticlesActivity;
import pt.brarotor.eos.activities.options.news.NewsChannelsActivity;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSNewsChannel;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSListMunicipalContextDataListener;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.utils.CountryHelper;

/**
 * The options jobs N1-N5, run from their screens against the stand-in with the seed account.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsJobsTest {

    /**
     * Both switches start checked from the account's server settings. Turning off only the first
     * one and leaving with back must change just that one, which a new screen then reads back from
     * the server.
     */
    @Test
    public void notificationSwitchesShowTheServerSettingsAndAreSavedOnBack() {
        login();
        NotificationsActivity screen = openNotifications();
        // openNotifications only waits until either switch is checked, so asserting both here also
        // checks that both values arrived together.
        assertTrue(finishing(screen).isChecked());
        assertTrue(finished(screen).isChecked());

        finishing(screen).performClick();
        screen.onBackPressed();
        // The test waits until the screen is finishing so that its back handling has run before a
        // second screen reads the settings.
        assertTrue(TestHost.idleUntil(isFinishing(screen)));

        // A new activity instance has no view state from the first one, so its switches can only
        // reflect what it loads.
        NotificationsActivity again = openNotifications();
        assertFalse(finishing(again).isChecked());
        assertTrue(finished(again).isChecked());
    }

    @Test
    public void notificationsScreenClosesOnBackWhenItsSettingsFailedToLoad() {
        login();
        // The password was changed elsewhere and the session ends: the settings cannot be read.
        PreferencesStore.getInstance().setPassword("demo@example.com", "changed-elsewhere");
        TestHost.server().dropSessions();
        // The screen is started directly rather than through openNotifications, because that
        // helper waits for a checked switch, which never comes when loading fails; the test waits
        // for the error dialog instead.
        final NotificationsActivity screen = TestHost.start(NotificationsActivity.class);
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        }));

        // A click on a switch that never got server values, followed by back, must still close the
        // screen. isFinishing is read at once, with no idling, so the close has to happen within
        // onBackPressed.
        finishing(screen).performClick();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newsListsChannelsShowsArticlesNewestFirstWithImageAndLinksAndClearsTheUpdatedFlag() {
        login();
        NewsChannelsActivity channels = TestHost.start(NewsChannelsActivity.class);
        ListView channelList = (ListView) channels.findViewById(R.id.menu_news_channels_ListView);
        // waitForRows polls until the list is visible and has laid out at least one row, because
        // the channels arrive asynchronously.
        waitForRows(channelList);
        assertEquals(Arrays.asList("Geral", "Transito"), rowTexts(channelList, R.id.global_menu_list_item_without_icon_TextViewPlus));
        // Both channels start flagged as updated. Only the first one is opened below, so at the
        // end only its flag should be clear.
        assertTrue(channel(channelList, 0).isUpdated());
        assertTrue(channel(channelList, 1).isUpdated());

        clickRow(channelList, 0);
        NewsArticlesActivity articles = (NewsArticlesActivity) TestHost.follow(channels);
        ListView articleList = (ListView) articles.findViewById(R.id.menu_news_articles_ListView);
        waitForRows(articleList);
        // rowTexts reads only the rows that are laid out, so both articles must fit on screen. Row
        // 1, opened next, is the second title in this order.
        assertEquals(Arrays.asList("Pay offences in the app", "Novas tarifas"),
                rowTexts(articleList, R.id.menu_news_articles_list_row_tile));

        clickRow(articleList, 1);
        final NewsArticleDetailActivity detail = (NewsArticleDetailActivity) TestHost.follow(articles);
        assertEquals("Novas tarifas", text(detail, R.id.menu_news_article_detail_title));
        assertEquals("As tarifas da zona Baixa mudam no proximo mes.", text(detail, R.id.menu_news_article_detail_text));
        // NetworkImageView loads the image asynchronously, so the check polls until a
        // BitmapDrawable with a non-null bitmap of the expected width is set.
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Drawable image = ((NetworkImageView) detail.findViewById(R.id.menu_news_article_detail_image)).getDrawable();
                // The stand-in's regular news image is 64 pixels wide.
                return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null
                        && ((BitmapDrawable) image).getBitmap().getWidth() == 64;
            }
        }));
        ((View) detail.findViewById(R.id.menu_news_article_detail_link_title).getParent()).performClick();
        // getNextStartedActivity returns the intent Robolectric recorded. No web screen is
        // created, so the URL is read from the intent's "url" extra.
        Intent web = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(EOSBaseWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(TestHost.server().baseUrl() + "pages/fares", web.getStringExtra("url"));

        // A fresh channels screen reloads the flags from the server. Its result shows whether
        // opening channel 0 cleared its flag and left channel 1's flag set.
        NewsChannelsActivity reopened = TestHost.start(NewsChannelsActivity.class);
        ListView reopenedList = (ListView) reopened.findViewById(R.id.menu_news_channels_ListView);
        waitForRows(reopenedList);
        assertFalse(channel(reopenedList, 0).isUpdated());
        assertTrue(channel(reopenedList, 1).isUpdated());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTermsAndPrivacyInTheWebPageScreen() throws Exception {
        login();
        AboutActivity about = TestHost.start(AboutActivity.class);
        // The header shows "v " followed by the version name. The next line ties that to the
        // package's versionName, so both assertions fail together if the version changes.
        assertEquals("v 1.4.2", text(about, R.id.about_view_header_version_label));
        assertEquals("1.4.2", about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName);
        ListView menu = (ListView) about.findViewById(R.id.about_view_ListView);

        // Terms is followed into a real web screen, and its WebView's last loaded URL is checked.
        // Privacy, below, is checked only through the url extra of the recorded intent.
        clickRowWithText(menu, about.getString(R.string.about_terms_and_conditions));
        EOSBaseWebViewActivity terms = (EOSBaseWebViewActivity) TestHost.follow(about);
        assertEquals(TestHost.server().baseUrl() + "pages/terms?lang=pt",
                Shadows.shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());

        clickRowWithText(menu, about.getString(R.string.about_policy));
        Intent privacy = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(EOSBaseWebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(TestHost.server().baseUrl() + "pages/privacy?lang=pt", privacy.getStringExtra("url"));
    }

    @Test
    public void contactSupportOpensASendChooserToTheSupportAddress() {
        login();
        MoreOptionsActivity options = TestHost.start(MoreOptionsActivity.class);
        // The label comes from the string resource, so the row is found by its text in whatever
        // language the resources resolve to.
        clickRowWithText((ListView) options.findViewById(R.id.menu_options_ListView),
                options.getString(R.string.more_options_menu_for_contacts));
        Intent chooser = Shadows.shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent in EXTRA_INTENT, and the recipients must be exactly
        // one address.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Arrays.asList("support@example.com"), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    @Test
    public void countryPickerListsEachFilterAndReturnsTheChoiceToTheCaller() {
        login();
        RegisterActivity register = TestHost.start(RegisterActivity.class);
        register.findViewById(R.id.menu_register_country_LinearLayout).performClick();
        // Register asks for a result. The test starts the picker itself with the recorded request
        // intent, so the picker's result can be fed back to register with receiveResult.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(register).getNextStartedActivityForResult();
        CountryAndLanguageActivity picker = TestHost.start(CountryAndLanguageActivity.class, request.intent);
        ListView countries = countryList(picker);
        // values skips header rows. The filter sent by register lists PT and then ES.
        assertEquals(Arrays.asList("PT", "ES"), values(countries));

        // Position 2 counts the header row: the header is at 0, PT at 1 and ES at 2, so ES is the
        // country chosen here.
        clickRow(countries, 2);
        // The chosen row stands out from the others.
        assertNotEquals(background(countries, 1), background(countries, 2));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        // The picker's result intent goes back to register under the original request intent, and
        // register then shows the country name for ES.
        Shadows.shadowOf(register).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        assertEquals(CountryHelper.getCountryName("ES"), text(register, R.id.menu_register_country_TextViewPlus));

        // Filter 1 adds GENERIC to the same two countries. Filters 2 and 3 read the stored
        // municipal contexts, so those are loaded before they are checked.
        assertEquals(Arrays.asList("PT", "ES", "GENERIC"), values(countryList(picker(1))));
        loadMunicipalContexts();
        assertEquals(Arrays.asList("ES", "PT"), values(countryList(picker(2))));
        assertEquals(Arrays.asList("PT"), values(countryList(picker(3))));
    }

    /** What the row at the list position shows behind its text now. */
    private static Drawable.ConstantState background(ListView list, int position) {
        View row = ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0);
        return row.getBackground().getCurrent().getConstantState();
    }

    private static void login() {
        // TestHost.login must return null for the login to count as done.
        assertNull(TestHost.login("demo@example.com", "demo1234"));
    }

    /** As the login screen does after signing in; filters 2 and 3 read the stored contexts. */
    private static void loadMunicipalContexts() {
        // The anonymous listener can only capture final locals, so a one-element array carries the
        // flag back to the waiting code.
        final boolean[] done = new boolean[1];
        EOSContentManager.getInstance().getAllMunicipalContextData(new EOSListMunicipalContextDataListener() {
            @Override
            public void onResult(List<EOSMunicipalContextData> result, EOSError error) {
                // The flag is set only when there is no error. On a failure it stays false,
                // idleUntil returns false and the assertion below fails.
                done[0] = error == null;
            }
        });
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        }));
    }

    private static NotificationsActivity openNotifications() {
        final NotificationsActivity screen = TestHost.start(NotificationsActivity.class);
        // The switches start unchecked in the layout; wait for the server's values.
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return finishing(screen).isChecked() || finished(screen).isChecked();
            }
        });
        return screen;
    }

    private static Switch finishing(Activity screen) {
        return (Switch) screen.findViewById(R.id.menu_notifications_finishing_Switch);
    }

    private static Switch finished(Activity screen) {
        return (Switch) screen.findViewById(R.id.menu_notifications_finished_Switch);
    }

    /**
     * Wraps isFinishing as a Callable so that idleUntil can poll it.
     */
    private static Callable<Boolean> isFinishing(final Activity screen) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        };
    }

    /**
     * Builds the picker's intent by hand: "choose_language" set to false, and the filter number
     * under the "country_fitler" key.
     */
    private static CountryAndLanguageActivity picker(int filter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CountryAndLanguageActivity.class);
        intent.putExtra("choose_language", false);
        intent.putExtra("country_fitler", filter);
        return TestHost.start(CountryAndLanguageActivity.class, intent);
    }

    private static ListView countryList(Activity picker) {
        return (ListView) picker.findViewById(R.id.menu_select_country_and_language_countries_ListView);
    }

    /** The country codes of the picker's rows, below its header. */
    private static List<String> values(ListView list) {
        List<String> result = new ArrayList<String>();
        // The loop starts at the header count, so header rows, which are not EOSKeyValueModel
        // items, are never cast.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            result.add(((EOSKeyValueModel) list.getAdapter().getItem(i)).getValue());
        }
        return result;
    }

    private static EOSNewsChannel channel(ListView list, int position) {
        // Reads the model the adapter holds at that position rather than a view, so the updated
        // flag is the one loaded from the server.
        return (EOSNewsChannel) list.getAdapter().getItem(position);
    }

    private static void waitForRows(final ListView list) {
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getChildCount stays 0 until the list lays out its rows, so visibility alone is
                // not enough to know the rows are there.
                return list.getVisibility() == View.VISIBLE && list.getChildCount() > 0;
            }
        }));
    }

    private static List<String> rowTexts(ListView list, int textId) {
        List<String> result = new ArrayList<String>();
        // Only the children that are laid out are read, so rows scrolled off screen would be
        // missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            result.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return result;
    }

    private static void clickRow(ListView list, int position) {
        // getChildAt(position) matches the adapter position only while the list is unscrolled,
        // which holds for these short lists.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static void clickRowWithText(ListView list, String label) {
        // Idling first gives the list time to lay out its rows before they are searched.
        TestHost.idle(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, label)) {
                row.performClick();
                return;
            }
        }
        // A missing row fails the test with its label, rather than silently clicking nothing.
        throw new AssertionError("no row " + label);
    }

    private static boolean hasText(View view, String label) {
        if (view instanceof TextView) {
            // contentEquals compares the characters of the CharSequence, so styled text still
            // matches a plain String.
            return label.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
