/*
 * Compares and formats dates for display, using the device's locale formats and a caller-chosen
 * time zone.
 */
package app.core.helper;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {

    /**
     * Compares year and day of year in the default time zone, so 23:30 and 00:30 of the next day
     * count as different days though an hour apart.
     */
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The time of day in the device's format.
     */
    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        // Setting the zone on the format makes the caller's zone, not the device's, decide the
        // shown value.
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * The date in the device's format.
     */
    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
