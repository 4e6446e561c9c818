/*
 * Uploads queued PendingRequest rows that are not yet marked sent, one at a time, over the default
 * EventBus. onHandleIntent does three things: it queries the unsent rows, shows an upload
 * notification and registers this service as a subscriber, then posts the first request. Each
 * request is rebuilt by reflection from its stored class name and JSON, and it carries the shared
 * iterator and its own row. The success and failure handlers update that row, then hand the
 * iterator to tryNextPendingRequest, which either posts the next request or ends the batch.
 * Ending, whether normal or on a build error, clears the static running flag, unregisters, shows
 * or cancels the notification and completes the wakeful intent.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.dalmeria.inevent.service.OfflineRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncCheckInService extends IntentService {

    /**
     * Serves both as the worker thread name passed to super and as the action UploadIntentHelper
     * puts on the intent that starts this service.
     */
    public static final String ACTION = "com.dalmeria.inevent.offlinesync.SYNC_CHECK_IN_SERVICE";

    /**
     * The intent being handled. It is kept so the end of a batch can release its wake lock, since
     * that end runs in an event handler that may run after onHandleIntent has returned.
     */
    private Intent intent;

    /**
     * count goes up for each request built and errors for each failure event. The done message
     * reports count - errors as sent, so 5 built with 2 failed shows 3 and 2.
     */
    private int count = 0;
    private int errors= 0;

    private Iterator<PendingRequest> pendingRequestIterator;

    /**
     * One notification id is used for the start, done and cancel calls, so each one replaces the
     * same notification.
     */
    public static final int NOTIFICATION_REQ_CODE = 90913 + 7200;

    /**
     * Static so a second intent that arrives while a batch is still running sees the flag and
     * skips starting another pass; it is cleared when the iterator is exhausted or a send fails.
     */
    private static boolean running = false;

    public SyncCheckInService(){
        super(ACTION);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        DatabaseHelper db = ContentHelper.getDbHelper(getApplicationContext());

        Log.d("SCIS","onHandleIntent");

        try {
            Dao<PendingRequest,Integer> dao = db.getPendingRequestDao();
            // Only rows not yet marked sent are picked up; updateLocalModel flips the flag after
            // each reply.
            List<PendingRequest> results = dao.queryBuilder().where().eq("sended",false).query();

            // When the queue is empty or a pass is already running, the else branch completes this
            // intent at once so its wake lock is not held.
            if(!results.isEmpty() && !running) {
                Log.d("SCIS", "notEmpty");
                running  = true;
                this.intent = intent;
                // Must be registered before the first request is posted, or the success or failure
                // event for it would have no subscriber and the chain would stop. Only a run that
                // sends registers, since only the end of a batch unregisters.
                EventBusHelper.register(EventBus.getDefault(),this);
                //display notification and start retrieve next pending request

                OffineSyncNotificationHelper notificationHelper = new OffineSyncNotificationHelper(getString(R.string.sync_checkins_title), getApplicationContext());

                NotificationCompat.Builder notificationBuilder = notificationHelper.getNotificationBuilderUpload();

                notificationBuilder.setContentText(getString(R.string.checkin_background_upload_started));
                notificationHelper.getNotificationManager().notify(NOTIFICATION_REQ_CODE, notificationBuilder.build());

                pendingRequestIterator = results.iterator();

                // Reset for each batch because these fields keep their values from earlier intents
                // while the service instance lives.
                count = 0;
                errors = 0;

                // Only the first request is posted here. Later ones are posted from the event
                // handlers as each reply arrives.
                sendPendingRequest(pendingRequestIterator);
            } else if(intent != null) {
                UploadActionsBroadcastReceiver.completeWakefulIntent(intent);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Both callers only call this after hasNext is true. Any exception, such as unparsable JSON,
     * an unknown class name or a class that is not an OfflineRequest, goes to
     * closeNotificationOnError. That ends the whole batch and leaves the row unsent for a later
     * pass.
     */
    private void sendPendingRequest(Iterator<PendingRequest> iterator) {
        JsonParser parser = new JsonParser();
        Log.d("SCIS","sendPendingRequest");
        try {
            if(iterator.hasNext()) {

                count++;

                PendingRequest nextRequest = iterator.next();
                JsonObject json = parser.parse(nextRequest.getJsonEvent()).getAsJsonObject();

                // The module column holds a fully qualified class name, and that class needs a
                // public no-argument constructor for newInstance.
                Class type = Class.forName(nextRequest.getModule());

                OfflineRequest offlineRequest = (OfflineRequest) type.newInstance();
                // The object returned by fromJson is the one posted, so it may be a different
                // instance from the one just created.
                offlineRequest = offlineRequest.fromJson(json);
                offlineRequest.setIterator(iterator);
                offlineRequest.setTargetPendingRequest(nextRequest);

                // The handlers below read the iterator and targetPendingRequest off the events, so
                // these two values have to be set before posting.
                EventBus.getDefault().post(offlineRequest);
            }
        }catch (ClassNotFoundException e){
            closeNotificationOnError();
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            closeNotificationOnError();
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            closeNotificationOnError();
            // TODO: Handle not allowed accesss
            e.printStackTrace();
        } catch (IllegalStateException ise){
            closeNotificationOnError();
            ise.printStackTrace();
        } catch (UnsupportedOperationException uoe){
            closeNotificationOnError();
            uoe.printStackTrace();
        }catch (Exception e){
            closeNotificationOnError();
            // TODO: Handle an unknown error
            e.printStackTrace();
        }

    }

    /**
     * ASYNC runs the handler on an EventBus background thread, so the database write and the next
     * post happen off the poster's thread. An event with a null iterator marks its row but does
     * not move the batch on or end it.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestSuccessEvent(ApplicationSubscribers.OnRequestSuccessEvent event) {
        Log.d("SCIS", "onRequestSuccessEvent");

        updateLocalModel(event,true);

        if(event.iterator!=null) {
            tryNextPendingRequest(event.iterator,false);
        }
    }

    /**
     * The row is written with sended false, so the query in onHandleIntent picks it up again on a
     * later pass. A null iterator here ends the batch, because tryNextPendingRequest checks for
     * null.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestFailedEvent(ApplicationSubscribers.OnRequestFailedEvent event) {
        Log.d("SCIS", "onRequestFailedEvent");

        updateLocalModel(event,false);
        errors++;
        // A single failure anywhere in the batch marks the whole batch as done with errors.
        tryNextPendingRequest(event.iterator,true);
    }


/**
 * These overloads only unpack targetPendingRequest. A null row is skipped, and a SQLException is
 * only printed.
 */
private void updateLocalModel(ApplicationSubscribers.OnRequestFailedEvent event,boolean sended)
    {
        PendingRequest pendingRequest =event.targetPendingRequest;
        updateLocalModel(pendingRequest,sended);
    }

    private void updateLocalModel(ApplicationSubscribers.OnRequestSuccessEvent event, boolean sended){
        updateLocalModel(event.targetPendingRequest,sended);
    }

    private void updateLocalModel(PendingRequest pendingRequest, boolean sended){
        Log.d("SCIS", "updateLocalModel");
        if(pendingRequest != null) {
            DatabaseHelper db = ContentHelper.getDbHelper(getApplicationContext());
            try {
                Dao<PendingRequest, Integer> dao = db.getPendingRequestDao();
                pendingRequest.setSended(sended);
                dao.update(pendingRequest);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

/**
 * Example: 3 rows where the second fails gives count 3 and errors 1, so the title says "with
 * errors" and the message arguments are 2 and 1. withError covers a batch that ends on its failing
 * request, and errors > 0 covers failures earlier in the batch.
 */
private void tryNextPendingRequest(Iterator<PendingRequest> iterator,boolean withError)
    {
        Log.d("SCIS","tryNextPendingRequest");
        if(iterator!=null && iterator.hasNext()){
            sendPendingRequest(iterator);
        }else {
            running = false;
            EventBusHelper.unregister(EventBus.getDefault(),this);

            OffineSyncNotificationHelper notificationHelper = new OffineSyncNotificationHelper(getString(R.string.sync_checkins_title), getApplicationContext());

            NotificationCompat.Builder notificationBuilder =notificationHelper.getNotificationBuilderUploadDone();
            if(withError || errors > 0) {
                notificationBuilder.setContentTitle(getString(R.string.checkin_background_upload_done_with_errors));
            } else {
                notificationBuilder.setContentTitle(getString(R.string.checkin_background_upload_done));
            }
            notificationBuilder.setContentText(getString(R.string.checkin_background_upload_message, count - errors, errors));

            notificationHelper.getNotificationManager().notify(NOTIFICATION_REQ_CODE, notificationBuilder.build());
            if(intent != null) {
                UploadActionsBroadcastReceiver.completeWakefulIntent(intent);
            }
            // Cleared so a later close in the same instance does not complete the same intent a
            // second time.
            intent = null;
        }
    }

/**
 * Cancels the notification instead of showing a summary, then does the same cleanup as a normal
 * batch end so a new intent can start a pass.
 */
private void closeNotificationOnError()
    {
        OffineSyncNotificationHelper notificationHelper = new OffineSyncNotificationHelper(getString(R.string.sync_checkins_title), getApplicationContext());
        notificationHelper.getNotificationManager().cancel(NOTIFICATION_REQ_CODE);
        running = false;
        EventBusHelper.unregister(EventBus.getDefault(),this);
        if(intent != null) {
            UploadActionsBroadcastReceiver.completeWakefulIntent(intent);
        }
        intent = null;
    }

}
