package com.dalmeria.inevent.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server keeps event times as the event's wall-clock time written in UTC epoch seconds. These
 * helpers put the device clock and the formatters in that same reference.
 */
public class UTCDate {

    /**
     * A UTC calendar whose fields and epoch value are the device's local wall-clock time of the
     * given calendar, e.g. 10:00 in UTC-3 gives 10:00 UTC (13:00 UTC shifted back 3 hours).
     */
    public static Calendar convert(Calendar calendar) {
        long millis = calendar.getTimeInMillis();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(millis + calendar.getTimeZone().getOffset(millis));
        return utc;
    }

    /**
     * A formatter in UTC for the pattern, so an epoch value stored as wall-clock time is shown as
     * that wall-clock time.
     */
    public static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
