/*
 * Reacts to two broadcasts. When Wi-Fi supplicant state reaches COMPLETED, it starts
 * SyncCheckInService through startWakefulService, which holds a wake lock until the service calls
 * completeWakefulIntent. When BOOT_COMPLETED arrives, it asks UploadIntentHelper to schedule the
 * repeating upload alarm.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

public class UploadActionsBroadcastReceiver extends WakefulBroadcastReceiver {

    private UploadIntentHelper uploadIntentHelper;

public void receiveSupplicatState(Context context,Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras != null) {
        // SupplicantState is an enum, so comparing by reference with == is exact.
        Object newState = extras.get(WifiManager.EXTRA_NEW_STATE);
        if (newState == SupplicantState.COMPLETED) {
            startWakefulService(context, uploadIntentHelper.getIntentServiceUpload());
        }
    }
}

public void receiveActionBoot(Context context,Intent intent){
        uploadIntentHelper.scheduleUpload();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The helper is built again on each broadcast, and both receive methods depend on it, so
        // they only work when called through onReceive.
        uploadIntentHelper = new UploadIntentHelper(alarmManager,context.getApplicationContext());

        if(intent.getAction()!=null) {
        // Any other action, or a missing action, is ignored.
        if (intent.getAction().equals("android.net.wifi.supplicant.STATE_CHANGE")) {
        receiveSupplicatState(context,intent);
        } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
        receiveActionBoot(context,intent);
        }
        }
        }
        }
