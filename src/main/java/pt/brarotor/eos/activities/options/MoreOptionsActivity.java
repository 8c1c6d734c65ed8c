/*
 * Shows the options hub opened from the footer menu: a list of menu entries plus a logout control
 * in the action bar. isPortugal() picks the entry set. The full set offers account, notifications,
 * history, FAQ, contacts and about, while the other set replaces history with news and moves
 * notifications up. Each entry is keyed by its icon drawable id, and the adapter's selection
 * callback switches on that id to open a screen, a web page or a mail chooser. On a locale change
 * the action bar is rebuilt and setupMenu runs again, reusing the adapter with freshly loaded
 * labels.
 */
package pt.brarotor.eos.activities.options;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.OptionsMenuAdapter;
import pt.brarotor.eos.adapters.listeners.PageSelectionListener;
import pt.brarotor.eos.activities.HomeOnBoardingActivity;
import pt.brarotor.eos.activities._base.EOSBaseWebViewActivity;
import pt.brarotor.eos.activities._base.FooterMenuActivity;
import pt.brarotor.eos.activities.account.AccountActivity;
import pt.brarotor.eos.activities.historic.HistoricActivity;
import pt.brarotor.eos.activities.options.news.NewsChannelsActivity;
import pt.brarotor.eos.flag.FinishRequestEvent;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.utils.AppConfig;
import pt.brarotor.eos.utils.BusProvider;

public class MoreOptionsActivity extends FooterMenuActivity {

    private ListView menuListView;
    /**
     * Assigned in createActionBar, so after each rebuild it refers to the logout area of the
     * current action bar.
     */
    private View logoutView;

