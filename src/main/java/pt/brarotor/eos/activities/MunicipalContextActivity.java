/*
 * Lets the user pick a municipal context within a country and hands it back to the caller as the
 * "returning_municipal_context" result. The "choose_municipal_context_for_offenses" extra switches
 * the theme, action bar, country picker extras and which server list is fetched. setupViews
 * restores an earlier choice and country and wires the country picker, search box and list; each
 * resume runs loadContexts, whose fetch ends in populateList. A country picked in
 * CountryAndLanguageActivity comes back through onActivityResult, which clears the selection if
 * the country differs and reloads.
 */
package pt.brarotor.eos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import libs.com.blissapplications.android.utils.NetworkUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.MunicipalityAdapter;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.activities.options.CountryAndLanguageActivity;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSListMunicipalContextDataListener;
import pt.brarotor.eos.utils.EditTextPlus;

public class MunicipalContextActivity extends BaseActivity {
	private List<EOSMunicipalContextData> contexts;
	private MunicipalityAdapter adapter;

	/**
	 * Null until a context arrives in the intent or a row is tapped; cleared when the country
	 * changes so a city from another country is not reselected.
	 */
	private EOSMunicipalContextData selectedContext;
	/**
	 * getKey is the text shown in the country field; getValue is the code passed to the picker
	 * and, uppercased, to the server.
	 */
	private EOSKeyValueModel selectedCountry;
	private EditTextPlus citySearchBox;
	private EditTextPlus countryField;

	private Intent resultIntent;

	private boolean chooseForOffenses;

	@Override protected int getLayoutId() {
		return R.layout.menu_select_municipal_context;
	}

	@Override protected View createActionBar() {
		View actionbar;

		// chooseForOffenses is set here, not in onCreate. The country picker and loadContexts
		// read it later.
		chooseForOffenses = getIntent() != null && getIntent().getBooleanExtra("choose_municipal_context_for_offenses", false);
		if (chooseForOffenses) {
			setTheme(R.style.TelpakTheme_ActionBar_Orange);
			actionbar = View.inflate(this, R.layout.actionbar_generic_with_title, null);
			addDefaultBackButton(actionbar);
			actionbar.findViewById(R.id.actionbar_generic_notifications_ImageView).setVisibility(View.GONE);
		} else {
			setTheme(R.style.TelpakTheme_ActionBar_White);
			actionbar = View.inflate(this, R.layout.actionbar_generic_with_title_alt, null);
			addBackButton(actionbar, getResources().getColor(R.color.default_orange));
		}

		TextView title = (TextView) actionbar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
		title.setText(getString(R.string.city));

		return actionbar;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the country picker started in setupViews.
		if (resultCode == RESULT_OK && requestCode == 1) {
			EOSKeyValueModel country = (EOSKeyValueModel) data.getSerializableExtra("return_country_data");

			// Countries are compared by code; picking the same one again keeps the current
			// selection and list. For example, with PT selected, returning ES clears the city,
			// shows the key of ES and reloads.
			if (!selectedCountry.getValue().equals(country.getValue())) {
				selectedContext = null;
				selectedCountry = country;

				countryField.setText(selectedCountry.getKey());

				loadContexts();
			}
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_left_from_100, R.anim.stay);

		setupViews();
	}

	@Override protected void onResume() {
		super.onResume();
		// The list is fetched each time the screen resumes, so it is reloaded after returning from
		// another screen, after onActivityResult has applied a country chosen there.
		loadContexts();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
	}

