/*
 * Checks EOSNewsChannel.isUpdated, which compares the channel's last_modifed date with the date
 * the user last saw it. The channel counts as updated until the seen date is equal to or later
 * than the modification date. A channel with no modification date always counts as updated,
 * whatever the seen date.
 */
package pt.brarotor.eos.data.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import pt.brarotor.eos.utils.DateTimeUtils;

/**
 * The "updated" flag of a news channel, from its last_modifed date and the date the user last saw it.
 */
@RunWith(RobolectricTestRunner.class)
public class EOSNewsChannelTest {

    private final Gson gson = new Gson();

    @Test
    public void isUpdatedUntilSeenAtOrAfterItsLastModification() {
        // The keys Name and last_modifed are written exactly as the model reads them.
        EOSNewsChannel channel = gson.fromJson("{token:'ch',Name:'News',last_modifed:{date:'2024-03-01T10:00:00+0000'}}",
                EOSNewsChannel.class);
        // With no seen date set, the channel counts as updated.
        assertTrue(channel.isUpdated());

        // Seen one second before the modification, so it is still updated.
        channel.setLastSeenDate(date("2024-03-01T09:59:59+0000"));
        assertTrue(channel.isUpdated());

        // Seen at exactly the modification time, so it is no longer updated. The comparison
        // includes equality.
        channel.setLastSeenDate(date("2024-03-01T10:00:00+0000"));
        assertFalse(channel.isUpdated());

        channel.setLastSeenDate(date("2024-03-02T08:00:00+0000"));
        assertFalse(channel.isUpdated());
    }

    @Test
    public void aChannelWithoutModificationDateAlwaysCountsAsUpdated() {
        EOSNewsChannel channel = gson.fromJson("{token:'ch',Name:'News'}", EOSNewsChannel.class);
        // Even a seen date of now cannot clear the flag when there is no modification date.
        channel.setLastSeenDate(new Date());
        assertTrue(channel.isUpdated());
    }

    private static Date date(String iso) {
        return DateTimeUtils.getInstance().parseIsoDate(iso);
    }
}
