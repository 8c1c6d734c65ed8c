/*
 * Shows the about screen: a header with a fixed version label and a two-row list, terms and
 * conditions first and then the privacy policy. Each row is keyed by its icon drawable id, and the
 * adapter's selection callback switches on that id to open the matching document in the shared web
 * view activity. The document URL comes from an AppConfig format whose [LANG] placeholder is
 * filled with the stored account language in lower case.
 */
package pt.brarotor.eos.activities.options;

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
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.activities._base.EOSBaseWebViewActivity;
import pt.brarotor.eos.adapters.SimpleOptionsMenuAdapter;
import pt.brarotor.eos.adapters.listeners.PageSelectionListener;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.utils.AppConfig;
import pt.brarotor.eos.utils.TextViewPlus;

public class AboutActivity extends BaseActivity {

    ListView listView;
    /**
     * Created on the first setupMenu call only; later calls keep this adapter and just swap its
     * items.
     */
    SimpleOptionsMenuAdapter adapter;

    TextViewPlus versionLabel;

    @Override
    protected int getLayoutId() {
        return R.layout.menu_about;
    }
    
    @Override
    protected View createActionBar() {

        // The theme is applied before the action bar layout is inflated with this activity as
        // context, so the inflated views use the orange action bar style.
        setTheme(R.style.TelpakTheme_ActionBar_Orange);
        View result = View.inflate(this, R.layout.actionbar_generic_with_title, null);

        addDefaultBackButton(result);

        final TextView actionBarTitle = (TextView) result.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        actionBarTitle.setText(getResources().getString(R.string.about_toolbar_title));

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_about);

        //Animations
        overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);

        versionLabel = (TextViewPlus) findViewById(R.id.about_view_header_version_label);
        versionLabel.setText("v 1.4.2");

        setupMenu();
    }
    
    /**
     * Each entry pairs a drawable id with its label. The id is also the key the click listener
     * switches on, and the order of the add calls is the display order.
     */
    private void addMenuEntries(List<Map.Entry<Integer, String>> entries) {
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.bt_optionsterms, getString(R.string.about_terms_and_conditions)));
        entries.add(new AbstractMap.SimpleEntry<>(R.drawable.bt_optionsprivacy, getString(R.string.about_policy)));
    }
    
    private void setupMenu() {

        List<Map.Entry<Integer, String>> entries = new ArrayList<>();

        addMenuEntries(entries);

        // Both null checks let setupMenu run more than once: an existing list view and adapter are
        // reused, and only the entries are replaced through setItems.
        if (listView == null) {

            listView = (ListView) findViewById(R.id.about_view_ListView);
        }

        if (adapter == null) {

            adapter = new SimpleOptionsMenuAdapter(this, entries, new PageSelectionListener() {

                @Override
                public void onIndexSelected(int index) {

                    // The cases compare the received value with the entries' drawable ids, so the
                    // adapter must pass the tapped entry's key here. A value matching neither case
                    // does nothing.
                    switch (index) {

                    case R.drawable.bt_optionsprivacy: {
                        String url = AppConfig.getPrivacyPolicyUrlFormat();

                        // The language is read from the stored account on every tap, so a changed
                        // account language is picked up without rebuilding the menu. The chain
                        // needs a stored account with a language set; a value such as "EN" fills
                        // [LANG] as "en".
                        String language = PreferencesStore.getInstance().getAccount().getLanguage().getValue().toLowerCase();
                        url = url.replace("[LANG]", language);

                        // Both documents open the same web view with the same two flags for a
                        // white action bar and an accept button; only the title resource and the
                        // URL format differ between them.
                        Intent i = new Intent(AboutActivity.this, EOSBaseWebViewActivity.class);
                        i.putExtra("title_id", R.string.privacy_link);
                        i.putExtra("url", url);
                        i.putExtra("use_white_action_bar", true);
                        i.putExtra("show_accept_button", true);
                        startActivity(i);
                        break;
                    }
                    case R.drawable.bt_optionsterms: {
                        String url = AppConfig.getTermsAndConditionsUrlFormat();

                        String language = PreferencesStore.getInstance().getAccount().getLanguage().getValue().toLowerCase();
                        url = url.replace("[LANG]", language);

                        Intent i = new Intent(AboutActivity.this, EOSBaseWebViewActivity.class);
                        i.putExtra("title_id", R.string.terms_and_conditions_link);
                        i.putExtra("url", url);
                        i.putExtra("use_white_action_bar", true);
                        i.putExtra("show_accept_button", true);
                        startActivity(i);
                        break;
                    }
                    }
                }
            });

            listView.setAdapter(adapter);

        } else {

            adapter.setItems(entries);
        }
    }

    @Override
    public void onBackPressed() {
        // The slide-out transition is overridden after super.onBackPressed, so it applies to the
        // closing of this screen.
        super.onBackPressed();

        // Pop out animation
        overridePendingTransition(R.anim.slide_right_from_minus_100, R.anim.slide_right_from_0);
    }
}
