/*
 * The alarm's intent picks one of three item kinds by "type", the item's name is read from the
 * local database, and a notification is posted on the reminders channel whose tap starts the app's
 * launch activity. An item no longer in the database yields no notification. The notification id
 * is built from type and item id, so a later alarm for the same item replaces its earlier
 * notification.
 */
package com.dalmeria.inevent;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;

import java.sql.SQLException;

/**
 * Shows a reminder when an alarm set for an event, an activity or a meeting goes off. The intent
 * carries "type" and the id of the item (eventID, activityID or meetingID); the item is read from
 * the local database, and a tap opens the app.
 */
public class InEventAlarmReceiver extends BroadcastReceiver {

    /**
     * These values index ID_EXTRAS, so their order must match it.
     */
    public static final int TYPE_EVENT = 0;
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_MEETING = 2;
    /**
     * Extra name holding the item id, at the index of its type.
     */
    public static final String[] ID_EXTRAS = {"eventID", "activityID", "meetingID"};

    /**
     * Creating a channel again with this id does not add a second one, so onReceive can create it
     * on every call.
     */
    private static final String CHANNEL_ID = "inevent_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing type is treated as an activity reminder.
        int type = intent.getIntExtra("type", TYPE_ACTIVITY);
        // A missing id becomes 0, which is looked up like any other id.
        int id = intent.getIntExtra(ID_EXTRAS[type], 0);

        String name = null;
        try {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
            if (type == TYPE_EVENT) {
                Event event = dbHelper.getEventDao().queryForId(id);
                if (event != null) name = event.getName();
            } else if (type == TYPE_ACTIVITY) {
                Lecture lecture = dbHelper.getLectureDao().queryForId(id);
                if (lecture != null) name = lecture.getName();
            } else {
                // Meetings carry no name here, so the title is the reminder_meeting text built
                // from the meeting's spot.
                Meeting meeting = dbHelper.getMeetingDao().queryForId(id);
                if (meeting != null) name = context.getString(R.string.reminder_meeting, meeting.getSpot());
            }
        } catch (SQLException e) {
            // A database failure leaves name null, so no notification is posted.
            e.printStackTrace();
        }
        // The item was removed since the alarm was set.
        if (name == null)
            return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 (API 26); on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));

        // May be null when the package has no launch activity; the notification then has no tap
        // action.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder share one PendingIntent,
        // all opening the same launch intent.
        PendingIntent contentIntent = open == null ? null
                : PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Worked: meeting 42 gives 2 * 1000000 + 42 = 2000042, and activity 42 gives 1000042. Ids
        // from one million up would reach the next type's range.
        manager.notify(type * 1000000 + id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_event_note)
                .setContentTitle(name)
                .setContentText(context.getString(R.string.reminder_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