	private void setupViews() {
		// An earlier choice passed by the caller sets both the highlighted context and, from its
		// country code, the country.
		if (getIntent() != null && getIntent().getSerializableExtra("municipal_context_chosen") != null) {
			selectedContext = (EOSMunicipalContextData) getIntent().getSerializableExtra("municipal_context_chosen");
			selectedCountry = EOSKeyValueModel.countryItemForValue(selectedContext.getCountry());
		}

		// Falls back to PT when no context was passed or the lookup returned null.
		if (selectedCountry == null) {
			selectedCountry = EOSKeyValueModel.countryItemForValue("PT");
		}

		if (contexts == null) {
			contexts = new ArrayList<>();
		}

		//// country picker
		View.OnClickListener countryOCL = new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent(MunicipalContextActivity.this, CountryAndLanguageActivity.class);
				if (chooseForOffenses) {
					i.putExtra("country_fitler", 3);
				} else {
					i.putExtra("use_white_action_bar", true);
					i.putExtra("country_fitler", 2);
				}
				i.putExtra("choose_language", false);
				i.putExtra("country_code", selectedCountry.getValue());
				MunicipalContextActivity.this.startActivityForResult(i, 1);
			}
		};
		LinearLayout countryLL = (LinearLayout) findViewById(R.id.menu_select_municipal_context_input_country);
		countryLL.setOnClickListener(countryOCL);
		countryField = bindFormItem(countryLL, getString(R.string.country));
		countryField.setText(selectedCountry.getKey());
		countryField.setOnClickListener(countryOCL);

		citySearchBox = (EditTextPlus) findViewById(R.id.menu_select_city_SearchBox);
		citySearchBox.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change in the search box filters the adapter; the adapter is assigned later
				// in setupViews, before the user can type.
				adapter.getFilter().filter(s);
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void afterTextChanged(Editable s) {
			}
		});

		// The adapter shares the contexts list. populateList changes that list in place and
		// filters it again.
		adapter = new MunicipalityAdapter(getApplicationContext(), contexts, selectedContext);

		ListView list = (ListView) findViewById(R.id.menu_select_municipal_context_ListView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows with id -1 are ignored; otherwise the tapped position becomes the adapter's
				// selection and its item is returned at once.
				if (id > -1) {
					adapter.setSelectedPosition(position);
					returnResult(adapter.getSelectedItem());
				}
			}
		});
	}

	private void loadContexts() {
		// Without a connection only a toast shows, and the list keeps what it had.
		boolean connected = NetworkUtils.isConnected(MunicipalContextActivity.this);

		if (connected) {
			showLoadingDialog();
			if (chooseForOffenses) {
				fetchOffenseContexts();
			} else {
				fetchContextsByCountry();
			}
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
		}
	}

	private void fetchContextsByCountry() {
		// The country code is uppercased before the request, so a stored pt is sent as PT. The
		// loading dialog closes after the list is rebuilt.
		EOSContentManager.getInstance().getAllMunicipalContextsByCountry(selectedCountry.getValue().toUpperCase(), new EOSListMunicipalContextDataListener() {
			@Override public void onResult(List<EOSMunicipalContextData> data, EOSError error) {
				if (error == null) {
					populateList(data);
					dismissLoadingDialog();
				} else {
					showErrorDialog(getString(R.string.error_general));
				}
			}
		});
	}

	private void fetchOffenseContexts() {
		// Same flow as fetchContextsByCountry, but against the list of contexts for offences.
		EOSContentManager.getInstance().getMunicipalContextDataForOffencesByCountry(selectedCountry.getValue().toUpperCase(), new EOSListMunicipalContextDataListener() {
			@Override public void onResult(List<EOSMunicipalContextData> data, EOSError error) {
				if (error == null) {
					populateList(data);
					dismissLoadingDialog();
				} else {
					showErrorDialog(getString(R.string.error_general));
				}
			}
		});
	}

	private void populateList(List<EOSMunicipalContextData> data) {
		contexts.clear();
		contexts.addAll(data);
		// Sorted by the natural order of EOSMunicipalContextData, which must therefore implement
		// Comparable.
		Collections.sort(contexts);
		// The text in the search box is applied again to the new list. After the reload and sort,
		// positions change, so the previous choice is found again by token, not by index.
		adapter.getFilter().filter(citySearchBox.getText(), new Filter.FilterListener() {
			@Override public void onFilterComplete(int count) {
				if (selectedContext != null) {
					adapter.selectByToken(selectedContext);
				}
			}
		});
	}

	private void returnResult(EOSMunicipalContextData toReturn) {
		// The result intent is created once and reused; the bundle's extra is merged into it.
		if (resultIntent == null) resultIntent = new Intent();

		Bundle b = new Bundle();
		b.putSerializable("returning_municipal_context", toReturn);
		resultIntent.putExtras(b);
		// setResult comes before finish so the caller receives RESULT_OK with the chosen context.
		setResult(RESULT_OK, resultIntent);
		finish();
		overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
	}
}
