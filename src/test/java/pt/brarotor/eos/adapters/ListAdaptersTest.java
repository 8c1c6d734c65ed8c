/*
 * Checks how the app's list and pager adapters build rows, using Robolectric's application context
 * and models that Gson reads from short JSON strings. Each test calls getView or instantiateItem
 * the way a list or pager does. A row built for one position is often passed back as convertView
 * for another position, so any state left over from the first item would show up in the second.
 * The private helpers build fares, cities, sessions and cards from spliced JSON. Two more helpers
 * read a row's highlight, which is the selected state of its first child, and the text of one of
 * its views.
 */
package pt.brarotor.eos.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.adapters.items.ListItemData;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSCardInfoData;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.data.models.EOSPositionInfoData;
import pt.brarotor.eos.data.models.EOSVehicle;

/** The lists' adapters, with rows built as the lists build them and recycled as the lists recycle them. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    /**
     * One application context is shared by every adapter and inflated view in a test, so resources
     * and layouts resolve against the app's own package.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();

    /** A pager that restores on the last page builds the pages from the last back: each still gets its own page. */
    @Test
    public void onboardingPagesBuiltFromTheLastKeepTheirPositions() {
        // Positions are instantiated 2, 1, 0. Each page's title must therefore come from the
        // position it was asked for, not from how many pages were built before it.
        OnboardingPagerAdapter pages = new OnboardingPagerAdapter(context, true, 3, "pt");
        FrameLayout pager = new FrameLayout(context);
        for (int position = 2; position >= 0; position--) {
            View page = (View) pages.instantiateItem(pager, position);
            // The title resource is found by name, for example view_pager_page_1_title for
            // position 1. If no such string exists, getIdentifier returns 0 and getString throws,
            // so the test fails.
            int title = context.getResources().getIdentifier("view_pager_page_" + position + "_title", "string", context.getPackageName());
            assertEquals(context.getString(title), text(page, R.id.home_viewer_pager_title));
        }
        // Each instantiateItem call must add its own page to the container, so three calls leave
        // three children.
        assertEquals(3, pager.getChildCount());
    }

    /** Fare rows: a recycled row shows its own control, and the highlight follows the start choice, then the tapped row. */
    @Test
    public void fareRowsShowTheirControlAndOneHighlight() {
        // Only z1 has children, which the fare helper turns into parking_allowed false. z2 and z3
        // are plain fares without children.
        List<EOSBasePositionInfoData> fares = new ArrayList<>(Arrays.asList(fare("z1", "Zona 1", true), fare("z2", "Zona 2", false), fare("z3", "Zona 3", false)));
        // The third argument is the start choice, z3. Its row is the one expected to be
        // highlighted at first.
        ParkingFareAdapter adapter = new ParkingFareAdapter(context, fares, fare("z3", "Zona 3", false));
        View row = adapter.getView(0, null, null);
        // The row built for z1 is reused for z3. The arrow has to be hidden and the radio button
        // shown again, or z1's control would leak into z3's row.
        row = adapter.getView(2, row, null);
        assertEquals(View.GONE, row.findViewById(R.id.menu_parking_fares_products_list_item_btn_arrow).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.menu_parking_fares_products_list_item_btn_radio).getVisibility());
        assertTrue(highlighted(row));

        // Moving the selection to position 1 must take the highlight away from z3. Fresh rows are
        // checked, so no recycling is involved here.
        adapter.setSelectedPosition(1);
        assertTrue(highlighted(adapter.getView(1, null, null)));
        assertFalse(highlighted(adapter.getView(2, null, null)));
    }

    /** City rows: the start city is highlighted on fresh and recycled rows alike, and the choice survives typing a filter. */
    @Test
    public void cityHighlightIsOneAndSurvivesTheFilter() {
        List<EOSMunicipalContextData> cities = new ArrayList<>(Arrays.asList(city("c1", "Braga"), city("c2", "Lisboa"), city("c3", "Porto")));
        // Lisboa, at position 1, is the start choice. It is passed as a separate object, so the
        // adapter has to match it to the list entry by its data, not by reference.
        MunicipalityAdapter adapter = new MunicipalityAdapter(context, cities, city("c2", "Lisboa"));
        View row = adapter.getView(0, null, null);
        // A row first built for Braga is reused for Lisboa and must gain the highlight.
        assertTrue(highlighted(adapter.getView(1, row, null)));

        adapter.setSelectedPosition(2);
        assertFalse(highlighted(adapter.getView(1, null, null)));

        // After position 2 was picked, the selection is moved back to Lisboa by its token before
        // filtering.
        adapter.selectByToken(city("c2", "Lisboa"));
        boolean[] filtered = {false};
        // Filtering on "o" drops Braga and keeps Lisboa and Porto. Lisboa therefore moves from
        // position 1 to position 0. Filtering runs asynchronously, and the callback only sets a
        // flag.
        adapter.getFilter().filter("o", count -> filtered[0] = true);
        // Keeps running queued work until the filter callback has fired. Without this, the
        // following checks would read the list from before filtering.
        assertTrue(TestHost.idleUntil(() -> filtered[0]));
        assertEquals("Lisboa", adapter.getSelectedItem().getName());
        // The highlight has to follow Lisboa to its new position 0, and Porto at position 1 must
        // not have it.
        assertTrue(highlighted(adapter.getView(0, row, null)));
        assertFalse(highlighted(adapter.getView(1, row, null)));
    }

    /** Setup rows: a row recycled from the remember switch shows its value, and its mark follows its own value. */
    @Test
    public void setupRowRecycledFromTheSwitchShowsItsValue() {
        // The remember item is built with true and then unchecked, so its switch state is false.
        ListItemData remember = new ListItemData(R.drawable.btn_new_parking_remember, "Remember", true);
        remember.setChecked(false);
        // The city item carries a value and a secondary text, so its row should show the
        // right-hand text container.
        ListItemData city = new ListItemData(R.drawable.btn_new_parking_municipal_context, "City", "Lisboa", "Portugal", false);
        ListItemData fare = new ListItemData(R.drawable.btn_new_parking_position, "Fare", false);
        ParkingItemAdapter adapter = new ParkingItemAdapter(context, Arrays.asList(remember, city, fare), "");

        // A row built for the remember item is reused for the city item. The right container must
        // be visible again, and the title's layout weight must be reset to 0.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.menu_parking_list_item_txt_container_right_LinearLayout).getVisibility());
        assertEquals(0f, ((LinearLayout.LayoutParams) row.findViewById(R.id.menu_parking_list_item_title_TextViewPlus).getLayoutParams()).weight, 0f);

        // The row goes through the remember item again and is then reused for the fare item, which
        // was built with false. The fare row's image must not be selected.
        row = adapter.getView(2, adapter.getView(0, row, null), null);
        assertFalse(row.findViewById(R.id.menu_parking_list_item_ImageView).isSelected());
    }

    /** A session row recycled for a car not in the account shows no other car's name. */
    @Test
    public void sessionRowRecycledForAnUnknownCarShowsNoName() {
        EOSParkingSession known = session("AA-00-01"), unknown = session("ZZ-99-99");
        // Only the known session's plate gets a vehicle with a comment. The unknown plate has no
        // vehicle in the account.
        known.getPlateRegistration().setVehicle(gson.fromJson("{token:'v1',number:'AA-00-01',comment:'Demo car',type:'PT'}", EOSVehicle.class));
        ParkingSessionAdapter adapter = new ParkingSessionAdapter(context, Arrays.asList(known, unknown));
        // The row filled for the known car is reused for the unknown one. It must show the plate
        // as its name and an empty subname, not "Demo car".
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("ZZ-99-99", text(row, R.id.menu_vehicle_and_parking_list_item_name_TextViewPlus));
        assertEquals("", text(row, R.id.menu_vehicle_and_parking_list_item_subname_TextViewPlus));
    }

    /** A card row recycled for a card without an expiry date shows no other card's date. */
    @Test
    public void cardRowRecycledForACardWithoutExpiryShowsNoDate() {
        // The second card has an empty expiry. Its subname must be cleared rather than keep the
        // first card's date.
        PaymentMethodAdapter adapter = new PaymentMethodAdapter(context, Arrays.asList(card("**** 1111", "1230"), card("**** 2222", "")));
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("**** 2222", text(row, R.id.menu_account_payment_method_list_item_name_TextViewPlus));
        assertEquals("", text(row, R.id.menu_account_payment_method_list_item_subname_TextViewPlus));
    }

    /**
     * The JSON uses unquoted names and single-quoted strings, which Gson reads leniently. Values
     * are spliced in unescaped, so they must not contain a single quote. has_children and
     * parking_allowed are always set opposite to each other.
     */
    private EOSBasePositionInfoData fare(String token, String name, boolean children) {
        return gson.fromJson("{token:'" + token + "',name:'" + name + "',has_children:" + children + ",parking_allowed:" + !children + "}", EOSPositionInfoData.class);
    }

    private EOSMunicipalContextData city(String token, String name) {
        return gson.fromJson("{token:'" + token + "',name:'" + name + "',country:'PT',currency:'EUR'}", EOSMunicipalContextData.class);
    }

    private EOSParkingSession session(String plate) {
        // The start date is set far in the future. The session costs 0.8 for 1800000 ms, which is
        // 30 minutes, charged in full.
        return gson.fromJson("{token:'s-" + plate + "',plate:{type:'PT',id:'" + plate + "'},dtstart:{date:'2099-01-01T10:00:00+0000'},"
                + "cost_time_pair:{cost:0.8,duration_ms:1800000,charged_duration_ms:1800000}}", EOSParkingSession.class);
    }

    private EOSCardInfoData card(String number, String expiry) {
        return gson.fromJson("{card_token:'ct',number:'" + number + "',exp_date:'" + expiry + "',type:'VISA'}", EOSCardInfoData.class);
    }

    /**
     * The row must be a ViewGroup, otherwise the cast throws. Only the first child's selected
     * state counts as the highlight.
     */
    private static boolean highlighted(View row) {
        return ((ViewGroup) row).getChildAt(0).isSelected();
    }

    /**
     * The view with that id must be a TextView. Its text is compared as a String.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
