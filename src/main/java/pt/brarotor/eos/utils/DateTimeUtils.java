/*
 * Shared helper for parsing and formatting dates with SimpleDateFormat in the default locale, for
 * formatting durations with localized unit strings, and for computing server-adjusted time and the
 * next occurrence of a given hour. Each format getter builds a fresh SimpleDateFormat, so callers
 * never share a formatter instance. Before parsing, a trailing Z is rewritten to +0000 so the ISO
 * pattern can read it.
 */
package pt.brarotor.eos.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pt.brarotor.eos.R;
import pt.brarotor.eos.TelparkApplication;
import pt.brarotor.eos.storage.PreferencesStore;

public class DateTimeUtils {

    private static DateTimeUtils instance;

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static DateTimeUtils getInstance() {
        if (instance == null)
            instance = new DateTimeUtils();
        return instance;
    }

    private DateTimeUtils() {}

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public SimpleDateFormat getIsoDateFormat() {
        // Writes a numeric offset such as +0100, because the pattern letter Z stands for an RFC
        // 822 offset, not the literal letter.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", getLocale());
    }

    public SimpleDateFormat getShortMonthYearFormat() {
        return new SimpleDateFormat("MMyy", getLocale());
    }

    public SimpleDateFormat getLongDateFormat() {
        return new SimpleDateFormat("dd MMMM yyyy", getLocale());
    }

    public SimpleDateFormat getMonthYearFormat() {
        return new SimpleDateFormat("MMMM yyyy", getLocale());
    }

    /**
     * Returns null instead of throwing when the text does not match the format. A null string
     * throws inside replaceZuluWithOffset.
     */
    public Date parseDate(String date, SimpleDateFormat format) {
        Date result = null;
        try {
            result = format.parse(replaceZuluWithOffset(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Date parseIsoDate(String dateString) {
        Date result = null;
        try {
            result = getIsoDateFormat().parse(replaceZuluWithOffset(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String replaceZuluWithOffset(String dateString) {
        // Z = Zulu time / UTC time; change to +0000
        if (dateString.endsWith("Z")) {
            // A string ending in :00Z becomes one ending in :00+0000, which the Z pattern letter
            // reads as UTC.
            dateString = dateString.substring(0, dateString.length() - 1) + "+0000";
        }
        return dateString;
    }

    public String formatIsoDate(Date date) {
        return getIsoDateFormat().format(date);
    }

    public String formatUtcIsoDate(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Unlike formatIsoDate, this writes the time in UTC with a literal Z suffix, and
        // parseIsoDate can read that output back.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", getLocale());
        sf.setTimeZone(tz);
        return sf.format(date);
    }

    private SimpleDateFormat getHourMinuteFormat() {
        return new SimpleDateFormat("HH'h'mm", getLocale());
    }

    private SimpleDateFormat getWeekdayFormat() {
        return new SimpleDateFormat("EEEE", getLocale());
    }

    private SimpleDateFormat getMonthSlashYearFormat() {
        return new SimpleDateFormat("MM/yy", getLocale());
    }

    public String formatTime(Date date) {
        return getHourMinuteFormat().format(date);
    }

    public String formatWeekday(Date date) {
        return getWeekdayFormat().format(date);
    }

    public String formatMonthYear(Date date) {
        return getMonthSlashYearFormat().format(date);
    }

    public String formatDuration(long durationSeconds) {
        return formatDuration(durationSeconds, false);
    }

    public String formatDuration(long durationSeconds, boolean shortFormat) {
        String format = "";

        // The sign is dropped, so a negative duration formats like its positive value. Seconds
        // short of a full minute are truncated.
        durationSeconds = Math.abs(durationSeconds);
        long durationMinutes = durationSeconds / 60;
        // The cast applies to durationMinutes before the division. For example, 3725 s gives 62
        // min, which is 1 hour and 2 minutes, and the output 1h02.
        int hours = (int) durationMinutes / 60;
        int minutes = (int) durationMinutes % 60;

        if (hours > 0 && minutes > 0) {
            format = String.format("%sh%02d", hours, minutes);
        } else if (hours > 0) {
            // Reached for whole hours only. For 7200 s the result is 2 plus the hours label, or 2
            // plus the short unit with no space in short form.
            String hourString = hours == 1
                    ? shortFormat
                        ? TelparkApplication.getAppContext().getString(R.string.h)
                        : TelparkApplication.getAppContext().getString(R.string.hour)
                    : shortFormat
                        ? TelparkApplication.getAppContext().getString(R.string.h)
                        : TelparkApplication.getAppContext().getString(R.string.hours);
            format = String.format(shortFormat ? "%s%s" : "%s %s", hours, hourString);
        } else {
            // Covers everything under one hour, including under one minute: 45 s gives 0 minutes
            // and the plural minutes label.
            String minuteString = minutes == 1
                    ? shortFormat
                        ? TelparkApplication.getAppContext().getString(R.string.m)
                        : TelparkApplication.getAppContext().getString(R.string.minute)
                    : shortFormat
                        ? TelparkApplication.getAppContext().getString(R.string.m)
                        : TelparkApplication.getAppContext().getString(R.string.mins);
            format = String.format(shortFormat ? "%s%s" : "%s %s", minutes, minuteString);
        }

        return format;
    }

    public Date getCurrentServerTime() {
        long diff = PreferencesStore.getInstance().getServerDateDiff();
        // Adds the stored offset between the server and device clocks to the device's current
        // time, in milliseconds.
        return new Date( (new Date()).getTime() + diff);
    }

    public Date getCurrentTime() {
        return Calendar.getInstance(getLocale()).getTime();
    }

    /** Returns the next time the given hour will occur, relative to the date given */
    public static Date nextOccurrenceOfHour(Date date, int hour) {
        // Start from the given date
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Move to the given hour on the same day
        cal.set(Calendar.HOUR_OF_DAY, hour);
        // Zeroing the smaller fields makes the result an exact hour, so the comparison below is
        // against the hour at :00:00.000.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Only a strictly earlier time rolls over. For a date at 14:30 and hour 9, 09:00 that day
        // is earlier, so the next day's 09:00 is returned. A date exactly at 09:00:00.000 returns
        // itself.
        if (cal.getTime().before(date)) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        return cal.getTime();
    }

}
