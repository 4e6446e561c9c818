package com.dalmeria.inevent.helper;

import android.content.Context;
import android.icu.text.RelativeDateTimeFormatter;
import android.os.Build;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Relative times for lists ("5 minutes ago", "Yesterday", ...), in the device's language.
 */
public class TimeHelper {

    public static String fromNow(Date date, Context context) {
        final long now = System.currentTimeMillis();
        final long time = date.getTime();

        // Under a minute, and times a little in the future (clock skew), read as "now".
        if (Math.abs(now - time) < DateUtils.MINUTE_IN_MILLIS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return RelativeDateTimeFormatter.getInstance().format(
                        RelativeDateTimeFormatter.Direction.PLAIN, RelativeDateTimeFormatter.AbsoluteUnit.NOW);
            }
            return DateUtils.getRelativeTimeSpanString(now, now, DateUtils.MINUTE_IN_MILLIS).toString();
        }

        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
