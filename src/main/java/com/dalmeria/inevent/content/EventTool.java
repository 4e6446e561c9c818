package com.dalmeria.inevent.content;

import android.util.Log;

import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Tool settings of one event, kept per event: one row per eventID, holding the raw JSON that
 * event.tool.get answered.
 */
public class EventTool extends AbstractModel {

    public static final String TAG = "EventTool";

    /**
     * How far the schedule reaches: the event's own week of days, or a fixed year-long view.
     */
    public enum Duration { week, year }

    @DatabaseField(id = true, generatedId = false)
    private int eventID;
    @DatabaseField
    private String tools;

    /**
     * Used by the database and by EventService, which registers one instance on the bus so that
     * onEventToolSave stores the tool it loads.
     */
    public EventTool() {

    }

    /**
     * Builds the row from the server's object; a missing or non-numeric eventID becomes 0.
     */
    public EventTool(JsonObject json) {
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        tools = json.toString();
    }

    /**
     * Stores the loaded tool of an event, off the main thread. Only a successful answer with a
     * body is stored; it replaces the event's earlier row.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventToolSave(EventService.EventToolSaveEvent ev) {
        Log.d(TAG, "onEventToolSave triggered");
        if (ev.context != null && ev.response != null && ev.response.isSuccessful() && ev.response.body() != null) {
            try {
                Dao<EventTool, Integer> dao = ContentHelper.getDbHelper(ev.context).getEventToolDao();
                dao.createOrUpdate(ev.response.body());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
