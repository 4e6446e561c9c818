package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.SpeakerService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local database entity for one speaker. Identity is speakerID alone: it is the database id and
 * the only field used by equals and hashCode, so a set keeps one copy of a speaker met in several
 * lectures. The speaker's tags are kept as the JSON array text the server sent.
 */
public class Speaker extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int speakerID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String headline;
    @DatabaseField
    private String image;
    @DatabaseField
    private String category;
    @DatabaseField
    private String tags;

    public Speaker() {

    }

    /**
     * Builds a speaker from a server JSON object. speakerID must parse as an integer, or the
     * constructor throws. Missing texts become "", and a missing "tags" array becomes "[]".
     */
    public Speaker(JsonObject json) {
        speakerID = Integer.parseInt(getWithEH(json, "speakerID"));
        name = getWithEH(json, "name");
        headline = getWithEH(json, "headline");
        image = getWithEH(json, "image");
        category = getWithEH(json, "category");
        JsonElement tagArray = json.get("tags");
        tags = (tagArray != null && tagArray.isJsonArray()) ? tagArray.toString() : "[]";
    }

    /**
     * Same mapping as the JsonObject constructor.
     */
    public Speaker(JSONObject json) {
        speakerID = Integer.parseInt(getWithEH(json, "speakerID"));
        name = getWithEH(json, "name");
        headline = getWithEH(json, "headline");
        image = getWithEH(json, "image");
        category = getWithEH(json, "category");
        JSONArray tagArray = json.optJSONArray("tags");
        tags = (tagArray != null) ? tagArray.toString() : "[]";
    }

    /**
     * Asks for the speakers of an event. The answer's "data" holds speaker objects, each with the
     * "activities" it presents (objects carrying "activityID").
     */
    public static void find(String tokenID, String eventID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "speaker.find");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", eventID);
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Stores the event's speakers that the preload brought (SpeakerService registers one Speaker
     * on the bus for this): each speaker row, its link to the event and its links to the lectures
     * it presents. A lecture link is kept by id, so it holds whether or not the schedule's preload
     * has stored that lecture yet.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSpeakerListSave(SpeakerService.SpeakerListSaveEvent ev) {
        try {
            Dao<Speaker, Integer> dao = ContentHelper.getDbHelper(ev.context).getSpeakerDao();
            for (JsonResponse json : ev.response.body()) {
                Speaker speaker = new Speaker(json.self);
                dao.createOrUpdate(speaker);
                speaker.bindEvent(ev.event, ev.context);
                JsonArray activities = json.self.getAsJsonArray("activities");
                for (int i = 0; activities != null && i < activities.size(); i++) {
                    Lecture lecture = new Lecture();
                    lecture.setActivityID(activities.get(i).getAsJsonObject().get("activityID").getAsInt());
                    speaker.bindLecture(lecture, ev.context);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The lectures this speaker presents that are stored, each once, by date.
     */
    public List<Lecture> getLectures(Context context) {
        try {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
            List<Integer> ids = new ArrayList<Integer>();
            for (SpeakerLecture link : dbHelper.getSpeakerLectureDao().queryForEq("speaker_id", speakerID)) {
                ids.add(link.getLecture().getActivityID());
            }
            if (ids.isEmpty()) {
                return new ArrayList<Lecture>();
            }
            return dbHelper.getLectureDao().queryBuilder().orderBy("dateBegin", true)
                    .where().in(Lecture.ID_FIELD_NAME, ids).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<Lecture>();
        }
    }

    /**
     * Links this speaker to the lecture, once: an existing link is left as it is. The speaker row
     * itself is not written here.
     */
    public void bindLecture(Lecture lecture, Context context) {
        try {
            Dao<SpeakerLecture, Integer> dao = ContentHelper.getDbHelper(context).getSpeakerLectureDao();
            QueryBuilder<SpeakerLecture, Integer> qb = dao.queryBuilder();
            qb.where().eq("speaker_id", this.getSpeakerID()).and().eq("lecture_id", lecture.getActivityID());
            if (dao.query(qb.prepare()).isEmpty()) {
                dao.create(new SpeakerLecture(this, lecture));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Links this speaker to the event, once: an existing link is left as it is.
     */
    public void bindEvent(Event event, Context context) {
        try {
            Dao<SpeakerEvent, Integer> dao = ContentHelper.getDbHelper(context).getSpeakerEventDao();
            QueryBuilder<SpeakerEvent, Integer> qb = dao.queryBuilder();
            qb.where().eq("speaker_id", this.getSpeakerID()).and().eq("event_id", event.getEventID());
            if (dao.query(qb.prepare()).isEmpty()) {
                dao.create(new SpeakerEvent(this, event));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the list in place by name, ignoring case and accents; speakers without a name come
     * last.
     */
    public static void sortSpeakers(List<Speaker> speakers) {
        Collections.sort(speakers, new Comparator<Speaker>() {
            @Override
            public int compare(Speaker s1, Speaker s2) {
                String n1 = s1.getName() == null ? null : getAsAscii(s1.getName());
                String n2 = s2.getName() == null ? null : getAsAscii(s2.getName());
                if (n1 == null || n2 == null) {
                    return (n1 == null) ? (n2 == null ? 0 : 1) : -1;
                }
                return n1.compareTo(n2);
            }
        });
    }

    /**
     * The tags the server sent with this speaker, in its order. Unreadable tag text gives an empty
     * list, and an entry without a numeric tagID is skipped.
     */
    public List<Tag> getTags() {
        return Tag.fromJsonArray(tags);
    }

    public int getSpeakerID() { return speakerID; }
    public String getName() { return name; }
    public String getHeadline() { return headline; }
    public String getImage() { return image; }
    public String getCategory() { return category; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Speaker)) return false;

        Speaker speaker = (Speaker) o;

        return speakerID == speaker.speakerID;
    }

    @Override
    public int hashCode() {
        return speakerID;
    }
}
