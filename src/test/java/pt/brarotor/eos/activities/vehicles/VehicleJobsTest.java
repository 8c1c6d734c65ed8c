/*
 * Drives the vehicle screens end to end under Robolectric, clicking their views and checking both
 * the list rows and the vehicles that EOSContentManager returns. Each test logs in through
 * TestHost, starts activities, and hands result intents back by hand from one shadowed activity to
 * the one that started it for result. Asynchronous work is awaited with TestHost.idle or
 * idleUntil, which polls a Callable until it returns true. The helpers find rows by plate text and
 * turn that into a ListView position that counts the header rows.
 */
package pt.brarotor.eos.activities.vehicles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import pt.brarotor.eos.R;
import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.activities.options.CountryAndLanguageActivity;
import pt.brarotor.eos.activities.parking.ParkingSetupActivity;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSVehicleListener;
import pt.brarotor.eos.rest.api.listeners.EOSVehiclesListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The vehicle jobs V1-V4, run from their screens as the seed user against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {

    /**
     * The account every test logs in with; each test asserts that TestHost.login returns null
     * before it starts a screen.
     */
    private static final String DEMO = "demo@example.com";
    private static final String PASSWORD = "demo1234";

    @Test
    public void v1ListsTheVehiclesAndAsPickerATapReturnsTheVehicle() {
        assertNull(TestHost.login(DEMO, PASSWORD));
        VehiclesActivity list = TestHost.start(VehiclesActivity.class);
        // plates() idles first, so the vehicles the activity loads are in the adapter before its
        // rows are read.
        assertTrue(plates(list).contains("AA-00-01"));

        // The picker, as P2's vehicle row opens it.
        ParkingSetupActivity setup = TestHost.start(ParkingSetupActivity.class);
        ((ListView) setup.findViewById(R.id.menu_new_parking_ListView)).getChildAt(0).performClick();
        // Robolectric only records the started intent, so the picker is started by hand with that
        // same intent and sees the extras the setup screen put in it.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(setup).getNextStartedActivityForResult();
        VehiclesActivity picker = TestHost.start(VehiclesActivity.class, pick.intent);
        tapRow(picker, "AA-00-01");
        // In picker mode a tap ends the activity instead of opening the detail screen, as the
        // plain list does in v3.
        assertTrue(picker.isFinishing());
        // Results are not passed between activities on their own, so the picker's result code and
        // intent are fed to the setup screen under the original request intent.
        Shadows.shadowOf(setup).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        TestHost.idle(100);
        // shows() searches the whole view tree of the list, so the plate may sit in any TextView
        // of any row.
        assertTrue(shows(setup.findViewById(R.id.menu_new_parking_ListView), "AA-00-01"));
    }

    @Test
    public void v2AddsAVehicleWithItsCountryAndShowsTheInvalidPlateDialog() {
        assertNull(TestHost.login(DEMO, PASSWORD));
        VehiclesActivity list = TestHost.start(VehiclesActivity.class);
        ((View) list.findViewById(R.id.global_menu_list_footer_submit_btn_LinearLayout).getParent()).performClick();
        ShadowActivity.IntentForResult add = Shadows.shadowOf(list).getNextStartedActivityForResult();
        VehicleDetailActivity detail = TestHost.start(VehicleDetailActivity.class, add.intent);

        detail.findViewById(R.id.menu_vehicle_detail_country).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(detail).getNextStartedActivityForResult();
        Activity countries = TestHost.start(CountryAndLanguageActivity.class, pick.intent);
        // tapCountry idles after its click, so the picker has set its result before the next line
        // reads it.
        tapCountry(countries, "ES");
        Shadows.shadowOf(detail).receiveResult(pick.intent, Shadows.shadowOf(countries).getResultCode(), Shadows.shadowOf(countries).getResultIntent());

        // 22-BB-33 is expected to be rejected for Spain, which is what opens the invalid-plate
        // dialog on save.
        field(detail, R.id.menu_vehicle_detail_number).setText("22-BB-33");
        field(detail, R.id.menu_vehicle_detail_description).setText("Van");
        detail.findViewById(R.id.actionbar_generic_edit_TextViewPlus).performClick();
        // Saving may not finish at once, so the test waits until a dialog exists and is showing
        // rather than idling for a fixed time.
        TestHost.idleUntil(dialogShown());
        // The dialog names the picked country as the form shows it (in the app's language).
        String spain = field(detail, R.id.menu_vehicle_detail_country).getText().toString();
        assertEquals(new Locale("", "ES").getDisplayCountry(), spain);
        // The resource's [VALUE] placeholder is filled with the shown country name, so the
        // expected text is built the same way the dialog text is.
        assertEquals(detail.getString(R.string.vehicle_setup_save_plate_invalid_message).replace("[VALUE]", spain),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Closing the dialog leaves the form as it was, so only the plate has to change before
        // saving again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // 1234 BCD is expected to pass for Spain, so this save reaches the server and finishes the
        // screen.
        field(detail, R.id.menu_vehicle_detail_number).setText("1234 BCD");
        detail.findViewById(R.id.actionbar_generic_edit_TextViewPlus).performClick();
        assertTrue(TestHost.idleUntil(finished(detail)));
        // No result intent is passed; the list has to refresh on the result code alone.
        Shadows.shadowOf(list).receiveResult(add.intent, Shadows.shadowOf(detail).getResultCode(), null);
        assertTrue(plates(list).contains("1234 BCD"));
        // The server's data is read back separately from the list, so the vehicle must really have
        // been stored.
        assertTrue(serverVehicles().containsKey("1234 BCD"));
    }

    @Test
    public void v2HidesSaveAgainWhenThePlateIsErased() {
        assertNull(TestHost.login(DEMO, PASSWORD));
        VehiclesActivity list = TestHost.start(VehiclesActivity.class);
        ((View) list.findViewById(R.id.global_menu_list_footer_submit_btn_LinearLayout).getParent()).performClick();
        VehicleDetailActivity detail = TestHost.start(VehicleDetailActivity.class, Shadows.shadowOf(list).getNextStartedActivityForResult().intent);
        View save = detail.findViewById(R.id.actionbar_generic_edit_TextViewPlus);
        field(detail, R.id.menu_vehicle_detail_number).setText("22-BB-33");
        // The save button follows the plate text as it changes, with no idling needed in between.
        assertEquals(View.VISIBLE, save.getVisibility());
        field(detail, R.id.menu_vehicle_detail_number).setText("");
        assertEquals(View.GONE, save.getVisibility());
    }

    @Test
    public void v3EditsTheDescriptionAndAsksToSaveOnBack() {
        assertNull(TestHost.login(DEMO, PASSWORD));
        VehiclesActivity list = TestHost.start(VehiclesActivity.class);
        tapRow(list, "AA-00-01");
        ShadowActivity.IntentForResult edit = Shadows.shadowOf(list).getNextStartedActivityForResult();
        VehicleDetailActivity detail = TestHost.start(VehicleDetailActivity.class, edit.intent);

        field(detail, R.id.menu_vehicle_detail_description).setText("Family car");
        // Back with unsaved edits asks first instead of finishing; the positive button saves.
        detail.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.save_discard_dialog_message), Shadows.shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(TestHost.idleUntil(finished(detail)));
        Shadows.shadowOf(list).receiveResult(edit.intent, Shadows.shadowOf(detail).getResultCode(), null);
        // The server map holds each vehicle's comment, so the description field is stored as the
        // comment.
        assertEquals("Family car", serverVehicles().get("AA-00-01"));
        assertEquals("Family car", descriptionOf(list, "AA-00-01"));
    }

    @Test
    public void v4DeletesTwoLongPressedVehicles() {
        assertNull(TestHost.login(DEMO, PASSWORD));
        // These vehicles are added through EOSContentManager, not the form, so the list started
        // below loads them with the seed vehicle.
        addVehicle("44-DD-55");
        addVehicle("66-EE-77");
        VehiclesActivity list = TestHost.start(VehiclesActivity.class);
        longPressRow(list, "44-DD-55");
        longPressRow(list, "66-EE-77");
        // A selected row's radio looks different from an unselected one's.
        assertNotEquals(radio(list, "AA-00-01"), radio(list, "44-DD-55"));
        list.findViewById(R.id.actionbar_for_vehicles_list_delete_ImageView).performClick();

        // The anonymous Callable below can only capture a final local, so the list is copied into
        // one.
        final VehiclesActivity shown = list;
        // Deletion completes later; each poll calls plates(), which itself idles 100 ms before
        // reading the rows.
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> plates = plates(shown);
                return !plates.contains("44-DD-55") && !plates.contains("66-EE-77");
            }
        }));
        // The vehicle that was never long-pressed must survive the delete.
        assertTrue(plates(list).contains("AA-00-01"));
        Map<String, String> left = serverVehicles();
        assertFalse(left.containsKey("44-DD-55"));
        assertFalse(left.containsKey("66-EE-77"));
    }

    // ---- helpers ----

    /** The stand-in's vehicles, plate to description, as the app reads them. */
    private static Map<String, String> serverVehicles() {
        // The listener writes into a final map and a one-element array because an anonymous class
        // can only capture final locals; idleUntil polls the flag until the result has arrived.
        final Map<String, String> vehicles = new HashMap<String, String>();
        final boolean[] done = new boolean[1];
        EOSContentManager.getInstance().getVehicles(new EOSVehiclesListener() {
            @Override
            public void onResult(List<EOSVehicle> result, EOSError error) {
                for (EOSVehicle v : result) {
                    // If two vehicles share a plate, the later one's comment is kept.
                    vehicles.put(v.getNumber(), v.getComment());
                }
                done[0] = true;
            }
        });
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        }));
        return vehicles;
    }

    private static void addVehicle(String plate) {
        final boolean[] done = new boolean[1];
        // New vehicles get an empty comment, country PT and false for the flag; done turns true
        // only when the listener gets no error, so a failed add never satisfies the wait.
        EOSContentManager.getInstance().addVehicle(new EOSVehicle(plate, "", false, "PT"), new EOSVehicleListener() {
            @Override
            public void onResult(EOSVehicle vehicle, EOSError error) {
                done[0] = error == null;
            }
        });
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        }));
    }

    private static Callable<Boolean> dialogShown() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getLatestAlertDialog is null until a dialog has been built, so it is checked
                // before isShowing.
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        };
    }

    private static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    private static EditText field(Activity activity, int formItem) {
        // Every form item holds its value EditText under the shared id global_form_item_value, so
        // the search is scoped to the item's own view.
        return (EditText) activity.findViewById(formItem).findViewById(R.id.global_form_item_value);
    }

    /** The plates the list shows, row by row. */
    private static List<String> plates(VehiclesActivity activity) {
        TestHost.idle(100);
        ListView listView = (ListView) activity.findViewById(R.id.menu_vehicles_ListView);
        List<String> plates = new ArrayList<String>();
        // getCount includes header and footer rows, so indexes in the returned list lag ListView
        // positions by the header count, which positionOf adds back.
        for (int position = 0; position < listView.getCount(); position++) {
            TextView name = (TextView) row(listView, position).findViewById(R.id.menu_vehicle_and_parking_list_item_name_TextViewPlus);
            // Header and footer rows have no plate.
            if (name != null) {
                plates.add(name.getText().toString());
            }
        }
        return plates;
    }

    private static String descriptionOf(VehiclesActivity activity, String plate) {
        ListView listView = (ListView) activity.findViewById(R.id.menu_vehicles_ListView);
        return ((TextView) row(listView, positionOf(activity, plate)).findViewById(R.id.menu_vehicle_and_parking_list_item_subname_TextViewPlus)).getText().toString();
    }

    private static View row(ListView listView, int position) {
        // The row is built afresh from the adapter instead of read from the attached children, so
        // it reflects the current data even for rows off screen.
        return listView.getAdapter().getView(position, null, listView);
    }

    /** What the radio of the plate's row shows now. */
    private static Drawable.ConstantState radio(VehiclesActivity activity, String plate) {
        ListView listView = (ListView) activity.findViewById(R.id.menu_vehicles_ListView);
        ImageView radio = (ImageView) row(listView, positionOf(activity, plate)).findViewById(R.id.menu_vehicle_and_parking_list_item_radio_ImageView);
        // getCurrent resolves a state drawable to the image it shows now, and ConstantState makes
        // two rows showing the same image compare equal.
        return radio.getDrawable().getCurrent().getConstantState();
    }

    /** The list position of the plate's row, after the header. */
    private static int positionOf(VehiclesActivity activity, String plate) {
        int index = plates(activity).indexOf(plate);
        if (index < 0) {
            throw new AssertionError("no row " + plate);
        }
        // For example, a plate at index 2 of plates() in a list with one header row is at ListView
        // position 3.
        return index + ((ListView) activity.findViewById(R.id.menu_vehicles_ListView)).getHeaderViewsCount();
    }

    /** Taps the country with the given code in the country picker. */
    private static void tapCountry(Activity picker, String code) {
        ListView listView = (ListView) picker.findViewById(R.id.menu_select_country_and_language_countries_ListView);
        for (int position = 0; position < listView.getCount(); position++) {
            Object item = listView.getItemAtPosition(position);
            // Only EOSKeyValueModel items are matched, by their value; any other item is skipped.
            if (item instanceof EOSKeyValueModel && code.equals(((EOSKeyValueModel) item).getValue())) {
                // performItemClick calls the list's item click listener directly with a freshly
                // built view for that position.
                listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, listView.getItemIdAtPosition(position));
                TestHost.idle(100);
                return;
            }
        }
        throw new AssertionError("no country " + code);
    }

    private static boolean shows(View view, String text) {
        // Depth-first: the view itself is tested first, then each child in order, stopping at the
        // first TextView whose text equals the given text exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void tapRow(VehiclesActivity activity, String plate) {
        ListView listView = (ListView) activity.findViewById(R.id.menu_vehicles_ListView);
        int position = positionOf(activity, plate);
        // The view passed with the click is built by row(), and the position includes the header
        // rows, as the list's listener expects.
        listView.performItemClick(row(listView, position), position, listView.getItemIdAtPosition(position));
        TestHost.idle(100);
    }

    private static void longPressRow(VehiclesActivity activity, String plate) {
        ListView listView = (ListView) activity.findViewById(R.id.menu_vehicles_ListView);
        int position = positionOf(activity, plate);
        // The list's long-click listener is called directly rather than through a simulated touch,
        // then the UI is idled so the row's selection shows.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row(listView, position), position, listView.getItemIdAtPosition(position));
        TestHost.idle(100);
    }
}
