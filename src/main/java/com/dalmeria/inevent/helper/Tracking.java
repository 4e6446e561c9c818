/*
 * Buffers analytics records in memory and hands them off in batches. track appends Data to a
 * synchronized list; dispatch drains that list on an AsyncTask, serializes each record to JSON and
 * posts one DispatchTrackingEvent with the user's token on the default EventBus. One lazily
 * created instance is shared. Its token is taken from the authenticated user at creation, or on a
 * later getInstance call while it is still empty.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.TrackingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Tracking {

    public static final Object syncObj = new Object();
    private static Tracking tracking = null;
    private List<Data> dataList = null;
    /**
     * An empty string means no signed-in user was found yet; getInstance retries the lookup for as
     * long as it stays empty.
     */
    private String tokenID = "";

    private Tracking(Context context) {

        dataList = Collections.synchronizedList(new ArrayList<Data>());

        Person person = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
        if (person != null) {
            this.tokenID = person.getTokenID();
        }
    }

    public static Tracking getInstance(Context context) {

        if (tracking == null) {
            tracking = new Tracking(context);
        }

        // Update token ID if empty
        if (tracking.tokenID.equals("")) {

            Person person = GlobalContents.getGlobalContents(context).getAuthenticatedUser();

            if (person != null) {
                tracking.tokenID = person.getTokenID();
            }
        }

        return tracking;
    }

    public void dispatch() {

        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {

                synchronized (dataList) {
                Iterator<Data> iterator = dataList.iterator();
                try {
                    JSONArray jsonDataList = new JSONArray();

                    while (iterator.hasNext()) {
                        JSONObject jsonData = new JSONObject();
                        Data data = iterator.next();

                        // Every numeric field is sent as a string, and date is divided by 1000, so
                        // a value of 90500 is sent as "90".
                        jsonData.put("eventID", String.valueOf(data.eventID));
                        jsonData.put("target", data.target);
                        jsonData.put("targetID", String.valueOf(data.targetID));
                        jsonData.put("date", String.valueOf(data.date / 1000));

                        jsonDataList.put(jsonData);

                        synchronized (syncObj) {
                            // Each record is removed from the buffer right after it is serialized,
                            // so a later dispatch does not send it again.
                            iterator.remove();
                        }
                    }

                    // When the buffer is empty, nothing is posted.
                    if (jsonDataList.length() != 0) {
                        EventBus.getDefault().post(new TrackingService.DispatchTrackingEvent(tokenID, jsonDataList.toString()));
                    }

                } catch (Exception e) {
                    // If serialization fails, the remaining records stay in the buffer and
                    // nothing is posted for this batch.
                    e.printStackTrace();
                }
                }

                return null;
            }
        }.execute();
    }

    public void track(Data data) {

        dataList.add(data);
    }

    public static class Data {

        public int eventID;
        public String target;
        public int targetID;
        /**
         * Expected in milliseconds, since dispatch divides it by 1000 before sending.
         */
        public long date;

        public Data(int eventID, String target, int targetID, long date) {

            this.eventID = eventID;
            this.target = target;
            this.targetID = targetID;
            this.date = date;
        }
    }
}
