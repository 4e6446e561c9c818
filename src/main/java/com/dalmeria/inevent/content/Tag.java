package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Local database entity for one tag of an event: an interest people pick for themselves (type
 * person) or a track that marks lectures (type activity). Identity is the id alone, so a tag read
 * twice from the database is equal to itself in lists.
 */
public class Tag extends AbstractModel {

    private static final String TAG = "Tag";

    /**
     * What a tag marks. The server's "type" text is kept only when it names one of these; the
     * column stores the constant's name.
     */
    public enum TYPE { person, activity }

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String color;
    @DatabaseField
    private TYPE type;

    /**
     * Used by the database and by EventService, which registers one instance on the bus so that
     * onTagListSave stores the tags it loads.
     */
    public Tag() {

    }

    /**
     * Builds a tag from a server JSON object. tagID must parse as an integer, or the constructor
     * throws. A missing eventID becomes 0, and a type that names no TYPE constant becomes null.
     */
    public Tag(JsonObject json) {
        id = Integer.parseInt(getWithEH(json, "tagID"));
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        name = getWithEH(json, "name");
        color = getWithEH(json, "color");
        type = parseType(getWithEH(json, "type"));
    }

    /**
     * Same mapping as the JsonObject constructor.
     */
    public Tag(JSONObject json) {
        id = Integer.parseInt(getWithEH(json, "tagID"));
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        name = getWithEH(json, "name");
        color = getWithEH(json, "color");
        type = parseType(getWithEH(json, "type"));
    }

    /**
     * The tags in the JSON array text that a speaker or sponsor keeps, in its order. Unreadable text
     * gives an empty list, and an entry without a numeric tagID is skipped.
     */
    static List<Tag> fromJsonArray(String tags) {
        List<Tag> list = new ArrayList<Tag>();
        try {
            JsonArray array = new JsonParser().parse(tags).getAsJsonArray();
            for (JsonElement element : array) {
                try {
                    list.add(new Tag(element.getAsJsonObject()));
                } catch (RuntimeException ignored) {}
            }
        } catch (RuntimeException ignored) {}
        return list;
    }

    private static TYPE parseType(String type) {
        try {
            return TYPE.valueOf(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Stores the tags of an event's tag list, off the main thread. Only a list loaded with a
     * context is stored here (EventService.LoadTagsEvent with a context); screens that ask without
     * one store the tags themselves.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onTagListSave(EventService.TagListEvent ev) {
        Log.d(TAG, "onTagListSave triggered");
        if (ev.context != null && ev.response != null) {
            List<Tag> tags = ev.response.body();
            if (tags != null) {
                try {
                    Dao<Tag, Integer> dao = ContentHelper.getDbHelper(ev.context).getTagDao();
                    for (Tag tag : tags) {
                        dao.createOrUpdate(tag);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void saveToBD(Context context) {
        try {
            Dao<Tag, Integer> dao = ContentHelper.getDbHelper(context).getTagDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public TYPE getType() { return type; }

    /**
     * The colour as "#RRGGBB" (or "#AARRGGBB"), ready for Color.parseColor. The server may send it
     * with or without the leading "#"; a missing or malformed colour gives black, "#000000".
     */
    public String getColor() {
        String c = (color == null) ? "" : color.trim();
        if (!c.startsWith("#")) {
            c = "#" + c;
        }
        if (!c.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
            c = "#000000";
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tag)) return false;

        Tag tag = (Tag) o;

        return id == tag.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
