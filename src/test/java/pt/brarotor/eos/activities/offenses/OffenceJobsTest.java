/*
 * Exercises offence lookup and payment through OffensesActivity. Each test logs in, picks a city
 * through the picker activity, types a reference and submits it. TestHost.follow then starts
 * whichever screen the app launched, and its fields are read through the shared form-row layout.
 * Robolectric starts no activities itself, so open and choose start the picker and hand its result
 * back by hand. O2 runs after O1 and reuses the offences that O1 left unpaid, and it checks the
 * recorded amounts through the payment history.
 */
package pt.brarotor.eos.activities.offenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.function.Predicate;

import pt.brarotor.eos.R;
import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSOffenceInformation;
import pt.brarotor.eos.data.models.EOSPayment;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSRestApi;
import pt.brarotor.eos.rest.api.listeners.EOSMunicipalContextDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSOffenceListener;
import pt.brarotor.eos.rest.api.listeners.EOSPaymentListener;

/**
 * O1 (look up an offence) and O2 (pay) from OffensesActivity against the stand-in's seed offences. O2 pays the
 * Lisboa ones that O1 finds unpaid, hence the fixed order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OffenceJobsTest {

    @Before
    public void logIn() {
        // Each test needs a session, and the assertion treats a null return from login as success.
        assertNull(TestHost.login("demo@example.com", "demo1234"));
    }

    /**
     * O1: the reference takes upper-case text; a malformed one shows the inline error; ACTIVE, PAID, EXPIRED and
     * unknown open their screens.
     */
    @Test
    public void o1_looksUpAnOffenceAndOpensTheScreenForItsStatus() {
        OffensesActivity search = TestHost.start(OffensesActivity.class);
        // The reference field must force capital letters as the user types.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                ((EditText) search.findViewById(R.id.menu_offenses_input_offense)).getInputType());
        pickCity(search, "Lisboa");

        View errorBox = search.findViewById(R.id.menu_offenses_error_offense);
        // This has the same length as the valid references, but two letters and then eight digits,
        // so it is rejected before any search.
        search(search, "AB12345678");
        assertEquals(View.VISIBLE, errorBox.getVisibility());
        assertEquals(search.getString(R.string.menu_offenses_search_offense_invalid_reference),
                ((TextView) errorBox.findViewById(R.id.global_form_error_description)).getText().toString());
        // This gives any asynchronous start a chance to happen before asserting that none did.
        TestHost.idle(300);
        assertNull(Shadows.shadowOf(search).getNextStartedActivity());

        // Lower-case input is accepted, and the payment screen shows the reference in upper case.
        search(search, "abc1234567");
        Activity payment = TestHost.follow(search);
        assertTrue(payment instanceof OffensesPaymentActivity);
        // A successful search hides the error box that the malformed search showed.
        assertEquals(View.GONE, errorBox.getVisibility());
        assertEquals("ABC1234567", value(payment, R.id.menu_offenses_payment_pt_offense));
        assertEquals("Lisboa", value(payment, R.id.menu_offenses_payment_pt_municipal_context));
        assertEquals(amount(30), value(payment, R.id.menu_offenses_payment_pt_amount));

        search(search, "PAG0000001");
        Activity paid = TestHost.follow(search);
        assertTrue(paid instanceof OffensesConfirmationActivity);
        assertEquals(paid.getString(R.string.menu_offenses_confirmation_offense_already_paid), message(paid));
        assertEquals(amount(30), value(paid, R.id.menu_offenses_confirmation_amount));

        // An expired reference and an unknown one both lead to the not-found screen.
        search(search, "EXP0000001");
        assertTrue(TestHost.follow(search) instanceof OffensesNotFoundActivity);
        search(search, "ZZZ9999999");
        assertTrue(TestHost.follow(search) instanceof OffensesNotFoundActivity);
    }

    /** O2: "pay all" pays the vehicle's total debt, "pay" the offence's unpaid amount; the stand-in records both. */
    @Test
    public void o2_paysTheVehiclesTotalDebtOrASingleOffence() {
        OffensesActivity search = TestHost.start(OffensesActivity.class);
        pickCity(search, "Lisboa");

        // ABC1234568 (20) and ABC1234567 (30) are on the same plate: total debt 50.
        search(search, "ABC1234568");
        Activity payment = TestHost.follow(search);
        assertEquals(amount(50), value(payment, R.id.menu_offenses_payment_pt_total_vehicle_debt_amount));
        payment.findViewById(R.id.menu_offenses_payment_pt_pay_total_vehicle_debt_amount_btn_LinearLayout).performClick();
        Activity confirmation = TestHost.follow(payment);
        // The payment screen closes itself once it opens the confirmation.
        assertTrue(payment.isFinishing());
        assertEquals(confirmation.getString(R.string.menu_offenses_confirmation_successful_payment), message(confirmation));
        assertEquals(amount(50), value(confirmation, R.id.menu_offenses_confirmation_amount));
        // The newest payment must be the full 50, not only the searched offence's 20.
        assertEquals(50.0, lastPayment().getAmount(), 0.001);
        search(search, "ABC1234567");
        // After paying the total, the other offence on the plate is already paid, so the search
        // goes straight to the confirmation screen.
        assertTrue(TestHost.follow(search) instanceof OffensesConfirmationActivity);

        // The offence city picker lists Portugal only, so Madrid's offence (the plate's only one) is handed to the
        // payment screen as OffensesActivity hands a found one; it shows "pay" alone.
        Object[] found = new Object[2];
        EOSContentManager.getInstance().getMunicipalContextData("ctx-es-madrid",
                (EOSMunicipalContextDataListener) (context, error) -> found[0] = context);
        EOSRestApi.getInstance().getOffence("MAD1234567", "ctx-es-madrid",
                (EOSOffenceListener) (offence, error) -> found[1] = offence);
        assertTrue(TestHost.idleUntil(() -> found[0] != null && found[1] != null));
        // These extra keys are the ones the payment screen reads when it is started as
        // OffensesActivity starts it.
        Intent intent = new Intent(search, OffensesPaymentActivity.class)
                .putExtra("offense_information", (EOSOffenceInformation) found[1])
                .putExtra("municipal_context", (EOSMunicipalContextData) found[0]);
        payment = TestHost.start(OffensesPaymentActivity.class, intent);
        // With one offence on the plate, the total-debt row is hidden and only "pay" remains.
        assertEquals(View.GONE, payment.findViewById(R.id.menu_offenses_payment_pt_vehicle_debt_LinearLayout).getVisibility());
        payment.findViewById(R.id.menu_offenses_payment_pt_pay_offense_amount_btn_LinearLayout).performClick();
        assertEquals(amount(45), value(TestHost.follow(payment), R.id.menu_offenses_confirmation_amount));
        assertEquals(45.0, lastPayment().getAmount(), 0.001);
    }

    /** Opens the city picker in offence mode and taps the city. */
    private static void pickCity(OffensesActivity search, String city) {
        Activity picker = open(search, search.findViewById(R.id.menu_offenses_input_city));
        // The picker must be opened in offence mode, which is what limits its list of cities.
        assertTrue(picker.getIntent().getBooleanExtra("choose_municipal_context_for_offenses", false));
        choose(search, picker, R.id.menu_select_municipal_context_ListView,
                item -> item instanceof EOSMunicipalContextData && city.equals(((EOSMunicipalContextData) item).getName()));
        assertEquals(city, ((EditText) search.findViewById(R.id.menu_offenses_input_city)
                .findViewById(R.id.global_form_item_value)).getText().toString());
    }

    private static Activity open(Activity from, View trigger) {
        trigger.performClick();
        // The click only records the intent, so the test starts the matching activity class with
        // that same intent itself.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        return TestHost.start(TestHost.activityClass(intent), intent);
    }

    /** Taps the first row of the list matching the condition, and hands the picker's result back. */
    private static void choose(Activity from, Activity picker, int listId, Predicate<Object> wanted) {
        ListView list = (ListView) picker.findViewById(listId);
        int[] row = {-1};
        assertTrue(TestHost.idleUntil(() -> {
            // The loop stops at the first matching row because of the row[0] < 0 test, and it
            // polls because the list fills asynchronously.
            for (int i = 0; i < list.getAdapter().getCount() && row[0] < 0; i++) {
                if (wanted.test(list.getAdapter().getItem(i))) row[0] = i;
            }
            return row[0] >= 0;
        }));
        list.performItemClick(null, row[0], list.getAdapter().getItemId(row[0]));
        ShadowActivity shadow = Shadows.shadowOf(picker);
        // The picker must finish itself once a row is chosen.
        assertTrue(picker.isFinishing());
        // This delivers the picker's result code and data to the opener as its activity result,
        // which Robolectric would not do on its own.
        Shadows.shadowOf(from).receiveResult(picker.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // This gives the opener time to apply the chosen city before the caller checks it.
        TestHost.idle(100);
    }

    private static void search(OffensesActivity search, String reference) {
        ((EditText) search.findViewById(R.id.menu_offenses_input_offense)).setText(reference);
        search.findViewById(R.id.menu_offenses_submit_btn_LinearLayout).performClick();
    }

    private static String value(Activity activity, int row) {
        // Each form row wraps a global_form_item_value view, and the text is read from that inner
        // view.
        return ((TextView) activity.findViewById(row).findViewById(R.id.global_form_item_value)).getText().toString();
    }

    /** As the screens format it, in the app's locale. */
    private static String amount(double value) {
        // This uses the default locale with a leading space: amount(30) gives " 30,00 €" under a
        // Portuguese locale and " 30.00 €" under an English one.
        return String.format(" %.2f €", value);
    }

    private static String message(Activity confirmation) {
        return ((TextView) confirmation.findViewById(R.id.menu_offenses_confirmation_message)).getText().toString();
    }

    private static EOSPayment lastPayment() {
        Object[] result = new Object[1];
        // The list or the error is stored; an error fails the cast on return instead of hanging
        // the wait.
        EOSContentManager.getInstance().getPaymentHistory((EOSPaymentListener) (payments, error) ->
                result[0] = error == null ? payments : error);
        assertTrue(TestHost.idleUntil(() -> result[0] != null));
        // The history lists the newest payment first, so index 0 is the payment just made.
        return (EOSPayment) ((List<?>) result[0]).get(0);
    }
}
