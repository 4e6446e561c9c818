/*
 * Builds the service intent and PendingIntent for SyncCheckInService. One fixed request code makes
 * scheduleUpload, forceUpload and existsIntent all refer to the same PendingIntent. scheduleUpload
 * sets a repeating alarm only when that PendingIntent does not exist yet, and forceUpload fires it
 * at once.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class UploadIntentHelper {
    private AlarmManager alarmManager;
    private Context context;

    /**
     * 1000 * 60 = 60,000 ms, so the alarm repeats every minute.
     */
    private final int ALARM_TIMER = 1000*60;

    public UploadIntentHelper(AlarmManager alarmManager, Context context){
        this.alarmManager = alarmManager;
        this.context = context;
    }

    public void scheduleUpload(){
        Intent intent = getIntentServiceUpload();
        // Skips the setup when the PendingIntent is already present, so repeated boot broadcasts
        // do not register the alarm again.
        if(!existsIntent(intent)) {
            Calendar calendar = new GregorianCalendar();
            //Set alarm for upload pending request
            PendingIntent pendingIntent = getPendingIntentServiceUpload(intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The first trigger is the current time. RTC alarms do not wake a sleeping device and
            // are delivered when it next wakes.
            alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), ALARM_TIMER, pendingIntent);
        }
    }

    public void forceUpload(){
        try{
            Intent intent = getIntentServiceUpload();
            // FLAG_UPDATE_CURRENT reuses any existing PendingIntent, so the alarm
            // registered with it stays in place.
            PendingIntent pendingIntent = getPendingIntentServiceUpload(intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // send starts the service directly, outside the alarm schedule.
            pendingIntent.send();
        }
        catch(PendingIntent.CanceledException ex){
            ex.printStackTrace();
        }
    }

    public Intent getIntentServiceUpload(){
        Intent intent = new Intent(context.getApplicationContext(),SyncCheckInService.class);
        intent.setAction(SyncCheckInService.ACTION);
        return intent;
    }


    public PendingIntent getPendingIntentServiceUpload(Intent intent,int flag){
        // PendingIntent identity comes from this request code plus the intent's action and
        // component. Every intent built by getIntentServiceUpload therefore matches the same
        // PendingIntent.
        return PendingIntent.getService(context.getApplicationContext(), 91890, intent, flag);
    }

    public boolean existsIntent(Intent intent){
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this lookup has no
        // side effect.
        return getPendingIntentServiceUpload(intent, PendingIntent.FLAG_NO_CREATE) != null;
    }
}
