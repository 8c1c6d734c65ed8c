/*
 * Shows the account menu as a list of icon-and-label rows and sends each tap either to a detail
 * screen or to the language picker. The comes_from_dashboard intent extra is read while the action
 * bar is built, and it decides both the back icon and the enter and exit animations. Choosing a
 * language goes out through startActivityForResult with request code 1 and comes back in
 * onActivityResult. That handler stores the language, sends the updated account to the server and,
 * on success, rebuilds the action bar and the menu so their labels are fetched again.
 */
package pt.brarotor.eos.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.FooterMenuActivity;
import pt.brarotor.eos.activities.options.CountryAndLanguageActivity;
import pt.brarotor.eos.adapters.MenuWithIconAdapter;
import pt.brarotor.eos.data.models.EOSAccount;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.EOSRestApi;
import pt.brarotor.eos.rest.api.listeners.EOSAccountListener;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;

/**
 * Entry point for the Account menu.
 *
 */
public class AccountActivity extends FooterMenuActivity {

    /********************************************
     *************** Overrides ******************
     *******************************************/

    @Override
    protected int getLayoutId() {
        return R.layout.menu_account;
    }

    @Override
    protected View createActionBar() {
        // This is the only place fromDashboard is set, and onCreate and onBackPressed read it
        // afterwards. Each rebuild from onLocaleChanged reads the intent again, so the flag always
        // follows the launching intent.
        fromDashboard = getIntent() != null && getIntent().getBooleanExtra("comes_from_dashboard", false);

        View actionbar_view = View.inflate(this, R.layout.actionbar_generic_with_title, null);

        /*
        Check wether view comes from dashboard (fast menu) or not (menu option from side menu)
        and set back button's image accordingly
         */
        if (fromDashboard)
            addPlainBackButtonWithIcon(actionbar_view, R.id.actionbar_generic_back_ImageView, R.drawable.icn_actionbar_dashboard);
        else
            addPlainBackButtonWithIcon(actionbar_view, R.id.actionbar_generic_back_ImageView, R.drawable.icn_actionbar_back);

        TextView titleText = (TextView) actionbar_view.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        titleText.setText(getString(R.string.menu_account_actionbar_lbl));

        actionbar_view.findViewById(R.id.actionbar_generic_notifications_ImageView).setVisibility(View.GONE);

        return actionbar_view;
    }

    @Override
    protected int getSelectedMenuItem() {
        // Returns the same value as BillingDataActivity and ChangePasswordActivity.
        return 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Depends on createActionBar having already set fromDashboard. A dashboard entry uses
        // slide_up_from_100 and any other entry uses slide_left_from_100, while the outgoing
        // screen uses stay.
        overridePendingTransition(fromDashboard ? R.anim.slide_up_from_100 : R.anim.slide_left_from_100, R.anim.stay);

        setupMenu();
    }

    @Override
    protected void onLocaleChanged() {
        super.onLocaleChanged();
        // Rebuilding the action bar and the menu makes getString resolve every label again in the
        // current language. setupMenu installs a fresh adapter on each call.
        setActionBarView(createActionBar());

        setupMenu();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Mirrors the entry animation chosen in onCreate: slide_down_from_0 after a dashboard
        // entry, slide_right_from_0 otherwise. The tracking call below runs only for dashboard
        // entries.
        overridePendingTransition(R.anim.stay, fromDashboard ? R.anim.slide_down_from_0 : R.anim.slide_right_from_0);

        if (fromDashboard)
            MixpanelTracker.getInstance().trackMenuButtonTapped();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            //If request code is for language change
            case 1:
                // A cancelled picker returns here without touching preferences or the server, and
                // data is read only after this check.
                if (resultCode != RESULT_OK) return;

                showLoadingDialog();

                EOSKeyValueModel languageObj = (EOSKeyValueModel) data.getSerializableExtra("return_language_data");
                // The language is stored locally before the request is sent, so it stays stored
                // even if the update below fails. Only the screen refresh waits for success.
                PreferencesStore.getInstance().setLanguage(languageObj.getValue());

                EOSAccount account = PreferencesStore.getInstance().getAccount();
                account.language = languageObj.getValue();
                // The cached account object is changed in place and sent whole. The loading dialog
                // shown above is dismissed after either outcome.
                EOSRestApi.getInstance().updateAccount(account, new EOSAccountListener() {

                    @Override
                    public void onResult(EOSAccount data, EOSError error) {
                        onAccountUpdated(data, error);
                    }

                    public void onAccountUpdated(EOSAccount account, EOSError error) {
                        if (error != null) {
                            showErrorDialog(error.message);
                        } else {
                            // On success the screen is rebuilt through onLocaleChanged, so every
                            // label switches to the chosen language.
                            onLocaleChanged();
                        }

                        dismissLoadingDialog();
                    }
                });
                break;
        }
    }

    /********************************************
     ************* Private Api ******************
     *******************************************/

    private boolean fromDashboard;

    private void setupMenu() {

        List<Entry<Integer, String>> menuItems = new ArrayList<Entry<Integer, String>>();

        // Each entry's key is its drawable id, which supplies the row icon and is also the value
        // the selection switch below matches on.
        menuItems.add(new AbstractMap.SimpleEntry<Integer, String>(R.drawable.btn_account_personal_data, getString(R.string.menu_account_personal_data)));
        menuItems.add(new AbstractMap.SimpleEntry<Integer, String>(R.drawable.btn_account_billing_data, getString(R.string.menu_account_billing_data)));
        menuItems.add(new AbstractMap.SimpleEntry<Integer, String>(R.drawable.btn_account_payment_method, getString(R.string.menu_account_payment_method)));
        menuItems.add(new AbstractMap.SimpleEntry<Integer, String>(R.drawable.btn_options_language, getString(R.string.menu_account_choose_language)));
        menuItems.add(new AbstractMap.SimpleEntry<Integer, String>(R.drawable.btn_account_change_password, getString(R.string.menu_account_change_password)));

        MenuWithIconAdapter menuWithIconAdapter = new MenuWithIconAdapter(getApplicationContext(), menuItems, new MenuWithIconAdapter.ItemSelectListener() {

            @Override
            public void onItemSelected(int entryValue) {
                // entryValue is compared with the drawable ids used as keys above, so two entries
                // sharing a drawable could not be told apart. A value that matches no case does
                // nothing.
                switch (entryValue) {
                    case R.drawable.btn_account_personal_data:
                        startActivity(new Intent(AccountActivity.this, PersonalDataActivity.class));
                        break;

                    case R.drawable.btn_account_billing_data:
                        startActivity(new Intent(AccountActivity.this, BillingDataActivity.class));
                        break;

                    case R.drawable.btn_account_payment_method:
                        startActivity(new Intent(AccountActivity.this, PaymentMethodActivity.class));
                        break;

                    case R.drawable.btn_account_change_password:
                        startActivity(new Intent(AccountActivity.this, ChangePasswordActivity.class));
                        break;

                    case R.drawable.btn_options_language:
                        openLanguageChooser();
                        break;
                }
            }
        });

        ListView menuLV = (ListView) findViewById(R.id.menu_account_ListView);
        menuLV.setAdapter(menuWithIconAdapter);
    }

    private void openLanguageChooser() {
        Intent intent = new Intent(this, CountryAndLanguageActivity.class);
        // Passes choose_country false and the current language as language_code. Request code 1 is
        // the case that onActivityResult handles.
        intent.putExtra("choose_country", false);
        intent.putExtra("language_code", getLanguage());
        startActivityForResult(intent, 1);
    }
}
