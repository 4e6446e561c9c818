/*
 * Opens the device calendar's insert screen, prefilled with an event whose start and end come from
 * Unix timestamps in seconds and whose text fields have their HTML removed. If no app handles the
 * insert intent, a toast is shown instead.
 */
package com.dalmeria.inevent.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.dalmeria.inevent.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class SaveTheDateHelper {

    /**
     * Renders the HTML and copies out only its characters, so tags disappear and entities are
     * decoded; for example, "<b>Expo</b> &amp; Talk" becomes "Expo & Talk". On any exception the
     * input is returned unchanged.
     */
    private static String stripHtml(String html) {

        try{
            Spanned sp = Html.fromHtml(html);
            char[] chars = new char[sp.length()];
            TextUtils.getChars(sp, 0, sp.length(), chars, 0);
            return new String(chars);
        }
        catch (Exception e){
            return html;
        }

    }

    /**
     * dateBegin and dateEnd are seconds given as decimal strings; for example, "60" becomes 60000
     * ms. Text that is not a number throws NumberFormatException, which is not caught here.
     */
    public static void saveToCalendar(Context context, String location, String dateBegin, String dateEnd, String title, String description){

        TimeZone tz = TimeZone.getTimeZone("UTC");

        Calendar dateBeginC = Calendar.getInstance();
        dateBeginC.setTimeInMillis(Long.parseLong(dateBegin) * 1000);

        Calendar dateEndC = Calendar.getInstance();
        dateEndC.setTimeInMillis(Long.parseLong(dateEnd) * 1000);

        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(tz);

        // Both steps use UTC, so converting to local fields and back with toDateTime returns the
        // original instant in milliseconds.
        LocalDateTime localDateTimeBegin = new LocalDateTime(dateBeginC, dateTimeZone);
        LocalDateTime localDateTimeEnd = new LocalDateTime(dateEndC, dateTimeZone);

        Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
        calendarIntent.setData(CalendarContract.Events.CONTENT_URI);
        calendarIntent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, localDateTimeBegin.toDateTime(dateTimeZone).getMillis());
        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, localDateTimeEnd.toDateTime(dateTimeZone).getMillis());
        calendarIntent.putExtra(CalendarContract.Events.TITLE, stripHtml(title));
        calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, stripHtml(description));
        calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, stripHtml(location));

        try{
            context.startActivity(calendarIntent);
        }
        catch (ActivityNotFoundException e){
            ToastHelper.make(R.string.toastActivityInexistent, context);
        }

    }

}
