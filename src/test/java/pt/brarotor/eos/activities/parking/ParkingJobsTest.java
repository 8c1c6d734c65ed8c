/*
 * Robolectric tests that run the demo user's parking flows through real activity controllers
 * against the test server. The helpers next, back, returnTo, open and marshalled act in place of
 * the system: they start each recorded intent as a new screen, pause and resume the screen that
 * started it, and pass results back through parcelled intents. The tests share one session on the
 * server and rely on name order: it is created in a, extended in c, ended in e, and f then expects
 * no active session, with that closed session at LAT and LNG. Waits poll the main looper through
 * TestHost.idleUntil.
 */
package pt.brarotor.eos.activities.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.activities.account.paymentmethod.PaymentMethodDetailActivity;
import pt.brarotor.eos.activities.parking.session.ParkingSessionInfo;
import pt.brarotor.eos.data.database.DataRepository;
import pt.brarotor.eos.data.models.EOSCardInfoData;
import pt.brarotor.eos.data.models.EOSHistoryParkingSession;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.map.ParkingMapFragment;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionHistoryListener;
import pt.brarotor.eos.rest.api.listeners.EOSPaymentsCardInfoListener;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.utils.DateTimeUtils;

/**
 * The parking jobs as the demo user runs them from ParkingSessionsActivity, against the stand-in. One session
 * goes through them in turn: started (P2), shown (P3), extended (P4), found on the map (P6) and ended (P5); then
 * the empty list (P1). Hence the fixed order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ParkingJobsTest {

    /**
     * The location given to the device before confirming the session. The session's coordinates
     * and the map markers are expected here within 1e-6.
     */
    private static final double LAT = 38.6975, LNG = -9.2050;

    @Before
    public void logIn() {
        // Each test logs in again, since JUnit runs @Before once per test method. A null result
        // means success.
        assertNull(TestHost.login("demo@example.com", "demo1234"));
    }

    /** P2: vehicle, city (country picker and search box), zone, duration (seek bar), location; the session shows in P1. */
    @Test
    public void a_p2_startsASessionSetUpStepByStep() {
        // The controller is kept so that next can pause this screen and back can resume it with
        // the setup's result, as the system would.
        ActivityController<ParkingSessionsActivity> screen = sessionsScreen();
        ParkingSessionsActivity sessions = screen.get();
        sessions.findViewById(R.id.menu_parking_footer_LinearLayout).performClick();
        ParkingSetupActivity setup = (ParkingSetupActivity) next(screen).get();

        // The setup list has vehicle at row 0, city at row 1, zone at row 2 and duration at row 3.
        // Each row opens its own picker.
        choose(setup, open(setup, row(setup, 0)), R.id.menu_vehicles_ListView, "AA-00-01");
        assertEquals("AA-00-01", rowValue(setup, 0));

        Activity cities = open(setup, row(setup, 1));
        ListView cityList = (ListView) cities.findViewById(R.id.menu_select_municipal_context_ListView);
        // The country field is the value EditText inside the country form item, and clicking it
        // opens the country picker.
        EditText country = (EditText) cities.findViewById(R.id.menu_select_municipal_context_input_country)
                .findViewById(R.id.global_form_item_value);
        choose(cities, open(cities, country), R.id.menu_select_country_and_language_countries_ListView, countryName("ES"));
        // The city list refreshes asynchronously after each pick, so every check polls until the
        // expected cities appear or disappear.
        assertTrue(TestHost.idleUntil(() -> shows(cityList, "Madrid") && !shows(cityList, "Lisboa")));
        choose(cities, open(cities, country), R.id.menu_select_country_and_language_countries_ListView, countryName("PT"));
        assertTrue(TestHost.idleUntil(() -> shows(cityList, "Porto")));
        ((EditText) cities.findViewById(R.id.menu_select_city_SearchBox)).setText("lis");
        assertTrue(TestHost.idleUntil(() -> shows(cityList, "Lisboa") && !shows(cityList, "Porto")));
        // A country picked while a search is typed lists its own cities that match it: none in Spain.
        choose(cities, open(cities, country), R.id.menu_select_country_and_language_countries_ListView, countryName("ES"));
        assertTrue(TestHost.idleUntil(() -> cityList.getAdapter().getCount() == 0));
        choose(cities, open(cities, country), R.id.menu_select_country_and_language_countries_ListView, countryName("PT"));
        assertTrue(TestHost.idleUntil(() -> shows(cityList, "Lisboa") && !shows(cityList, "Porto")));
        // The cities screen is itself the picker here: choose taps Lisboa in it and returns its
        // result to the setup.
        choose(setup, cities, R.id.menu_select_municipal_context_ListView, "Lisboa");
        assertEquals("Lisboa", rowValue(setup, 1));

        choose(setup, open(setup, row(setup, 2)), R.id.menu_parking_fares_products_ora_ListView, "Belem");
        assertEquals("Belem", rowValue(setup, 2));

        // Belem's rule: 0.80 an hour, from 30 minutes to 8 hours in steps of 15.
        Activity duration = open(setup, row(setup, 3));
        ListView fares = (ListView) duration.findViewById(R.id.menu_parking_duration_ListView);
        // One header plus the fare rows: 30 to 480 minutes in 15-minute steps gives (480 - 30) /
        // 15 + 1 = 31 rows.
        assertTrue(TestHost.idleUntil(() -> fares.getAdapter() != null && fares.getAdapter().getCount() == 1 + 31));
        // Row 1 is 30 minutes at 0.80 an hour, which is 0,40€. Row 31 is 8 hours, which is 6,40€.
        // Prices use a decimal comma and the euro sign.
        assertTrue(shows(fares.getAdapter().getView(1, null, fares), "30 mins") && shows(fares.getAdapter().getView(1, null, fares), "0,40€"));
        assertTrue(shows(fares.getAdapter().getView(31, null, fares), "8 hours") && shows(fares.getAdapter().getView(31, null, fares), "6,40€"));
        // Progress 1 shows "1h". The matching fare row is 3 (row 1 is 30 minutes, row 2 is 45, row
        // 3 is 60), and its until text is what the finish label must show.
        drag((SeekBar) duration.findViewById(R.id.menu_parking_duration_time_SeekBarPlus), 1);
        TextView finish = (TextView) duration.findViewById(R.id.menu_parking_duration_time_finish_TextViewPlus);
        String until = untilOf(fares.getAdapter().getView(3, null, fares));
        // The finish label holds only the time, so "Until " is added to it before comparing.
        assertTrue(TestHost.idleUntil(() -> ("Until " + finish.getText()).equals(until)));
        assertEquals("1h", text(duration, R.id.menu_parking_duration_time_TextViewPlus));
        assertEquals("Park for 0,80€", text(duration, R.id.global_menu_list_footer_submit_btn_TextViewPlus));
        duration.findViewById(R.id.menu_parking_duration_btn_apply_LinearLayout).performClick();
        // Apply finishes the duration screen. returnTo checks that and hands its result to the
        // setup.
        returnTo(setup, duration);
        assertEquals("0,80€", rowValue(setup, 3));
        // The duration row shows the price as its value and the until text as its subtitle.
        assertEquals(until, rowDetail(setup, 3));

        // The fix must exist before confirm, since the session's coordinates are then expected to
        // equal LAT and LNG.
        here(setup, LAT, LNG);
        confirm(screen, setup);

        // shownSession waits for the new session to be listed and returns the adapter item at
        // position 1.
        EOSParkingSession session = shownSession(sessions);
        assertEquals("AA-00-01", session.getPlateRegistration().getPlate());
        assertEquals(0.80, session.getCostTimePair().getCost(), 0.001);
        // The hour chosen, from the moment the fares were priced (the session starts a moment later).
        long chosenEnd = PreferencesStore.getInstance().getFares().getDateStart().getTime() + 3600000L;
        assertEquals(3600000L, session.getEndDate().getTime() - session.getStartDate().getTime());
        assertTrue(Math.abs(session.getEndDate().getTime() - chosenEnd) < 60000);
        assertEquals(LAT, session.getCoordinates().getLatitude(), 1e-6);
        // The countdown ticks.
        ListView list = (ListView) sessions.findViewById(R.id.menu_parking_ListView);
        // Child 1 is the session row, and its subvalue shows the remaining time as hh:mm:ss. It
        // reads 01:00: or 00:59: depending on whether a second has already passed.
        String countdown = ((TextView) list.getChildAt(1).findViewById(R.id.menu_vehicle_and_parking_list_item_subvalue_TextViewPlus)).getText().toString();
        assertTrue(countdown.startsWith("00:59:") || countdown.startsWith("01:00:"));
        // The countdown only counts as ticking if the text changes while the looper idles.
        assertTrue(TestHost.idleUntil(() -> !countdown.equals(((TextView) list.getChildAt(1)
                .findViewById(R.id.menu_vehicle_and_parking_list_item_subvalue_TextViewPlus)).getText().toString())));
    }

    /** P3: the detail screen, opened from the list, shows the session's times, cost, vehicle, zone and city. */
    @Test
    public void b_p3_detailShowsTheSession() {
        // detailScreen taps the first session row and starts the detail screen from the recorded
        // intent.
        ParkingDetailActivity detail = detailScreen(sessionsScreen()).get();
        EOSParkingSession session = shown(detail);
        // time takes off the stored server date difference, matching how the screen shows server
        // times.
        assertEquals(time(session.getStartDate()), text(detail, R.id.menu_parking_detail_start_TextViewPlus));
        assertEquals(time(session.getEndDate()), text(detail, R.id.menu_parking_detail_finish_TextViewPlus));
        assertEquals(3600000L, session.getEndDate().getTime() - session.getStartDate().getTime());
        assertEquals("0,80€", text(detail, R.id.menu_parking_detail_payed_TextViewPlus));
        assertEquals("AA-00-01", text(detail, R.id.menu_parking_detail_vehicle_number_TextViewPlus));
        assertEquals("Demo car", text(detail, R.id.menu_parking_detail_vehicle_comment_TextViewPlus));
        assertEquals("Belem", text(detail, R.id.menu_parking_detail_location_zone_TextViewPlus));
        assertEquals("Lisboa", text(detail, R.id.menu_parking_detail_location_city_TextViewPlus));
        String countdown = text(detail, R.id.menu_parking_detail_timer_TextViewPlus);
        // "00:5" means 50 to 59 minutes left, so this assumes the one-hour session from the
        // previous test started less than ten minutes ago.
        assertTrue(countdown.startsWith("00:5"));
        assertTrue(TestHost.idleUntil(() -> !countdown.equals(text(detail, R.id.menu_parking_detail_timer_TextViewPlus))));
    }

    /** P4: from the detail screen, a longer stay is chosen; the detail then shows the new end time and cost. */
    @Test
    public void c_p4_extendsTheSession() {
        ActivityController<ParkingDetailActivity> screen = detailScreen(sessionsScreen());
        ParkingDetailActivity detail = screen.get();
        // The end time before extending, which the expected new end is computed from.
        Date end = shown(detail).getEndDate();
        detail.findViewById(R.id.menu_parking_detail_btn_extend_LinearLayout).performClick();
        ActivityController<ParkingSetupActivity> extend = next(screen);
        ParkingSetupActivity setup = extend.get();
        // The extend setup opens the duration screen by itself, so next(extend) waits for that
        // intent instead of a row click.
        Activity duration = next(extend).get();
        // Belem's extensions come in steps of 15 minutes; the second one on the bar is 30 minutes more.
        ListView fares = (ListView) duration.findViewById(R.id.menu_parking_duration_ListView);
        // Extension rows count from the current end: row 1 is +15 minutes and row 2 is +30
        // minutes.
        assertTrue(shows(fares.getAdapter().getView(2, null, fares), "+ 30 mins"));
        String until = untilOf(fares.getAdapter().getView(2, null, fares));
        drag((SeekBar) duration.findViewById(R.id.menu_parking_duration_time_SeekBarPlus), 1);
        TextView finish = (TextView) duration.findViewById(R.id.menu_parking_duration_time_finish_TextViewPlus);
        assertTrue(TestHost.idleUntil(() -> ("Until " + finish.getText()).equals(until)));
        // The total shows as 1h30: the hour already paid plus the 30 minutes added.
        assertEquals("1h30", text(duration, R.id.menu_parking_duration_time_TextViewPlus));
        duration.findViewById(R.id.menu_parking_duration_btn_apply_LinearLayout).performClick();
        returnTo(setup, duration);
        ListView rows = (ListView) setup.findViewById(R.id.menu_new_parking_ListView);
        assertTrue(shows(rows, until));
        confirm(screen, setup);

        // New end is the old end plus 30 minutes. The cost of 1,20€ is 1.5 hours at 0.80.
        String newEnd = time(new Date(end.getTime() + 30 * 60000L));
        assertTrue(TestHost.idleUntil(() -> newEnd.equals(text(detail, R.id.menu_parking_detail_finish_TextViewPlus))));
        assertEquals(until, "Until " + newEnd);
        assertEquals("1,20€", text(detail, R.id.menu_parking_detail_payed_TextViewPlus));
    }

    /** P4 from the fares table, after another zone's durations were viewed for a new session: the row keeps the extension's fare. */
    @Test
    public void c_p4b_extendsFromTheTableAfterViewingAnotherZone() {
        // A new session's setup in Porto first loads Porto's zone and fares, so the extension
        // below runs after another zone's durations were shown.
        ParkingSetupActivity other = setupIn("Porto");
        choose(other, open(other, row(other, 2)), R.id.menu_parking_fares_products_ora_ListView, "2001");
        ListView portoFares = (ListView) open(other, row(other, 3)).findViewById(R.id.menu_parking_duration_ListView);
        // Porto's rule: 15 minutes to 2 hours in steps of 15.
        assertTrue(TestHost.idleUntil(() -> portoFares.getAdapter() != null && portoFares.getAdapter().getCount() == 1 + 8));

        ActivityController<ParkingDetailActivity> screen = detailScreen(sessionsScreen());
        ParkingDetailActivity detail = screen.get();
        Date end = shown(detail).getEndDate();
        detail.findViewById(R.id.menu_parking_detail_btn_extend_LinearLayout).performClick();
        ActivityController<ParkingSetupActivity> extend = next(screen);
        ParkingSetupActivity setup = extend.get();
        Activity duration = next(extend).get();
        ListView fares = (ListView) duration.findViewById(R.id.menu_parking_duration_ListView);
        // Row 10 is 10 × 15 = 150 minutes, or "+ 2h30". Its 2,00€ is 2.5 hours at Belem's 0.80,
        // not a Porto price.
        View fare = fares.getAdapter().getView(10, null, fares);
        assertTrue(shows(fare, "+ 2h30") && shows(fare, "2,00€"));
        // This extension is chosen by tapping the fare row instead of using the seek bar, so the
        // tap alone must carry the fare back to the setup.
        fares.performItemClick(fare, 10, fares.getAdapter().getItemId(10));
        returnTo(setup, duration);
        ListView rows = (ListView) setup.findViewById(R.id.menu_new_parking_ListView);
        assertTrue(shows(rows, untilOf(fare)) && shows(rows, "2,00€"));
        confirm(screen, setup);

        // end is already the end extended in c_p4, and 150 more minutes are added to it.
        String newEnd = time(new Date(end.getTime() + 150 * 60000L));
        assertTrue(TestHost.idleUntil(() -> newEnd.equals(text(detail, R.id.menu_parking_detail_finish_TextViewPlus))));
        assertEquals(untilOf(fare), "Until " + newEnd);
    }

    /**
     * P6: "take me" on the detail screen puts a marker at the session's coordinates, titled with the plate; the
     * device's moves re-frame the map but draw no second marker.
     */
    @Test
    public void d_p6_findsTheCarOnTheMap() throws Exception {
        ActivityController<ParkingDetailActivity> screen = detailScreen(sessionsScreen());
        screen.get().findViewById(R.id.menu_parking_detail_take_me_LinearLayout).performClick();
        ParkingLocationActivity location = (ParkingLocationActivity) next(screen).get();
        // The map fragment lives in fragment_container of the location screen.
        ParkingMapFragment map = (ParkingMapFragment) location.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // With no location fix, the map frames and draws the car as it opens.
        assertMarker(map, "AA-00-01", LAT, LNG);
        // getDeclaredField and setAccessible reach the field whatever its access, so the test can
        // call the registered listener directly.
        Field listener = GoogleMap.class.getDeclaredField("onMyLocationChangeListener");
        listener.setAccessible(true);
        // Two fixes, 0.001 and 0.002 degrees north of the car, each passed to the listener the map
        // holds.
        for (int i = 1; i <= 2; i++) {
            ((GoogleMap.OnMyLocationChangeListener) listener.get(map.getMap())).onMyLocationChange(location(LAT + i / 1000.0, LNG));
        }
        // After the moves there must still be only the car's marker.
        assertEquals(1, map.getMap().getMarkers().size());
    }

    /** P5: ending the session after the confirmation; it leaves the active list and is the first closed one. */
    @Test
    public void e_p5_endsTheSession() {
        ActivityController<ParkingSessionsActivity> list = sessionsScreen();
        ActivityController<ParkingDetailActivity> screen = detailScreen(list);
        // The token identifies the session later in the closed-session history.
        String token = shown(screen.get()).getToken();
        screen.get().findViewById(R.id.menu_parking_detail_btn_finish_LinearLayout).performClick();
        // Finish first shows a confirmation. Only its positive button ends the session.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The method reference binds to the detail activity returned now, so the poll keeps
        // checking that same instance.
        assertTrue(TestHost.idleUntil(screen.get()::isFinishing));
        back(list, screen.get());

        ParkingSessionsActivity sessions = list.get();
        // Once the ended session is gone, the empty state shows and the list is hidden.
        assertTrue(TestHost.idleUntil(() -> sessions.findViewById(R.id.menu_parking_empty_LinearLayout).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, sessions.findViewById(R.id.menu_parking_ListView).getVisibility());
        // The ended session must be the first entry of the history.
        assertEquals(token, closedSessions().get(0).getToken());
    }

    /**
     * P1 with no active session: the empty state, with "take me" to the last closed session's place; without a
     * card, the button leads to adding one.
     */
    @Test
    public void f_p1_emptyStateTakesMeToTheCarOrToAddingACard() {
        ActivityController<ParkingSessionsActivity> screen = sessionsScreen();
        ParkingSessionsActivity sessions = screen.get();
        View takeMe = sessions.findViewById(R.id.menu_parking_take_me_LinearLayout);
        // "Take me" appears only after the screen has loaded the last closed session, so the test
        // polls for it.
        assertTrue(TestHost.idleUntil(() -> takeMe.getVisibility() == View.VISIBLE));
        assertEquals("Start parking", text(sessions, R.id.global_menu_list_footer_submit_btn_TextViewPlus));
        takeMe.performClick();
        ParkingLocationActivity location = (ParkingLocationActivity) next(screen).get();
        ParkingMapFragment map = (ParkingMapFragment) location.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(TestHost.idleUntil(() -> !map.getMap().getMarkers().isEmpty()));
        assertMarker(map, "AA-00-01", LAT, LNG);
        // The location screen is closed by hand and the sessions screen resumed. No result is
        // passed back.
        location.finish();
        screen.resume();

        removeCard();
        // Pausing and resuming makes the screen load again and notice that the card is gone.
        screen.pause().resume();
        assertTrue(TestHost.idleUntil(() -> sessions.findViewById(R.id.menu_parking_create_payment_method_lbl_TextViewPlus).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, sessions.findViewById(R.id.menu_parking_empty_lbl_TextViewPlus).getVisibility());
        assertEquals("Add a payment method", text(sessions, R.id.global_menu_list_footer_submit_btn_TextViewPlus));
        sessions.findViewById(R.id.menu_parking_footer_LinearLayout).performClick();
        Intent[] next = new Intent[1];
        // The assignment inside the lambda stores the recorded intent in the array while the wait
        // loop checks it.
        assertTrue(TestHost.idleUntil(() -> (next[0] = Shadows.shadowOf(sessions).getNextStartedActivity()) != null));
        assertEquals(PaymentMethodDetailActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** P1: the language changes while the empty list shows, before any session was listed; the screen carries on. */
    @Test
    public void f_p1b_aLanguageChangeBeforeAnySessionIsListedKeepsTheScreen() {
        ActivityController<ParkingSessionsActivity> screen = sessionsScreen();
        String language = PreferencesStore.getInstance().getLanguage();
        // Switches between en and es, picking whichever differs from the current language, so the
        // resume always sees a change.
        PreferencesStore.getInstance().setLanguage("en".equals(language) ? "es" : "en");
        try {
            screen.pause().resume();
        } finally {
            PreferencesStore.getInstance().setLanguage(language);
        }
        // The screen must still reach its empty state after the resume instead of failing or
        // closing.
        assertTrue(TestHost.idleUntil(() -> screen.get().findViewById(R.id.menu_parking_empty_LinearLayout).getVisibility() == View.VISIBLE));
    }

    /**
     * B4: the zone picker's city and positions are kept through DataRepository; on the next visit (a new app
     * process, so no in-memory caches) its geo search sends If-Modified-Since, gets a 304, and lists them from it.
     */
    @Test
    public void g_b4_positionsComeFromTheLocalStoreOnTheNextVisit() throws Exception {
        // A baseline count of 304 answers, so the checks below measure only this test's requests.
        int notModified = TestHost.server().notModifiedAnswers();
        ListView zones = zonesOf("Porto");
        assertTrue(shows(zones, "Ribeira") && shows(zones, "2001"));
        // The first visit gets a full answer with no 304. It must store the two positions and a
        // non-empty If-Modified-Since value for the context.
        assertEquals(notModified, TestHost.server().notModifiedAnswers());
        assertEquals(2, DataRepository.getInstance().findPositionsByToken("ctx-pt-porto").size());
        assertFalse(DataRepository.getInstance().findMunicipalContextByToken("ctx-pt-porto").getIfModifiedSince().isEmpty());

        Field instance = EOSContentManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        // Setting the static singleton to null drops the content manager and anything it held in
        // memory.
        instance.set(null, null);
        zones = zonesOf("Porto");
        // Exactly one more 304 shows that the second visit sent If-Modified-Since and listed the
        // zones from the local store.
        assertEquals(notModified + 1, TestHost.server().notModifiedAnswers());
        assertTrue(shows(zones, "Ribeira") && shows(zones, "2001"));
    }

    /** P2: zones that can't be loaded (the phone is offline) show the error, and the loading overlay goes. */
    @Test
    public void g_p2_zonesThatFailToLoadLeaveOnlyTheError() throws Exception {
        // The setup and its vehicle and city picks happen before the network is cut off.
        ParkingSetupActivity setup = setupIn("Porto");
        // A new app process, so the zones are asked for again.
        Field instance = EOSContentManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ProxySelector online = ProxySelector.getDefault();
        // Every connection goes through an HTTP proxy at local port 1, so requests fail as they
        // would with the phone offline.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            open(setup, row(setup, 2));
            assertTrue(TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        } finally {
            // The original selector is restored in finally, so later tests reach the server again.
            ProxySelector.setDefault(online);
        }
        // No shown dialog may be a ProgressDialog that is still showing, which means the loading
        // overlay went away along with the error.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /** P2: a zone with points lists them on the same screen; a point is chosen as any position is. */
    @Test
    public void h_p2_aZoneWithPointsListsThem() {
        ParkingSetupActivity setup = setupIn("Porto");
        Activity zones = open(setup, row(setup, 2));
        ListView list = (ListView) zones.findViewById(R.id.menu_parking_fares_products_ora_ListView);
        tap(list, "Ribeira");
        // The point list replaces the zone list on the same screen: one row, "2001", and the
        // screen stays open.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 1 && shows(list, "2001")));
        assertFalse(zones.isFinishing());
        choose(setup, zones, R.id.menu_parking_fares_products_ora_ListView, "2001");
        assertEquals("2001", rowValue(setup, 2));
    }

    // ---- helpers ----

    /** The sessions screen, once its first load has shown the list or the empty state. */
    private static ActivityController<ParkingSessionsActivity> sessionsScreen() {
        // setup() runs the create, start and resume steps of the activity, as a launch would.
        ActivityController<ParkingSessionsActivity> screen = Robolectric.buildActivity(ParkingSessionsActivity.class).setup();
        ParkingSessionsActivity sessions = screen.get();
        // The first load ends in either the list or the empty state, depending on whether a
        // session is active.
        assertTrue(TestHost.idleUntil(() -> sessions.findViewById(R.id.menu_parking_ListView).getVisibility() == View.VISIBLE
                || sessions.findViewById(R.id.menu_parking_empty_LinearLayout).getVisibility() == View.VISIBLE));
        return screen;
    }

    /** The first session the sessions screen lists, once it lists one. */
    private static EOSParkingSession shownSession(ParkingSessionsActivity sessions) {
        ListView list = (ListView) sessions.findViewById(R.id.menu_parking_ListView);
        // More than two laid-out children means the session row at position 1 is there.
        assertTrue(TestHost.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 2));
        return (EOSParkingSession) list.getAdapter().getItem(1);
    }

    /** A new session's setup, with the vehicle and the city picked. */
    private static ParkingSetupActivity setupIn(String city) {
        ParkingSetupActivity setup = TestHost.start(ParkingSetupActivity.class);
        choose(setup, open(setup, row(setup, 0)), R.id.menu_vehicles_ListView, "AA-00-01");
        choose(setup, open(setup, row(setup, 1)), R.id.menu_select_municipal_context_ListView, city);
        return setup;
    }

    /** Taps the setup's confirm button and, once the setup has finished, hands its result back to the screen. */
    private static void confirm(ActivityController<? extends Activity> screen, ParkingSetupActivity setup) {
        ListView rows = (ListView) setup.findViewById(R.id.menu_new_parking_ListView);
        // The submit button is in the adapter's last row. A freshly built copy of that row is
        // taken and its button clicked.
        rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(R.id.global_menu_list_footer_submit_btn_LinearLayout).performClick();
        assertTrue(TestHost.idleUntil(setup::isFinishing));
        back(screen, setup);
    }

    /** The zone picker's list, opened from a new session's setup after picking the vehicle and the city. */
    private static ListView zonesOf(String city) {
        ParkingSetupActivity setup = setupIn(city);
        ListView zones = (ListView) open(setup, row(setup, 2)).findViewById(R.id.menu_parking_fares_products_ora_ListView);
        assertTrue(TestHost.idleUntil(() -> zones.getAdapter().getCount() > 0));
        return zones;
    }

    private static void assertMarker(ParkingMapFragment map, String title, double lat, double lng) {
        List<MarkerOptions> markers = map.getMap().getMarkers();
        assertFalse(markers.isEmpty());
        // The last marker added is the one checked, so earlier markers don't affect the result.
        MarkerOptions marker = markers.get(markers.size() - 1);
        assertEquals(title, marker.getTitle());
        assertEquals(lat, marker.getPosition().latitude, 1e-6);
        assertEquals(lng, marker.getPosition().longitude, 1e-6);
    }

    @SuppressWarnings("unchecked")
    private static List<EOSHistoryParkingSession> closedSessions() {
        Object[] answer = new Object[1];
        // answer receives the list on success and the error otherwise. It is non-null in both
        // cases, so the wait always ends.
        EOSContentManager.getInstance().getParkingSessionHistory((EOSParkingSessionHistoryListener) (list, error) -> answer[0] = error == null ? list : error);
        assertTrue(TestHost.idleUntil(() -> answer[0] != null));
        return (List<EOSHistoryParkingSession>) answer[0];
    }

    /** The account's card goes, through the app's own calls. */
    private static void removeCard() {
        Object[] card = new Object[1];
        // The card currently on the account is fetched first, because the delete call needs it.
        EOSContentManager.getInstance().getPaymentsCardInfo((EOSPaymentsCardInfoListener) (info, error) -> card[0] = info);
        assertTrue(TestHost.idleUntil(() -> card[0] != null));
        Boolean[] done = new Boolean[1];
        EOSContentManager.getInstance().deletePaymentCard((EOSCardInfoData) card[0], (EOSBooleanListener) (result, error) -> done[0] = error == null);
        // Boolean.TRUE.equals is false while done[0] is still null, and also when the delete
        // reported an error.
        assertTrue(TestHost.idleUntil(() -> Boolean.TRUE.equals(done[0])));
    }

    /** Taps the first session of the list and follows to its detail screen. */
    private static ActivityController<ParkingDetailActivity> detailScreen(ActivityController<ParkingSessionsActivity> screen) {
        shownSession(screen.get());
        ListView list = (ListView) screen.get().findViewById(R.id.menu_parking_ListView);
        // Position 1 is the first session, as in shownSession.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        return next(screen);
    }

    private static EOSParkingSession shown(ParkingDetailActivity detail) {
        // The detail screen reads the session from the "parking_session" extra of its intent.
        return ((ParkingSessionInfo) detail.getIntent().getSerializableExtra("parking_session")).session;
    }

    /** A time as the screens show it: the server time taken back to the device clock. */
    private static String time(Date serverTime) {
        // The stored server date difference is subtracted before formatting, so the string matches
        // what the screens show.
        return DateTimeUtils.getInstance().formatTime(new Date(serverTime.getTime() - PreferencesStore.getInstance().getServerDateDiff()));
    }

    private static View row(ParkingSetupActivity setup, int index) {
        return ((ListView) setup.findViewById(R.id.menu_new_parking_ListView)).getChildAt(index);
    }

    private static String rowValue(ParkingSetupActivity setup, int index) {
        return ((TextView) row(setup, index).findViewById(R.id.menu_parking_list_item_value_title_TextViewPlus)).getText().toString();
    }

    private static String rowDetail(ParkingSetupActivity setup, int index) {
        return ((TextView) row(setup, index).findViewById(R.id.menu_parking_list_item_value_subtitle_TextViewPlus)).getText().toString();
    }

    /** "Until" and the end time; past midnight a fare row also names the weekday ("Until Wednesday at 00h13"). */
    private static String untilOf(View fareRow) {
        String until = ((TextView) fareRow.findViewById(R.id.menu_new_parking_duration_list_item_expiration_TextViewPlus)).getText().toString();
        // Keeps only the last word: "Until Wednesday at 00h13" gives "00h13", and the result is
        // "Until 00h13".
        return "Until " + until.substring(until.lastIndexOf(' ') + 1);
    }

    private static String countryName(String code) {
        // The expected country name is the key of the picker's own item for the code.
        return EOSKeyValueModel.countryItemForValue(code).getKey();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The device's last known location, as Robolectric's location manager reports it. */
    private static void here(Context context, double lat, double lng) {
        // Fine location is granted first, so the app can read the fix that simulateLocation sets.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(lat, lng));
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time, so it is recent when the app reads it.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Drags the seek bar's thumb to the progress, as a finger does. */
    private static void drag(SeekBar bar, int progress) {
        // Calling the listener's start and stop around setProgress copies a drag, so code that
        // acts when the touch ends sees the new progress.
        SeekBar.OnSeekBarChangeListener listener = Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    private static Activity open(Activity from, View trigger) {
        trigger.performClick();
        // The click only records the intent. The test then starts that screen itself from a
        // parcelled copy.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        return TestHost.start(TestHost.activityClass(intent), marshalled(intent));
    }

    /** Taps the row of the picker's list that shows the text, and hands the picker's result back. */
    private static void choose(Activity from, Activity picker, int listId, String text) {
        tap((ListView) picker.findViewById(listId), text);
        returnTo(from, picker);
    }

    /** Taps the row of the list that shows the text, once it shows it. */
    private static void tap(ListView list, String text) {
        // The array holds the found row, with -1 meaning not found yet. The loop stops at the
        // first matching row.
        int[] row = {-1};
        assertTrue(TestHost.idleUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount() && row[0] < 0; i++) {
                if (shows(list.getAdapter().getView(i, null, list), text)) row[0] = i;
            }
            return row[0] >= 0;
        }));
        // No row view is passed. The click relies on the position and id.
        list.performItemClick(null, row[0], list.getAdapter().getItemId(row[0]));
    }

    /** Waits for the screen the given one starts, and starts it, pausing the given one, as the system does. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> from) {
        Intent[] intent = new Intent[1];
        // The wait keeps polling until the screen has recorded a new intent.
        assertTrue(TestHost.idleUntil(() -> (intent[0] = Shadows.shadowOf(from.get()).getNextStartedActivity()) != null));
        // The starting screen is paused before the next one is set up, the order the system uses.
        from.pause();
        ActivityController<T> to = (ActivityController<T>) Robolectric.buildActivity(TestHost.activityClass(intent[0]), marshalled(intent[0])).setup();
        // A short idle lets the new screen's first posted work run before the caller reads it.
        TestHost.idle(100);
        return to;
    }

    /** Hands the finished screen's result back to the paused one that started it, and resumes that. */
    private static void back(ActivityController<? extends Activity> to, Activity finished) {
        returnTo(to.get(), finished);
        // The result is delivered before resume, as the system delivers onActivityResult before
        // onResume.
        to.resume();
    }

    /** Hands the result of a screen that has finished back to the one that started it. */
    private static void returnTo(Activity from, Activity finished) {
        ShadowActivity shadow = Shadows.shadowOf(finished);
        // Only a screen that has finished has a final result to hand back.
        assertTrue(finished.isFinishing());
        Intent result = shadow.getResultIntent();
        // receiveResult matches the request by the intent that started the finished screen. The
        // result is parcelled so its extras come back as copies.
        Shadows.shadowOf(from).receiveResult(finished.getIntent(), shadow.getResultCode(), result == null ? null : marshalled(result));
        TestHost.idle(100);
    }

    /** An intent as the system hands it to another screen: written to a parcel and read back, extras copied. */
    private static Intent marshalled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // The position is reset to the start so that reading begins where writing did.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // The parcel goes back to the pool even if reading fails.
            parcel.recycle();
        }
    }

    private static boolean shows(View view, String text) {
        // The first line: past midnight the setup row's "Until" adds the weekday on a second one.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().split("\n")[0])) return true;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // A ListView is searched through its adapter, so rows that are not laid out are also
            // checked.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (shows(list.getAdapter().getView(i, null, list), text)) return true;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
