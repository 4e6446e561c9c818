package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

/**
 * Rate limit for refreshes: one row per key ("events", "schedule", "ad/view", ...) holding when
 * that key last got a yes from shouldUpdate.
 */
public class UpdateManager extends AbstractModel {

    /**
     * The interval of shouldUpdate(key, context): 10 minutes.
     */
    private static final long DEFAULT_INTERVAL = 10 * 60 * 1000L;

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(unique = true)
    private String name;
    /**
     * Milliseconds since the epoch.
     */
    @DatabaseField
    private long lastUpdate;

    public UpdateManager() {

    }

    public static boolean shouldUpdate(String key, Context context) {
        return shouldUpdate(key, context, DEFAULT_INTERVAL);
    }

    /**
     * True when key never got a yes, or its last yes is at least time milliseconds old (so a time
     * of 0 always says yes); a yes is recorded as now. A database error says yes without
     * recording it.
     */
    public static synchronized boolean shouldUpdate(String key, Context context, long time) {
        long now = System.currentTimeMillis();
        try {
            Dao<UpdateManager, Integer> dao = ContentHelper.getDbHelper(context).getUpdateManagerDao();
            List<UpdateManager> rows = dao.queryForEq("name", key);
            UpdateManager row = rows.isEmpty() ? null : rows.get(0);
            if (row != null && now - row.lastUpdate < time) {
                return false;
            }
            if (row == null) {
                row = new UpdateManager();
                row.name = key;
            }
            row.lastUpdate = now;
            dao.createOrUpdate(row);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Forgets every key, so the next shouldUpdate of each says yes.
     */
    public static void reset(Context context) {
        try {
            Dao<UpdateManager, Integer> dao = ContentHelper.getDbHelper(context).getUpdateManagerDao();
            dao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
