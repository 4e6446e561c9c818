/*
 * Receives Firebase data messages and turns them into system notifications for the signed-in user.
 * Each payload is copied into a Bundle, dropped unless its companyID matches Constants.COMPANY_ID
 * and a user is logged in, recorded as a "passive/push" tracking hit, and posted as a notification
 * whose tap opens FcmIntentActivity with the same extras. Notification IDs are kept per URI in
 * SharedPreferences, so a new push of one kind replaces the one already shown. Chat pushes are
 * suppressed while that chat is open and instead trigger the chat listener; otherwise the sender
 * may be fetched through the network and stored, and a ChatService.FindChattedEvent is posted on
 * EventBus.
 */
package com.dalmeria.inevent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.ChatService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class FcmMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FcmMService";

    public static final int JOB_ID = 8327;
    /**
     * Used as the channel ID on API 26 and above, where a notification must belong to a channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "inevent_n_channel";

    private GlobalContents globalContents;
    /**
     * Set in onCreate and refreshed on every tracked push; onDestroy dispatches whatever it has
     * collected.
     */
    private Tracking tracking = null;

    @Override
    public void onCreate() {
        super.onCreate();
        globalContents = GlobalContents.getGlobalContents(this);
        tracking = Tracking.getInstance(this);
    }

    private static int storeNotificationID(String uid, Context context)
    {
        // The ID is the current time in milliseconds cast to int. Only the low 32 bits are kept,
        // so the value can be negative; it only needs to differ from other stored IDs.
        int ID = (int) System.currentTimeMillis();

        SharedPreferences prefs = context.getSharedPreferences(
                FcmMessagingService.class.getPackage().getName(), Context.MODE_PRIVATE);

        prefs.edit()
                .putInt(".InEvent.notification." + uid + ".id" , ID)
                .apply();

        return ID;
    }

    /**
     * Returns the ID stored for this uid and creates one on first use, since 0 means nothing is
     * stored yet. Example: uid "chat/send" reads key ".InEvent.notification.chat/send.id". Every
     * later call returns the same number, which is what lets a new notification replace the old
     * one.
     */
    private static int getNotificationID(String uid, Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                FcmMessagingService.class.getPackage().getName(), Context.MODE_PRIVATE);

        int ID = prefs.getInt(".InEvent.notification." + uid + ".id", 0);

        if(ID == 0)
        {
            ID = storeNotificationID(uid, context);
        }

        return ID;
    }

    /**
     * Cancels the notification recorded for this uid. If nothing was recorded, getNotificationID
     * first stores a fresh ID, so the cancel then matches no posted notification.
     */
    public static void clearNotification(String uid, Context context)
    {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(getNotificationID(uid, context));
    }

    /**
     * Example: eventID 7 and personID 42 give "NewChat7-42".
     */
    public static String buildChatNotificationId(int eventID, int personID)
    {
        return "NewChat" + eventID + "-" + personID;
    }

    /**
     * Called when message is received.
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("FMC", remoteMessage.getData().toString());
        // there are two types of messages data messages and notification messages. Data messages are handled
        // here in onMessageReceived whether the app is in the foreground or background. Notification messages
        // are only received here in onMessageReceived when the app is in the foreground.

        Bundle newData = new Bundle();

        // The payload is copied into a Bundle so that it can be attached unchanged as intent
        // extras and read back with getString in FcmIntentActivity.
        Map<String, String> data = remoteMessage.getData();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            newData.putString(entry.getKey(), entry.getValue());
        }

        sendNewMessageNotification(newData);
    }

    private void sendNewMessageNotification(Bundle data) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        Person user = globalContents.getAuthenticatedUser();

        // A missing or non-numeric companyID becomes -1. The push is then ignored unless that
        // value equals Constants.COMPANY_ID; pushes that arrive while no user is logged in are
        // also ignored.
        int companyID = AbstractModel.parseInt(data.getString("companyID"), -1);

        if (Constants.COMPANY_ID != companyID || user == null) {
            return;
        }

        String uri = data.getString("uri");

        if (uri != null) {
            tracking = Tracking.getInstance(this);
            // Tracking only happens when an event is selected, because the hit records that
            // event's ID; it is sent in onDestroy.
            if (globalContents.getCurrentEvent() != null)
                tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(),
                        "passive/push", 0, new Date().getTime()));

            ContentHelper.getDbHelper(this);

            Log.d(TAG + "/URI", uri);

            Intent intentDecideAction = new Intent(getApplicationContext(), FcmIntentActivity.class);
            intentDecideAction.putExtras(data);

            // PendingIntent matching ignores extras, so the request code is the notification's ID:
            // the cancel flag replaces only the tap of the notification that this push replaces.
            PendingIntent pIntentDecideAction =
                    PendingIntent.getActivity(getApplicationContext(),
                            getNotificationID(uri, getApplicationContext()),
                            intentDecideAction,
                            PendingIntent.FLAG_CANCEL_CURRENT);

            // The ID is keyed on the URI, not the message, so two chat pushes share one
            // notification slot and the later one replaces the earlier.
            int id = getNotificationID(uri, getApplicationContext());
            String title = getString(R.string.app_name);
            String message = data.getString("message");

            // The raw message is passed through the user's tokenizeMessage before it is displayed.
            message = user.tokenizeMessage(message);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Returns null below API 26, where the builder ignores the channel.
            String channelId = createNotificationChannel();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.m_ic_action_new_event_light)
                    .setContentIntent(pIntentDecideAction)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSound(Uri.parse("android.resource://" +
                            getApplicationContext().getPackageName() + "/2131689472"));

            Notification n = builder.build();

            // The notification is always built, but it is posted only when shouldShowNotification
            // allows it; that check can also fire the open chat's listener as a side effect.
            boolean show = shouldShowNotification(uri, data);
            if (show && notificationManager != null) {
                notificationManager.notify(id, n);
            }

            // These steps run whether or not the notification was shown, except that the chat
            // preload is skipped when the open chat's listener was already told. For a video success push,
            // the notification with the fixed ID 2985922 is cancelled.
            switch (uri) {
                case FcmIntentActivity.URI_CHAT:
                    if (show)
                        uriChatPersonPreload(data);
                    break;

                case FcmIntentActivity.URI_VIDEO_SUCCESS:
                    if (getApplicationContext() != null && notificationManager != null) {
                        notificationManager.cancel(2985922);
                    }
                    break;
            }
        }
    }

    /**
     * Creates the app's single notification channel on API 26 and above and returns its ID.
     * Calling this on every push is harmless, because re-creating an existing channel with the
     * same values is a no-op.
     */
    private String createNotificationChannel() {

        // NotificationChannels are required for Notifications on O (API 26) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id of the channel.
            String channelId = NOTIFICATION_CHANNEL_ID;

            // The user-visible name of the channel.
            CharSequence channelName = getString(R.string.app_name);

            // The user-visible description of the channel.
            String channelDescription = getString(R.string.app_name) + " Notifications";
            boolean channelEnableVibrate = true;
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

            // Initializes NotificationChannel.
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, channelImportance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableVibration(channelEnableVibrate);
            // From API 26 the channel's sound plays, not the one given to the builder.
            notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131689472"),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());

            // Adds NotificationChannel to system. Attempting to create an existing notification
            // channel with its original values performs no operation, so it's safe to perform the
            // below sequence.
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

            return channelId;
        } else {
            // Returns null for pre-O (26) devices.
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends the collected tracking hits when the service goes away.
        if (tracking != null)
            tracking.dispatch();
    }

    /**
     * Only chat pushes can be suppressed. When the chat with that sender is open, its listener is
     * told and false is returned; otherwise control falls through to the default case and the push
     * is shown.
     */
    private boolean shouldShowNotification(String uri, Bundle data) {
        switch(uri) {

            case FcmIntentActivity.URI_CHAT:
                Integer personID = AbstractModel.parseInt(data.getString("value"), -1);

                // The chat with this person is open, so it is notified directly
                if(GlobalContents.onChatReceivedListener !=null &&
                        GlobalContents.chatWithPersonID == personID )
                {
                    GlobalContents.onChatReceivedListener.onReceive();
                    return false;
                }
            default:
                return true;
        }
    }

    /**
     * Prepares local data for a chat push. If the chat with the sender is open, the listener is
     * fired and nothing else happens. Otherwise the event and the sender are looked up in the
     * local database. When the sender is not stored, LoadNetworking requests the event's people,
     * and a FindChattedEvent with arguments 20 and 0 is posted whenever both the event and the
     * user are known.
     */
    private void uriChatPersonPreload(Bundle data) {

        Integer personID = AbstractModel.parseInt(data.getString("value"), -1);

        if (GlobalContents.onChatReceivedListener != null &&
                GlobalContents.chatWithPersonID == personID ) {
            GlobalContents.onChatReceivedListener.onReceive();
            return;
        }

        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        try {
            Dao<Event, Integer> eventDao = dh.getEventDao();
            Dao<Person, Integer> personDao = dh.getPersonDao();

            Event event =
                    eventDao.queryForId(AbstractModel.parseInt(data.getString("eventID"), -1));

            Person person = personDao.queryForId(personID);
            Person user = globalContents.getAuthenticatedUser();

            if (person == null) {
                // The constructor starts the request itself, so no reference is kept; if the event
                // is not stored locally, no request is made.
                new LoadNetworking(event, user, data);
            }

            if (event != null && user != null) {
                EventBus.getDefault()
                        .post(new ChatService.FindChattedEvent(user, event, Constants.API_LIMIT, 0));
            }
        } catch (SQLException ignored) {

        }
    }

    /**
     * Sends one fake push for each listed URI through the normal notification path, with payloads
     * built from the current company, event and user. Both a current event and a logged-in user
     * are required, since their IDs are read directly. Because IDs are kept per URI, each kind
     * appears as its own notification.
     */
    public void testNotifications()
    {
        Event event = globalContents.getCurrentEvent();
        Person person = globalContents.getAuthenticatedUser();

        Bundle data = new Bundle();
        data.putString("companyID", "" + Constants.COMPANY_ID);

        data.putString("eventID", "" + event.getEventID());
        data.putString("personID", "" + person.getPersonID());
        data.putString("value", "45932"); // chat id (PersonID) etc (pegar qualquer um)
        data.putString("targetID", "45932");


        List<String> uriList = new ArrayList<>();
        uriList.add(FcmIntentActivity.URI_NEWS_PERSON);
        uriList.add(FcmIntentActivity.URI_NEWS_ACTIVITY);
        uriList.add(FcmIntentActivity.URI_NEWS_EVENT);
        uriList.add(FcmIntentActivity.URI_CHAT);
        uriList.add(FcmIntentActivity.URI_QUIZ);
        uriList.add(FcmIntentActivity.URI_MEETING_ASK);
        uriList.add(FcmIntentActivity.URI_MEETING_CONFIRM);
        uriList.add(FcmIntentActivity.URI_MEETING_REVOKE);
        uriList.add(FcmIntentActivity.URI_MEETING_CHANGE);
        uriList.add(FcmIntentActivity.URI_FEEDBACK_EVENT);
        uriList.add(FcmIntentActivity.URI_FEEDBACK_ACTIVITY);
        uriList.add(FcmIntentActivity.URI_RSVP);
        uriList.add(FcmIntentActivity.URI_CHECK_IN);
        uriList.add(FcmIntentActivity.URI_LODGING_ADDED);
        uriList.add(FcmIntentActivity.URI_LODGING_INVITED);
        uriList.add(FcmIntentActivity.URI_LODGING_CONFIRMED);
        uriList.add(FcmIntentActivity.URI_LODGING_REJECTED);
        uriList.add(FcmIntentActivity.URI_VIDEO_SUCCESS);


        uriList.add(FcmIntentActivity.URI_FEED_COMMENT);
        uriList.add(FcmIntentActivity.URI_FEED_LIKE);



        for(String uri : uriList)
        {
            data.putString("uri",uri);
            data.putString("message", "Notificação Teste '" + uri + "'.");
            sendNewMessageNotification(data);
            // The same Bundle is reused across the loop, so "uri" and "message" are removed before
            // the next item sets them again.
            data.remove("uri");
            data.remove("message");
        }
    }

    /**
     * Network callback that downloads the people of one event and stores them, together with their
     * tags, in the local database. Its constructor starts the request, and the results arrive in
     * requestResults.
     */
    class LoadNetworking extends Delegate {

        private Event event;
        private Dao<Person, Integer> personDao;
        private Bundle data;
        private DatabaseHelper dh;

        public LoadNetworking(Event event, Person user, Bundle data) {
            this.event = event;
            this.data = data;

            dh = ContentHelper.getDbHelper(getApplicationContext());

            try {
                personDao = dh.getPersonDao();

                if (event != null && user != null) {
                    // The request is made only when both the event and the user are present;
                    // otherwise this object does nothing and requestResults is never called.
                    event.getPeople(user.getTokenID(), new DefAPI(this));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only successful responses with status 200 are handled. Every person in the "data" array
         * is saved with its tags bound, and finally the event itself is saved. A JSONException
         * stops the loop and skips saving the event, while an SQLException for one person is
         * logged and the loop goes on. The event is non-null here, because a request is sent only
         * when it exists.
         */
        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject data, String requestID) {

            if(hasInternet){
                switch (response.code()){

                    case 200:
                        try {
                            JSONArray array = data.getJSONArray("data");

                            for (int i = 0; i < array.length(); i++){
                                Person person = new Person(array.getJSONObject(i));

                                //Tags tratment
                                JSONArray arrayTag = array.getJSONObject(i).getJSONArray("tags");

                                for (int j = 0; j < arrayTag.length(); j++) {

                                    JSONObject obj = arrayTag.getJSONObject(j);
                                    Tag tag = new Tag(obj);

                                    // Each tag is saved before it is bound, so the person refers
                                    // to a stored tag.
                                    tag.saveToBD(getApplicationContext());
                                    person.bindTag(tag, getApplicationContext());
                                }

                                try {
                                    personDao.createOrUpdate(person);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }

                            event.saveToBD(getApplicationContext());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }

        @Override
        public DefAPI getAPI() {
            // Returns null, and bitmapDelegate below does nothing; this delegate uses only the
            // JSON results.
            return null;
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int requestCode, int counter) {

        }

        @Override
        public Context getContext() {
            // The application context is returned because this helper lives as long as the request
            // and not as long as a screen.
            return getApplicationContext();
        }
    }

}
