package com.dalmeria.inevent.content;

import android.util.Log;

import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Local database entity for one count of news the user has not seen yet, shown on a tab of the
 * event. target names the tab ("event", "flow", "schedule" or "networking") and count the number.
 */
public class Badge extends AbstractModel {

    private static final String TAG = "Badge";

    @DatabaseField(id = true, generatedId = false)
    private int badgeID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private String target = "";
    @DatabaseField
    private int count;

    /**
     * Used by the database and by EventService, which registers one instance on the bus so that
     * onBadgeListSave stores the badges it loads.
     */
    public Badge() {

    }

    public Badge(int badgeID, int eventID, int personID, String target, int count) {
        this.badgeID = badgeID;
        this.eventID = eventID;
        this.personID = personID;
        this.target = target;
        this.count = count;
    }

    /**
     * Builds a badge from a server JSON object. badgeID must parse as an integer, or the
     * constructor throws; other missing numbers become 0.
     */
    public Badge(JsonObject json) {
        badgeID = Integer.parseInt(getWithEH(json, "badgeID"));
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        personID = parseInt(getWithEH(json, "personID"), 0);
        target = getWithEH(json, "target");
        count = parseInt(getWithEH(json, "count"), 0);
    }

    /**
     * Replaces the stored badges with the list just loaded, off the main thread. Nothing is
     * touched when the list is missing, so a failed load keeps the last counts.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBadgeListSave(EventService.BadgeListSaveEvent ev) {
        Log.d(TAG, "onBadgeListSave triggered");
        if (ev.context == null || ev.response == null) {
            return;
        }
        List<Badge> badges = ev.response.body();
        if (badges == null) {
            return;
        }
        try {
            Dao<Badge, Integer> dao = ContentHelper.getDbHelper(ev.context).getBadgeDao();
            dao.deleteBuilder().delete();
            for (Badge badge : badges) {
                dao.createOrUpdate(badge);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getTarget() {
        return target != null ? target : "";
    }
}
