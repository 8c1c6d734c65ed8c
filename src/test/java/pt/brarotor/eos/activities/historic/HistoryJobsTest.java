/*
 * Drives the history screen end to end: each test logs in, creates data through the app's own
 * EOSContentManager and EOSRestApi calls, then starts HistoricActivity and reads the rows from its
 * pager's list adapters. Every asynchronous wait goes through TestHost.idleUntil, with one-element
 * arrays carrying values out of listener lambdas. Data accumulates across tests, and
 * NAME_ASCENDING runs them as h1_, h1b_, h2_, h3_. H2 therefore expects H1's Baixa session, and H3
 * taps the newest payment that H2 created.
 */
package pt.brarotor.eos.activities.historic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import libs.com.blissapplications.android.views.sectionedlist.SectionListItem;
import libs.com.blissapplications.android.views.sectionedlist.SectionListView;
import pt.brarotor.eos.R;
import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.adapters.history.HistoryPagerAdapter;
import pt.brarotor.eos.adapters.history.ParkingSessionAdapter;
import pt.brarotor.eos.data.database.DataRepository;
import pt.brarotor.eos.data.models.EOSHistoryParkingSession;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSOffencePaymentResult;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.data.models.EOSPayment;
import pt.brarotor.eos.data.models.EOSPositionInfoData;
import pt.brarotor.eos.data.models.EOSStrippedParkingStay;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSRestApi;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSMunicipalContextDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSOffenceListener;
import pt.brarotor.eos.rest.api.listeners.EOSOffencePaymentResultListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionListener;
import pt.brarotor.eos.rest.api.listeners.EOSVehiclesListener;

