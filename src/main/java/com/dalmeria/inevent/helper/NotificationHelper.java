package com.dalmeria.inevent.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;

/**
 * Schedules the local reminders that InEventAlarmReceiver shows a quarter of an hour before an
 * event, an activity or a meeting starts; one alarm per item, replaced when it is set up again.
 */
public class NotificationHelper {

    private static final long BEFORE_START = 15 * 60 * 1000;

    public static void setupForEvent(Event event, Context context) {
        schedule(context, InEventAlarmReceiver.TYPE_EVENT, event.getEventID(), event.getDateBeginTS());
    }

    public static void setupForLecture(Lecture lecture, Context context) {
        schedule(context, InEventAlarmReceiver.TYPE_ACTIVITY, lecture.getActivityID(), lecture.getDateBeginTS());
    }

    public static void setupForMeeting(Meeting meeting, Context context) {
        schedule(context, InEventAlarmReceiver.TYPE_MEETING, meeting.getMeetingID(), meeting.getDateBegin());
    }

    private static void schedule(Context context, int type, int id, long begin) {
        long time = begin - BEFORE_START;
        if (time < System.currentTimeMillis())
            return;

        Intent intent = new Intent(context, InEventAlarmReceiver.class);
        intent.putExtra("type", type);
        intent.putExtra(InEventAlarmReceiver.ID_EXTRAS[type], id);
        // Distinct request codes per type and id keep one alarm per item.
        PendingIntent sender = PendingIntent.getBroadcast(context, type * 1000000 + id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, sender);
    }
}
