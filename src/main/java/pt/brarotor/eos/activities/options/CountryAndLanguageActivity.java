/*
 * Lets the user pick a country, a language, or both, from lists on one screen, and returns the
 * pick to the caller as an activity result. Intent extras decide which lists appear, which action
 * bar style is used, which entries start selected and which source fills the country list. A tap
 * on a row in either list marks it in that list's adapter and at once calls returnSelection. That
 * method puts the selected item of every shown list into the result intent and then closes the
 * screen through onBackPressed.
 */
package pt.brarotor.eos.activities.options;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.adapters.KeyValueAdapter;
import pt.brarotor.eos.data.database.DataRepository;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.utils.CountryHelper;
import pt.brarotor.eos.utils.TextViewPlus;

public class CountryAndLanguageActivity extends BaseActivity {

    private ListView countriesListView;
    private ListView languagesListView;

    private KeyValueAdapter countriesAdapter;
    private KeyValueAdapter languagesAdapter;

    /**
     * Picks the country source in buildCountryList. Zero, the default, and any value without a
     * case give the full country list.
     */
    private int countryFilter;
    private boolean useWhiteActionBar;
    private boolean chooseCountry;
    private boolean chooseLanguage;
    /**
     * Initial selections handed to the adapters. They come from the intent and are null when a
     * caller sends an intent without these extras.
     */
    private String countryCode;
    private String languageCode;

    /**
     * Created on the first selection and reused after that, so a later selection overwrites the
     * same extras.
     */
    private Intent resultIntent;

    @Override
    protected int getLayoutId() {
        return R.layout.menu_select_country_and_language;
    }

    @Override
    protected View createActionBar() {
        View result;

        // The white variant uses the alternate layout and tints the back button orange. The orange
        // variant hides the notifications icon that its layout includes.
        if (useWhiteActionBar) {

            setTheme(R.style.TelpakTheme_ActionBar_White);
            result = View.inflate(this, R.layout.actionbar_generic_with_title_alt, null);
            addBackButton(result, getResources().getColor(R.color.default_orange));

        } else {

            setTheme(R.style.TelpakTheme_ActionBar_Orange);
            result = View.inflate(this, R.layout.actionbar_generic_with_title, null);
            addDefaultBackButton(result);

            final View notificationsButton = result.findViewById(R.id.actionbar_generic_notifications_ImageView);
            notificationsButton.setVisibility(View.GONE);
        }

        final TextView title = (TextView) result.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        updateTitle(title);

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntentExtras runs before super.onCreate so that the flags createActionBar reads
        // already hold their intent values if the base class builds the action bar during its own
        // onCreate.
        readIntentExtras();
        super.onCreate(savedInstanceState);

        //Animations
        overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);

        // Each list is built only when requested. A list that is not requested keeps a null
        // adapter, and returnSelection reads only the adapters whose flag is set.
        if (chooseCountry) {
            setupCountryList();
        }

        if (chooseLanguage) {
            setupLanguageList();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //Animations
        overridePendingTransition(R.anim.slide_right_from_minus_100, R.anim.slide_right_from_0);
    }

    private void readIntentExtras() {

        Intent intent = getIntent();

        // With no intent at all, both lists are shown, the white bar is used, and the codes
        // default to PT and pt. With an intent, a missing extra gives the orange bar, both lists,
        // null codes and filter 0.
        useWhiteActionBar = intent == null || intent.getBooleanExtra("use_white_action_bar", false);
        chooseCountry = intent == null || intent.getBooleanExtra("choose_country", true);
        chooseLanguage = intent == null || intent.getBooleanExtra("choose_language", true);

        countryCode = (intent == null) ? "PT" : intent.getStringExtra("country_code");
        languageCode = (intent == null) ? "pt" : intent.getStringExtra("language_code");

        // The filter is read under exactly this key, so a caller must use the same spelling for
        // the filter to take effect.
        countryFilter = (intent == null) ? 0 : intent.getIntExtra("country_fitler", 0);
    }

