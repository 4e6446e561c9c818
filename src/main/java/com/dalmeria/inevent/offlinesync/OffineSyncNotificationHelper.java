package com.dalmeria.inevent.offlinesync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Builds the notifications that SyncCheckInService shows while it uploads the pending requests
 * and when it is done. Both go to one low-importance channel of their own, named by the title.
 */
public class OffineSyncNotificationHelper {

    private static final String CHANNEL_ID = "inevent_sync_channel";

    private final String title;
    private final Context context;
    private final NotificationManager notificationManager;

    public OffineSyncNotificationHelper(String title, Context context) {
        this.title = title;
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from API 26 on; creating one that exists already changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * An ongoing notification with an indeterminate progress bar; the caller sets its text.
     */
    public NotificationCompat.Builder getNotificationBuilderUpload() {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true);
    }

    /**
     * The summary that replaces the upload notification; it can be swiped away and goes on a tap.
     * The caller sets its title and text.
     */
    public NotificationCompat.Builder getNotificationBuilderUploadDone() {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(title)
                .setAutoCancel(true);
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
}
