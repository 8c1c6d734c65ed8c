/*
 * Checks DateTimeUtils' duration texts and its server clock offset, then renders
 * ParkingItemAdapter rows for a built fare set. The expected row texts are produced with the same
 * DateTimeUtils formatters, so they follow the device locale and time zone. Both PreferencesStore
 * calls set the offset state that getCurrentServerTime and the adapter read.
 */
package pt.brarotor.eos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.ParkingItemAdapter;
import pt.brarotor.eos.data.models.EOSFaresData;
import pt.brarotor.eos.storage.PreferencesStore;

/** Durations, the server clock offset, and how a fare's stay is shown with them. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    /**
     * One hour in milliseconds for the fare JSON, while formatDuration takes seconds.
     */
    private static final long HOUR = 3600000L;

    private final DateTimeUtils utils = DateTimeUtils.getInstance();

    /** Minutes alone, whole hours (long or short), or hours and minutes in the compact form; seconds dropped. */
    @Test
    public void formatsDurations() {
        // 45 × 60 + 59 = 2759 s gives 45 mins: the 59 seconds are dropped, not rounded up.
        assertEquals("45 mins", utils.formatDuration(45 * 60 + 59));
        assertEquals("1 min", utils.formatDuration(60));
        assertEquals("45m", utils.formatDuration(45 * 60, true));
        assertEquals("1 hour", utils.formatDuration(3600));
        assertEquals("8 hours", utils.formatDuration(8 * 3600));
        assertEquals("2h", utils.formatDuration(7200, true));
        // 3725 s is 1 h 2 min 5 s, giving 1h02: minutes padded to two digits and seconds dropped,
        // and mixed hours and minutes take the compact form even without the flag.
        assertEquals("1h02", utils.formatDuration(3725));
        // A negative duration of −5400 s shows as 1h30, so the sign is ignored.
        assertEquals("1h30", utils.formatDuration(-5400, true));
    }

    /** X-SERVER-NOW (Z or +0000) sets the offset that server time adds to the device clock. */
    @Test
    public void serverTimeFollowsTheOffsetFromTheServerClock() {
        Date now = utils.parseIsoDate("2030-01-01T10:00:00Z");
        assertEquals(now, utils.parseIsoDate("2030-01-01T10:00:00+0000"));

        // A server date 90 000 ms ahead of the device puts server time about 90 s ahead; the 1 s
        // margin covers the time between the two clock reads.
        PreferencesStore.getInstance().setServerDate(new Date(System.currentTimeMillis() + 90000));
        long ahead = utils.getCurrentServerTime().getTime() - System.currentTimeMillis();
        assertTrue(Math.abs(ahead - 90000) < 1000);
    }

    /**
     * A fare row: its duration with the prefix, "Until" its start plus the real duration taken back by the server
     * offset (with the weekday when the real duration differs and it ends past midnight), its cost, and the
     * selection mark on the fare with the selected cost.
     */
    @Test
    public void showsTheFaresOfAStay() throws Exception {
        // A 60 000 ms offset, which each expected Until time takes back from start plus real
        // duration.
        PreferencesStore.getInstance().setServerDateDiff(60000);
        Date start = new Date(System.currentTimeMillis() - 2 * 24 * HOUR);
        // Costs are in the currency passed as EUR; durations are in milliseconds, and the charged
        // and real durations differ in the second and third fares.
        EOSFaresData fares = new EOSFaresData(new JSONObject("{dt_start:{date:'" + utils.formatIsoDate(start) + "'},values:["
                + "{cost:0.8,charged_duration:" + HOUR + ",real_duration:" + HOUR + "},"
                + "{cost:1.6,charged_duration:" + 2 * HOUR + ",real_duration:" + 3 * HOUR + "},"
                + "{cost:2.4,charged_duration:" + 3 * HOUR + ",real_duration:" + 80 * HOUR + "}]}"), "EUR");
        // The prefix "+ " goes before each duration text, as row 0 shows.
        ParkingItemAdapter adapter = new ParkingItemAdapter(RuntimeEnvironment.getApplication(), fares.getFares(), "+ ");
        // 1.6 matches the second fare only, so only that row is marked.
        adapter.setSelectedCost(1.6);

        View hour = row(adapter, 0);
        assertEquals("+ 1 hour", text(hour, R.id.menu_new_parking_duration_list_item_duration_TextViewPlus));
        // Start + 1 h − 60 000 ms; the real duration equals the charged one here, so there is no
        // weekday.
        assertEquals("Until " + utils.formatTime(new Date(start.getTime() + HOUR - 60000)),
                text(hour, R.id.menu_new_parking_duration_list_item_expiration_TextViewPlus));
        assertEquals(CountryHelper.getCurrencyFormat("EUR").format(0.8), text(hour, R.id.menu_new_parking_duration_list_item_cost_TextViewPlus));
        assertFalse(hour.findViewById(R.id.menu_new_parking_duration_list_item_selector_ImageView).isSelected());

        // Real time differs but it ended before midnight: no weekday.
        View twoHours = row(adapter, 1);
        // Charged 2 h but real 3 h: the end uses the real duration, start + 3 h − 60 000 ms.
        assertEquals("Until " + utils.formatTime(new Date(start.getTime() + 3 * HOUR - 60000)),
                text(twoHours, R.id.menu_new_parking_duration_list_item_expiration_TextViewPlus));
        assertTrue(twoHours.findViewById(R.id.menu_new_parking_duration_list_item_selector_ImageView).isSelected());

        // An 80 h real duration ends more than three days after the start, so the weekday and " at
        // " come before the time.
        Date end = new Date(start.getTime() + 80 * HOUR - 60000);
        assertEquals("Until " + utils.formatWeekday(end) + " at " + utils.formatTime(end),
                text(row(adapter, 2), R.id.menu_new_parking_duration_list_item_expiration_TextViewPlus));
    }

    /**
     * A null convertView makes the adapter build a new row each call; the FrameLayout is only a
     * parent to build it in.
     */
    private static View row(ParkingItemAdapter adapter, int position) {
        return adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