/**
 * H1 (parking history), H2 (payment history) and H3 (invoice) on HistoricActivity against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryJobsTest {

    @Before
    public void logIn() {
        // Each test needs a session, and the assertion treats a null return from login as success.
        assertNull(TestHost.login("demo@example.com", "demo1234"));
    }

    /** H1: empty state with no closed session; then a closed one is listed under its day with its fetched zone. */
    @Test
    public void h1_listsClosedSessionsBySectionWithTheirZones() {
        HistoricActivity history = TestHost.start(HistoricActivity.class);
        View page = page(history, 0);
        // The empty view only becomes visible after the first load finishes, so the test polls
        // instead of checking right away.
        assertTrue(TestHost.idleUntil(() -> page.findViewById(R.id.history_empty).getVisibility() == View.VISIBLE));
        assertEquals(history.getString(R.string.history_parking_empty), text(page, R.id.history_text));

        // The zone is not cached before the session exists; the check at the end shows that
        // loading the list stores it.
        assertNull(DataRepository.getInstance().findPositionByToken("zone-lx-baixa"));
        parkAndLeave("zone-lx-baixa");

        // A fresh activity is started so that the list reloads and includes the session just
        // closed.
        history = TestHost.start(HistoricActivity.class);
        ListAdapter list = list(page(history, 0));
        // Two rows: one day-section header followed by the single closed session.
        assertEquals(2, list.getCount());
        String day = new SimpleDateFormat("dd").format(new Date());
        // The header is the day of the month, a capitalised month word and a four-digit year, for
        // example "02 Maio 2024".
        assertTrue(text(list.getView(0, null, null), R.id.title).matches(day + " [A-Z]\\S+ \\d{4}"));
        View row = list.getView(1, null, null);
        assertEquals("AA-00-01", text(row, R.id.vehicle_number));
        assertEquals("Demo car", text(row, R.id.vehicle_name));
        assertEquals("Lisboa - Baixa", text(row, R.id.zone));
        // The 0.8 cost set in parkAndLeave is shown with a decimal comma and a euro sign.
        assertEquals("0,80€", text(row, R.id.cost));
        assertNotNull(DataRepository.getInstance().findPositionByToken("zone-lx-baixa"));
    }

    /** H2: the payments of sessions and of an offence are listed, newest first, with amount, card and date. */
    @Test
    public void h2_listsThePaymentsOfSessionsAndOffences() {
        // The Belem session (0.40) and the 30 offence are created after H1's session, so they are
        // the newest payments.
        parkAndLeave("zone-lx-belem");
        payOffence("ABC1234567");

        HistoricActivity history = TestHost.start(HistoricActivity.class);
        // The tab button switches the pager to the payments page, which is page index 1.
        history.findViewById(R.id.menu_historic_tabs_payment_btn_RelativeLayout).performClick();
        ListAdapter list = list(page(history, 1));
        // One month section, then the offence (30), the Belem session (0.40) and H1's Baixa session (0.80).
        assertEquals(4, list.getCount());
        // Payment sections are per month, so the header has no day, unlike the parking list.
        assertTrue(text(list.getView(0, null, null), R.id.title).matches("[A-Z]\\S+ \\d{4}"));
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        // The order is newest first: the offence paid last, then Belem, then H1's Baixa.
        String[] amounts = {"30,00€", "0,40€", "0,80€"};
        for (int i = 0; i < amounts.length; i++) {
            View row = list.getView(i + 1, null, null);
            assertEquals(amounts[i], text(row, R.id.cost));
            // The date starts with today's date as dd-MM-yyyy, followed by a space and then the
            // time.
            assertTrue(text(row, R.id.date).startsWith(today + " "));
            assertEquals("**** **** **** 1111", text(row, R.id.card_number));
        }
    }

    /** H3: tapping a payment downloads its invoice and shows it; with no other viewer, in PDFViewerActivity. */
    @Test
    public void h3_downloadsAndShowsAPaymentsInvoice() throws Exception {
        HistoricActivity history = TestHost.start(HistoricActivity.class);
        history.findViewById(R.id.menu_historic_tabs_payment_btn_RelativeLayout).performClick();
        // The SectionListView itself is needed here, not only its adapter, so that
        // performItemClick can be called on it.
        SectionListView list = (SectionListView) page(history, 1).findViewById(R.id.list_view);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null));
        // Row 0 is the month header, so row 1 is the newest payment, the offence paid in H2.
        EOSPayment payment = (EOSPayment) ((SectionListItem) list.getAdapter().getItem(1)).item;
        // The invoice is expected at pdf/invoice_<token>.pdf under external storage, and the
        // intent's Uri is compared with this path.
        File file = new File(Environment.getExternalStorageDirectory(), "pdf/invoice_" + payment.getToken() + ".pdf");

        // Robolectric does not check activities at this point, so the ACTION_VIEW intent is only
        // recorded, and the test can inspect it and the downloaded file.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Intent view = nextStarted(history);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(file), view.getData());
        // PDF files begin with the ASCII bytes "%PDF-", so reading five bytes is enough to confirm
        // that a real PDF was saved.
        byte[] head = new byte[5];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(5, in.read(head));
        }
        assertEquals("%PDF-", new String(head, "US-ASCII"));

        // With activity checking on, no installed activity resolves the PDF view intent, so the
        // second tap has to take the app's route to PDFViewerActivity.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        PDFViewerActivity viewer = TestHost.start(PDFViewerActivity.class, nextStarted(history));
        // A one-page invoice shows the Portuguese page counter "1 de 1".
        assertEquals("1 de 1", text(viewer.getWindow().getDecorView(), R.id.page_number));
    }

    /** H1: the parking list is shown once its zones are looked up, on each load, even where a zone is not found. */
    @Test
    public void h1b_listsSessionsOnEachLoadEvenWhenAZoneIsNotFound() {
        // The second adapter adds a token with no matching zone, so one of its lookups fails.
        ParkingSessionAdapter found = sessions("zone-lx-baixa"), notFound = sessions("zone-lx-baixa", "no-such-zone");
        // Separate counters for each adapter, so each wait checks only its own adapter's
        // callbacks.
        int[] loads = {0, 0};
        found.loadBasePositions(() -> loads[0]++);
        assertTrue(TestHost.idleUntil(() -> loads[0] == 1));
        // A second load on the same adapter must call back again, not only the first time.
        found.loadBasePositions(() -> loads[0]++);
        assertTrue(TestHost.idleUntil(() -> loads[0] == 2));
        // The callback must still arrive even though one zone lookup fails.
        notFound.loadBasePositions(() -> loads[1]++);
        assertTrue(TestHost.idleUntil(() -> loads[1] == 1));
    }

    private static ParkingSessionAdapter sessions(String... zoneTokens) {
        List<SectionListItem> rows = new ArrayList<>();
        for (String zone : zoneTokens) {
            // Gson's fromJson(String) parses leniently, which accepts the unquoted keys and
            // single-quoted values; each row carries a zone token, a plate and a start time under
            // one section label.
            rows.add(new SectionListItem(new Gson().fromJson("{position_token:'" + zone + "',plate:{type:'PT',id:'AA-00-01'},"
                    + "dtstart:{date:'2024-05-02T10:00:00+0000'}}", EOSHistoryParkingSession.class), "Maio 2024"));
        }
        return new ParkingSessionAdapter(RuntimeEnvironment.getApplication(), rows);
    }

    private static View page(HistoricActivity history, int index) {
        ViewPager pager = (ViewPager) history.findViewById(R.id.menu_historic_ViewPager);
        // Both pages are in place once the pager has two children; the page is then taken from the
        // adapter's pages list by index instead of from the pager's child order.
        assertTrue(TestHost.idleUntil(() -> pager.getChildCount() == 2));
        return ((HistoryPagerAdapter) pager.getAdapter()).pages.get(index);
    }

    private static ListAdapter list(View page) {
        SectionListView list = (SectionListView) page.findViewById(R.id.list_view);
        // The adapter is only set once the page's data has loaded, so its presence marks the list
        // as ready.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null));
        return list.getAdapter();
    }

    private static Intent nextStarted(HistoricActivity history) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call waits for and
        // consumes one new start, and the array carries that intent out of the lambda.
        assertTrue(TestHost.idleUntil(() -> (started[0] = Shadows.shadowOf(history).getNextStartedActivity()) != null));
        return started[0];
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Starts a 30-minute session for the demo car in the zone and ends it, through the app's content manager. */
    private static void parkAndLeave(String zoneToken) {
        EOSContentManager manager = EOSContentManager.getInstance();
        // Slot 0 holds the vehicle, slot 1 the municipal context, and slot 2 the started session
        // or the error.
        Object[] answer = new Object[3];
        manager.getVehicles((EOSVehiclesListener) (vehicles, error) -> answer[0] = vehicles.get(0));
        manager.getMunicipalContextData("ctx-pt-lisboa", (EOSMunicipalContextDataListener) (context, error) -> answer[1] = context);
        assertTrue(TestHost.idleUntil(() -> answer[0] != null && answer[1] != null));
        EOSStrippedParkingStay stay;
        try {
            // A cost of 0.8 and 1800000 ms, which is 1800000 / 60000 = 30 minutes, are both the
            // real and the charged duration.
            stay = new EOSStrippedParkingStay(new JSONObject("{cost:0.8,real_duration:1800000,charged_duration:1800000}"));
        } catch (org.json.JSONException e) {
            // JSONException is checked, so it is rethrown unchecked to fail the test.
            throw new AssertionError(e);
        }
        // The zone object carries only the token, which is what the history later looks up.
        EOSPositionInfoData zone = new Gson().fromJson("{token:'" + zoneToken + "'}", EOSPositionInfoData.class);
        manager.startParkingSession((EOSVehicle) answer[0], (EOSMunicipalContextData) answer[1], zone, stay, null,
                (EOSParkingSessionListener) (session, error) -> answer[2] = error == null ? session : error);
        assertTrue(TestHost.idleUntil(() -> answer[2] != null));
        Object[] ended = new Object[1];
        manager.deleteParkingSession((EOSParkingSession) answer[2], (EOSBooleanListener) (ok, error) -> ended[0] = ok);
        // Only a TRUE result ends the wait; false or null keeps polling until idleUntil gives up
        // and the assertion fails.
        assertTrue(TestHost.idleUntil(() -> Boolean.TRUE.equals(ended[0])));
    }

    /** Pays an unpaid Lisboa offence through the app's rest layer. */
    private static void payOffence(String reference) {
        // Slot 0 holds the Lisboa context, and slot 1 holds the payment result or the error.
        Object[] answer = new Object[2];
        EOSContentManager.getInstance().getMunicipalContextData("ctx-pt-lisboa",
                (EOSMunicipalContextDataListener) (context, error) -> answer[0] = context);
        assertTrue(TestHost.idleUntil(() -> answer[0] != null));
        // The payment is only sent from inside the lookup's listener, so it always gets the
        // fetched offence.
        EOSRestApi.getInstance().getOffence(reference, "ctx-pt-lisboa", (EOSOffenceListener) (offence, error) ->
                EOSRestApi.getInstance().payOffence(offence, (EOSMunicipalContextData) answer[0],
                        (EOSOffencePaymentResultListener) (result, e) -> answer[1] = e == null ? result : e));
        // Requiring the result type means that a stored error keeps the wait going and fails the
        // assertion.
        assertTrue(TestHost.idleUntil(() -> answer[1] instanceof EOSOffencePaymentResult));
    }
}