    private void setupCountryList() {

        final List<EOSKeyValueModel> items = buildCountryList();

        final TextViewPlus subtitleTextView = (TextViewPlus) View.inflate(this, R.layout.global_subtitle_layout, null);
        subtitleTextView.setText(getString(R.string.country_choose_lbl));

        countriesAdapter = new KeyValueAdapter(getApplicationContext(), items, countryCode);
        countriesAdapter.selectByValue(countryCode);

        countriesListView = (ListView) findViewById(R.id.menu_select_country_and_language_countries_ListView);
        // The subtitle is added as a header before setAdapter, so it takes position 0 and shifts
        // every adapter row down by one.
        countriesListView.addHeaderView(subtitleTextView);
        countriesListView.setAdapter(countriesAdapter);
        countriesListView.setVisibility(View.VISIBLE);
        countriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Header rows report an id of -1, so this check ignores taps on the subtitle.
                // Subtracting one undoes the header shift: a tap on position 3 selects adapter
                // index 2.
                if (id > -1) {
                    countriesAdapter.setSelectedIndex(position - 1);
                    returnSelection();
                }
            }
        });
    }

    private void setupLanguageList() {

        final List<EOSKeyValueModel> items = CountryHelper.getLanguageOptions(getApplicationContext());

        final TextViewPlus subtitleTextView = (TextViewPlus) View.inflate(this, R.layout.global_subtitle_layout, null);
        subtitleTextView.setText(getString(R.string.country_language_choose_lbl));

        languagesAdapter = new KeyValueAdapter(getApplicationContext(), items, languageCode);
        languagesAdapter.selectByValue(languageCode);

        languagesListView = (ListView) findViewById(R.id.menu_select_country_and_language_languages_ListView);
        languagesListView.addHeaderView(subtitleTextView);
        languagesListView.setAdapter(languagesAdapter);
        languagesListView.setVisibility(View.VISIBLE);
        languagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The language list handles its header the same way as the country list: the -1 id
                // is skipped and the position is shifted back by one.
                if (id > -1) {
                    languagesAdapter.setSelectedIndex(position - 1);
                    returnSelection();
                }
            }
        });
    }

    /**
     * With both lists shown, the title reads the country label, " / ", then the language label.
     * With only one list it shows that list's label, and with neither flag set it stays empty.
     */
    private void updateTitle(final TextView title) {

        final StringBuilder builder = new StringBuilder();

        if (chooseCountry) {

            builder.append(getString(R.string.country_choose_lbl));

            if (chooseLanguage) {
                builder.append(" / ");
                builder.append(getString(R.string.country_language_choose_lbl));
            }

        } else if (chooseLanguage) {
            builder.append(getString(R.string.country_language_choose_lbl));
        }

        title.setText(builder.toString());
    }

    /**
     * The result is returned on the first tap. With both lists shown, a tap in one list also
     * returns the other list's current selection, which is its initial one unless the user changed
     * it first.
     */
    private void returnSelection() {

        if (resultIntent == null) {
            resultIntent = new Intent();
        }

        if (chooseCountry) {
            resultIntent.putExtra("return_country_data", countriesAdapter.getSelectedItem());
        }

        if (chooseLanguage) {
            resultIntent.putExtra("return_language_data", languagesAdapter.getSelectedItem());
        }

        setResult(RESULT_OK, resultIntent);

        // onBackPressed finishes the screen with the slide-out animation, and the result set just
        // above is delivered to the caller.
        onBackPressed();
    }

    /**
     * Filter 1 is the full list plus a trailing "GENERIC" entry. Filter 2 lists the countries
     * that have municipal contexts. Filter 3 keeps only repository entries whose value is "pt",
     * ignoring case, so the result may be empty.
     */
    private List<EOSKeyValueModel> buildCountryList() {

        final List<EOSKeyValueModel> result = new ArrayList<>();

        switch (countryFilter) {

            case 1: {
                final List<EOSKeyValueModel> items = CountryHelper.getCountryList();
                // "GENERIC" is appended to the list returned by CountryHelper before that list is
                // copied into result.
                items.add(new EOSKeyValueModel(getString(R.string.country_name_generic), "GENERIC"));
                result.addAll(items);
                break;
            }
            case 2: {
                result.addAll(DataRepository.getInstance().getCountriesWithMunicipalContexts());
                break;
            }
            case 3: {
                for (EOSKeyValueModel item : DataRepository.getInstance().getCountriesWithOffencePayments()) {
                    // Every item in this source must have a non-null value, because it is
                    // lower-cased before the comparison.
                    if (item.getValue().toLowerCase().equals("pt")) {
                        result.add(item);
                    }
                }
                break;
            }
            default:
                result.addAll(CountryHelper.getCountryList());
                break;
        }

        return result;
    }
}
