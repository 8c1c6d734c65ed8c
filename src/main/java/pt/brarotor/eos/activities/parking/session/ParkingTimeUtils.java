/*
 * Static timing helpers for parking sessions: remaining time is measured against server time, and
 * millisecond durations are rendered as hours, minutes and seconds.
 */
package pt.brarotor.eos.activities.parking.session;

import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.utils.DateTimeUtils;

public class ParkingTimeUtils {

    /**
     * The sign is dropped, so overdue time prints like time left, and hours do not wrap at 24.
     * Example: 3,725,000 ms gives 3725 s mod 60 = 5, 62 min mod 60 = 2 and 1 h, so "01:02:05".
     */
    public static String formatDuration(long duration) {
        if (duration < 0L) {
            duration = -duration;
        }
        int seconds = (int) (duration / 1000L) % 60;
        int min = (int) (duration / 60000L) % 60;
        int hour = (int) (duration / 3600000L);
        return String.format("%02d:%02d:%02d", hour, min, seconds);
    }

    public static long remainingTime(EOSParkingSession session) {
        // Negative once the end date has passed, which isExpiringSoon also counts as expiring.
        return session.getEndDate().getTime() - DateTimeUtils.getInstance().getCurrentServerTime().getTime();
    }

    // True when five minutes or less remain.
    public static boolean isExpiringSoon(long remainingTime) {
        return remainingTime <= 5L * 60L * 1000L;
    }

}
