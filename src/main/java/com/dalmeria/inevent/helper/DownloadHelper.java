package com.dalmeria.inevent.helper;

import android.app.DownloadManager;
import android.content.Context;

import com.dalmeria.inevent.R;

/**
 * Hands downloads to the system's DownloadManager, which shows their progress and keeps going when
 * the app is closed.
 */
public class DownloadHelper {

    /**
     * Queues the request and says so in a toast. When the download manager is missing or turned
     * off, or refuses the request (e.g. no storage to write to), a toast tells the user instead.
     */
    public static void startDownload(Context context, DownloadManager.Request request) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                ToastHelper.make(R.string.toastDownloadFailed, context);
                return;
            }
            downloadManager.enqueue(request);
            ToastHelper.make(R.string.toastDownloadStarted, context);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.make(R.string.toastDownloadFailed, context);
        }
    }
}