    private OptionsMenuAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.menu_options;
    }

    @Override
    protected View createActionBar() {

        final View result = View.inflate(this, R.layout.actionbar_generic_with_title_and_logout, null);

        // The back button shows the dashboard icon instead of the default back graphic.
        addPlainBackButtonWithIcon(result, R.id.actionbar_generic_back_ImageView, R.drawable.icn_actionbar_dashboard);

        final TextView actionBarTitle = (TextView) result.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        actionBarTitle.setText(getString(R.string.more_options_actionbar_lbl));

        logoutView = result.findViewById(R.id.actionbar_generic_logout_layout);

        return result;
    }

    @Override
    protected int getSelectedMenuItem() {
        // Footer menu position this screen reports to FooterMenuActivity.
        return 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Animations
        overridePendingTransition(R.anim.slide_up_from_100, R.anim.stay);

        // isPortugal() is evaluated again whenever onLocaleChanged calls setupMenu, so the entry
        // set is chosen anew on each rebuild.
        setupMenu(isPortugal());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Pop out animation
        overridePendingTransition(R.anim.stay, R.anim.slide_down_from_0);

        // The menu-button tap is tracked after super.onBackPressed, once for every back press from
        // this screen.
        MixpanelTracker.getInstance().trackMenuButtonTapped();
    }

    @Override
    protected void onLocaleChanged() {
        super.onLocaleChanged();

        // A new action bar is built so its title uses the new locale. This also replaces
        // logoutView, which is why setupMenu attaches the logout listener again.
        setActionBarView(createActionBar());
        setupMenu(isPortugal());
    }

    private List<Map.Entry<Integer, String>> addFullMenuEntries(List<Map.Entry<Integer, String>> entries) {

        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_account, getString(R.string.more_options_menu_for_account)));
        // Entries keyed 0 match no case in the selection switch, so tapping one does nothing. They
        // sit between the groups of real entries.
        entries.add(new AbstractMap.SimpleEntry<>(0, getString(R.string.more_options_menu_stub)));
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_notifications, getString(R.string.more_options_menu_for_notifications)));
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_historic, getString(R.string.more_options_menu_for_historic)));
        entries.add(new AbstractMap.SimpleEntry<>(0, getString(R.string.more_options_menu_stub)));
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_faq, getString(R.string.more_options_menu_for_faq)));
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_contacts, getString(R.string.more_options_menu_for_contacts)));
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_about, getString(R.string.more_options_menu_for_about)));

        return entries;
    }

    /**
     * Returns the list it was given. setupMenu ignores the return value here and relies on the
     * entries added in place.
     */
    private List<Map.Entry<Integer, String>> addNewsMenuEntries(List<Map.Entry<Integer, String>> entries) {

        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_account, getString(R.string.more_options_menu_for_account)));
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_notifications, getString(R.string.more_options_menu_for_notifications)));
        entries.add(new AbstractMap.SimpleEntry<>(0, getString(R.string.more_options_menu_stub)));
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_news, getString(R.string.more_options_menu_for_news)));
        entries.add(new AbstractMap.SimpleEntry<>(0, getString(R.string.more_options_menu_stub)));
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_faq, getString(R.string.more_options_menu_for_faq)));
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_contacts, getString(R.string.more_options_menu_for_contacts)));
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.btn_options_about, getString(R.string.more_options_menu_for_about)));

        return entries;
    }

    private void setupMenu(final boolean isPortugal) {

        List<Map.Entry<Integer, String>> entries = new ArrayList<>();

        // The title view is looked up in the action bar that is current at the time of the call.
        final TextView actionBarTitle = (TextView) getActionBarView().findViewById(R.id.actionbar_generic_title_TextViewPlus);
        actionBarTitle.setText(getString(R.string.more_options_actionbar_lbl));

        // load menu options for portugal account
        if (isPortugal) {
            entries = addFullMenuEntries(entries);
        } // or for abroad account
        else {
            addNewsMenuEntries(entries);
        }

        // The listener is set on every call because logoutView points to a new view after each
        // action bar rebuild.
        logoutView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });

        // On the first call the adapter is created and bound. Later calls, such as after a locale
        // change, only replace the items, and the selection listener created on the first call
        // stays in use.
        if (menuListView == null) {

            menuListView = (ListView) findViewById(R.id.menu_options_ListView);
        }

        if (adapter == null) {
            adapter = new OptionsMenuAdapter(this, entries, new PageSelectionListener() {
                
                @Override
                public void onIndexSelected(int index) {
                    // The cases compare the received value with the entries' drawable ids. Entries
                    // keyed 0, and any value without a case, do nothing.
                    switch (index) {

                        case R.drawable.btn_options_account: {
                            final Intent intent = new Intent(MoreOptionsActivity.this, AccountActivity.class);
                            // Account and history both receive comes_from_dashboard set to false
                            // when opened from this menu.
                            intent.putExtra("comes_from_dashboard", false);
                            startActivity(intent);
                            break;
                        }
                        case R.drawable.btn_options_historic: {
                            final Intent intent = new Intent(MoreOptionsActivity.this, HistoricActivity.class);
                            intent.putExtra("comes_from_dashboard", false);
                            startActivity(intent);
                            break;
                        }
                        case R.drawable.btn_options_notifications: {
                            startActivity(new Intent(MoreOptionsActivity.this, NotificationsActivity.class));
                            break;
                        }
                        case R.drawable.btn_options_news: {
                            startActivity(new Intent(MoreOptionsActivity.this, NewsChannelsActivity.class));
                            break;
                        }
                        case R.drawable.btn_options_faq: {
                            // The FAQ URL's [LANG] placeholder is filled from getLanguage(), and
                            // the web view is passed allow_javascript set to true.
                            String url = AppConfig.getFaqUrlFormat();
                            url = url.replace("[LANG]", getLanguage());

                            final Intent i = new Intent(MoreOptionsActivity.this, EOSBaseWebViewActivity.class);
                            i.putExtra("title_id", R.string.more_options_menu_for_faq);
                            i.putExtra("url", url);
                            i.putExtra("allow_javascript", true);
                            startActivity(i);
                            break;
                        }
                        case R.drawable.btn_options_contacts: {
                            // Builds a plain-text send intent addressed to the support address
                            // from resources. The chooser has an empty title and lists the apps
                            // that handle ACTION_SEND.
                            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                                getString(R.string.contact_support_email)
                            });

                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, ""));
                            break;
                        }
                        case R.drawable.btn_options_about: {
                            startActivity(new Intent(MoreOptionsActivity.this, AboutActivity.class));
                            break;
                        }
                    }
                }
            });

            menuListView.setAdapter(adapter);

        } else {
            adapter.setItems(entries);
        }
    }

    /**
     * Logout runs only from the dialog's positive button. The negative button only dismisses the
     * loading dialog and leaves the session as it is.
     */
    private void confirmLogout() {

        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                performLogout();
            }
        };

        final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissLoadingDialog();
            }
        };

        showTwoChoiceDialog(getString(R.string.logout_confirmation_dialog_title),
                getString(R.string.logout_confimation_message),
                getString(R.string.logout_confirmation_dialog_yes_button),
                getString(R.string.logout_confirmation_dialog_no_button),
                positiveListener, negativeListener);
    }

    private void performLogout() {

        // The loading dialog stays up until the logout callback arrives, whatever the outcome.
        showLoadingDialog();

        EOSContentManager.getInstance().logout(new EOSBooleanListener() {

            @Override
            public void onResult(Boolean result, EOSError error) {

                dismissLoadingDialog();

                if (error == null) {

                    // On success, a FinishRequestEvent with true is posted on the shared bus for
                    // its subscribers. Onboarding then starts with CLEAR_TOP and NEW_TASK, and
                    // finish removes this screen, so pressing back from onboarding does not return
                    // here.
                    BusProvider.getBus().post(new FinishRequestEvent(true));
                    final Intent i = new Intent(MoreOptionsActivity.this, HomeOnBoardingActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                    finish();

                } else {

                    // On failure the user stays on this screen and sees the error message.
                    showErrorDialog(error.getMessage());
                }
            }
        });
    }
}
