/*
 * Lecture is an ORMLite-persisted activity record keyed by the server's activityID. It is built
 * from either a Gson or an org.json object, and it reconciles and queries the local database. Its
 * central path is onLectureMeetingListSave, an async EventBus handler. The handler prunes local
 * lectures and meetings missing from a server list and parses the list into lectures with tags and
 * speakers and meetings with guests. It then clears and rebuilds tag and speaker links in a fixed
 * sequence of batches and finally posts a saved event. The remaining instance methods either build
 * HttpClientHelper requests handed to DefAPI, or load related speakers, sponsors and tags through
 * join tables filtered on lecture_id.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.dalmeria.inevent.helper.NotificationHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Lecture extends SortableModel {

    public static final String ID_FIELD_NAME = "activityID";

    public static final String TAG = "Lecture";
    /**
     * Shared across all instances and reassigned from the database helper at the start of
     * saveToBD, deleteFromBD and deleteAllFromBD. The list-save handler declares a local of the
     * same name, which shadows this field there.
     */
    private static Dao<Lecture, Integer> lectureDao = null;
    private Event holder = null;

    private List<Question> questions = null;
    private List<Speaker> speakers = null;
    private List<Sponsor> sponsors = null;

    /**
     * The id comes from the server rather than being generated, so createOrUpdate matches existing
     * rows by it. equals and hashCode also rely on it alone.
     */
    @DatabaseField(id = true, generatedId = false)
    private int activityID;
    @DatabaseField
    private String eventID;
    @DatabaseField
    private String groupID;
    @DatabaseField
    private int placeID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String latitude;
    @DatabaseField
    private String longitude;
    @DatabaseField
    private String location;
    @DatabaseField
    private String placeName;
    /**
     * dateBegin and dateEnd hold epoch seconds as text. The calendar and timestamp accessors below
     * multiply by 1000, while getDate returns the raw seconds.
     */
    @DatabaseField
    private String dateBegin;
    @DatabaseField
    private String dateEnd;
    @DatabaseField
    private int capacity;
    @DatabaseField
    private int entries;
    @DatabaseField
    private int oversize;
    @DatabaseField
    private String general;
    @DatabaseField
    private String highlight;
    @DatabaseField
    private String personID;
    /**
     * The value "1" is what isApproved and persistLecture treat as approved; any other value
     * counts as not approved.
     */
    @DatabaseField
    private String approved;
    @DatabaseField
    private String priori;
    @DatabaseField
    private String stream;
    @DatabaseField
    private boolean hasFeedback;
    @DatabaseField
    private boolean hasMaterial;
    @DatabaseField
    private boolean hasQuiz;
    @DatabaseField
    private boolean mayEnroll;
    @DatabaseField
    private boolean lockOperations;

    /**
     * Left empty for ORMLite, which builds rows read from the lecture table through a no-argument
     * constructor and then fills the annotated fields.
     */
    public Lecture(){

    }


    /**
     * The five boolean flags are true only when the field text is exactly "1", so "true" or "0"
     * both give false. activityID goes through Integer.parseInt with no fallback, so a non-numeric
     * id throws here. placeID, capacity, entries and oversize go through the inherited parseInt,
     * with 0, 1000, 0 and 1000 passed as its second argument.
     */
    public Lecture(JsonObject json){
        activityID = Integer.parseInt(getWithEH(json, "activityID"));
        eventID = getWithEH(json, "eventID");
        groupID = getWithEH(json, "groupID");
        placeID = parseInt(getWithEH(json, "placeID"), 0);
        name = getWithEH(json, "name");
        description = getWithEH(json, "description");
        latitude = getWithEH(json, "latitude");
        longitude = getWithEH(json, "longitude");
        location = getWithEH(json, "location");
        placeName = getWithEH(json, "placeName");
        dateBegin = getWithEH(json, "dateBegin");
        dateEnd = getWithEH(json, "dateEnd");
        capacity = parseInt(getWithEH(json, "capacity"), 1000);
        entries = parseInt(getWithEH(json, "entries"), 0);
        oversize = parseInt(getWithEH(json, "oversize"), 1000);
        general = getWithEH(json, "general");
        highlight = getWithEH(json, "highlight");
        personID = getWithEH(json, "personID");
        approved = getWithEH(json, "approved");
        priori = getWithEH(json, "priori");
        stream = getWithEH(json, "stream");
        hasFeedback = getWithEH(json, "hasFeedback").equals("1");
        hasMaterial = getWithEH(json, "hasMaterial").equals("1");
        hasQuiz = getWithEH(json, "hasQuiz").equals("1");
        mayEnroll = getWithEH(json, "mayEnroll").equals("1");
        lockOperations = getWithEH(json, "lockOperations").equals("1");
    }

    /**
     * Same mapping as the Gson constructor with one difference. placeID uses Integer.parseInt
     * directly instead of the fallback helper, so a non-numeric placeID throws
     * NumberFormatException here, where the Gson path passes 0 as its fallback.
     */
    public Lecture(JSONObject json){
        activityID = Integer.parseInt(getWithEH(json, "activityID"));
        eventID = getWithEH(json, "eventID");
        groupID = getWithEH(json, "groupID");
        placeID = Integer.parseInt(getWithEH(json, "placeID"));
        name = getWithEH(json, "name");
        description = getWithEH(json, "description");
        latitude = getWithEH(json, "latitude");
        longitude = getWithEH(json, "longitude");
        location = getWithEH(json, "location");
        placeName = getWithEH(json, "placeName");
        dateBegin = getWithEH(json, "dateBegin");
        dateEnd = getWithEH(json, "dateEnd");
        capacity = parseInt(getWithEH(json, "capacity"), 1000);
        entries = parseInt(getWithEH(json, "entries"), 0);
        oversize = parseInt(getWithEH(json, "oversize"), 1000);
        general = getWithEH(json, "general");
        highlight = getWithEH(json, "highlight");
        personID = getWithEH(json, "personID");
        approved = getWithEH(json, "approved");
        priori = getWithEH(json, "priori");
        stream = getWithEH(json, "stream");
        hasFeedback = getWithEH(json, "hasFeedback").equals("1");
        hasMaterial = getWithEH(json, "hasMaterial").equals("1");
        hasQuiz = getWithEH(json, "hasQuiz").equals("1");
        mayEnroll = getWithEH(json, "mayEnroll").equals("1");
        lockOperations = getWithEH(json, "lockOperations").equals("1");
    }

    /**
     * Runs on an EventBus background thread, and only when this instance has been registered with
     * EventBus. The order of work is: prune stale lectures, prune stale meetings, parse the
     * response, clear old links, upsert lectures and meetings, upsert tags and speakers, and
     * finally rebind speakers and tags. LectureMeetingListSavedEvent is posted at the end.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLectureMeetingListSave(LectureService.LectureMeetingListSaveEvent ev){
        Log.d(TAG, "onLectureMeetingListSave triggered");
        // With a null context the handler does nothing at all, not even posting the saved event.
        if(ev.context != null){
            Dao<Lecture, Integer> lectureDao;
            Dao<Meeting, Integer> meetingDao;
            try {
                lectureDao = ContentHelper.getDbHelper(ev.context).getLectureDao();
                meetingDao = ContentHelper.getDbHelper(ev.context).getMeetingDao();
                // Returning here, or in the catch below, skips the LectureMeetingListSavedEvent
                // post, so any listener waiting for it is not notified.
                if(lectureDao == null || meetingDao == null){
                    return;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return;
            }

            List<JsonResponse> jsonList = ev.response.body();
            SystemClock.elapsedRealtime();
            if(jsonList != null) {
                final Tool tool = GlobalContents.getTool(ev.context);
                // check if there are lectures that may be deleted
                long count = 0;
                // If countOf throws, count stays 0 and pruning is skipped for this round. The
                // stale rows then survive until a later list arrives.
                try {
                    count = lectureDao.countOf();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Pruning covers every stored lecture, with no filter by event. Example: local ids
                // 5, 7 and 9 and response ids 5 and 9 lead to lecture 7 being deleted. An empty
                // response list deletes every local lecture.
                if (count > 0) {
                    List<Lecture> lectures = null;
                    try {
                        lectures = lectureDao.queryBuilder().query();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Only entries carrying activityID contribute ids, so meeting entries never
                    // protect a lecture from deletion. The later contains check is a linear scan
                    // per stored lecture.
                    List<Integer> ids = new ArrayList<Integer>();
                    for(JsonResponse json : jsonList){
                        if(json.self.has("activityID")){
                            ids.add(json.self.get("activityID").getAsInt());
                        }
                    }
                    if (lectures != null) {
                        for (Lecture lect : lectures) {
                            if (!ids.contains(lect.getActivityID())) {
                                try {
                                    lectureDao.delete(lect);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // check if there are meetings that may be deleted
                count = 0;
                // Repeats the pruning for meetings, keyed by meetingID. Count is reset first so a
                // failed countOf here cannot reuse the lecture count.
                try {
                    count = meetingDao.countOf();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (count > 0) {
                    List<Meeting> meetings = null;
                    try {
                        meetings = meetingDao.queryBuilder().query();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    List<Integer> ids = new ArrayList<Integer>();
                    for(JsonResponse json : jsonList){
                        if(json.self.has("meetingID")){
                            ids.add(json.self.get("meetingID").getAsInt());
                        }
                    }
                    if (meetings != null) {
                        for (Meeting meet : meetings) {
                            if (!ids.contains(meet.getMeetingID())) {
                                try {
                                    meetingDao.delete(meet);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // The lists collect the parsed objects for the batch passes below. The sparse
                // arrays remember each lecture's tags and speakers, and each meeting's guests,
                // keyed by activityID or meetingID, so later per-object passes can find them.
                root:{
                    List<Lecture> lectures = new ArrayList<Lecture>();
                    List<Integer> lectureIds = new ArrayList<Integer>();
                    List<Meeting> meets = new ArrayList<Meeting>();
                    final SparseArray<List<Tag>> lectureTagsMap = new SparseArray<List<Tag>>();
                    final SparseArray<List<Speaker>> lectureSpeakersMap = new SparseArray<List<Speaker>>();
                    final SparseArray<List<JsonObject>> meetingGuestMap = new SparseArray<List<JsonObject>>();
                    // These flat lists feed the single tag and speaker upsert batches. A tag or
                    // speaker shared by two lectures appears twice, which createOrUpdate absorbs.
                    final List<Tag> lectureTagsList = new ArrayList<Tag>();
                    final List<Speaker> lectureSpeakersList = new ArrayList<Speaker>();
                    for(JsonResponse json : jsonList){
                        // Because of the else-if, an entry carrying both activityID and meetingID
                        // is treated only as a lecture. An entry with neither key is ignored.
                        if(json.self.has("activityID")) {
                            Lecture lecture = new Lecture(json.self);
                            lectures.add(lecture);
                            lectureIds.add(lecture.getActivityID());
                            JsonArray tags = json.self.getAsJsonArray("tags");
                            List<Tag> tagList = new ArrayList<Tag>();
                            for(int i = 0; i < tags.size();i++){
                                JsonObject obj = tags.get(i).getAsJsonObject();
                                Tag tag = new Tag(obj);
                                tagList.add(tag);
                            }
                            lectureTagsMap.append(lecture.getActivityID(), tagList);
                            lectureTagsList.addAll(tagList);
                            JsonArray speakers = json.self.getAsJsonArray("speakers");
                            List<Speaker> speakerList = new ArrayList<Speaker>();
                            for(int i = 0; i < speakers.size();i++){
                                JsonObject obj = speakers.get(i).getAsJsonObject();
                                Speaker speaker = new Speaker(obj);
                                speakerList.add(speaker);
                            }
                            lectureSpeakersMap.append(lecture.getActivityID(), speakerList);
                            lectureSpeakersList.addAll(speakerList);
                        } else if(json.self.has("meetingID")) {
                            // Guests stay as raw JsonObjects until persistMeeting saves each one
                            // through Person.saveFromMeeting.
                            Meeting meet = new Meeting(json.self, ev.context);
                            JsonArray guests = json.self.get("guests").getAsJsonArray();
                            List<JsonObject> guestList = new ArrayList<JsonObject>();
                            for(int i = 0; i < guests.size();i++) {
                                JsonObject guest = guests.get(i).getAsJsonObject();
                                guestList.add(guest);
                            }
                            meetingGuestMap.append(meet.getMeetingID(), guestList);
                            meets.add(meet);
                        }
                    }
                    // Clears LectureTag and SpeakerLecture rows only for lectures present in this
                    // response. This happens before the rebind passes, so a tag or speaker dropped
                    // on the server stops being linked. Links of pruned lectures are not touched
                    // here.
                    dismissTags(lectureIds, ev.context);
                    dismissSpeakers(lectureIds, ev.context);
                    try {
                        // The first lecture pass upserts each lecture and may schedule its
                        // notification through persistLecture. The null returned from the callback
                        // is not used in the shown code.
                        ContentHelper.BatchOps<Lecture> batchOp = new ContentHelper.BatchOps<Lecture>() {
                            @Override
                            public Lecture operations(Lecture object, Dao<Lecture, Integer> dao) throws SQLException {
                                persistLecture(ev, dao, tool, object);
                                return null;
                            }
                        };
                        // Each batch sits in its own try block. A SQLException in one pass is
                        // printed and the following passes still run.
                        ContentHelper.batch(ev.context, lectures, Lecture.class, batchOp);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    try {
                        ContentHelper.BatchOps<Meeting> batchOp = new ContentHelper.BatchOps<Meeting>() {
                            @Override
                            public Meeting operations(Meeting object, Dao<Meeting, Integer> dao) throws SQLException {
                                // The lookup yields null for a meeting whose id was never
                                // appended. persistMeeting skips guest saving in that case.
                                List<JsonObject> json = meetingGuestMap.get(object.getMeetingID());
                                persistMeeting(ev, dao, tool, json, object);
                                return null;
                            }
                        };
                        ContentHelper.batch(ev.context, meets, Meeting.class, batchOp);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }


                    // Tags and speakers are upserted before the bind passes below, so the link
                    // rows written there refer to rows already stored.
                    try {
                        ContentHelper.batch(ev.context, lectureTagsList, Tag.class, new ContentHelper.BatchOps<Tag>() {
                            @Override
                            public Tag operations(Tag object, Dao<Tag, Integer> dao) throws SQLException {
                                dao.createOrUpdate(object);
                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    try {
                        ContentHelper.batch(ev.context, lectureSpeakersList, Speaker.class, new ContentHelper.BatchOps<Speaker>() {
                            @Override
                            public Speaker operations(Speaker object, Dao<Speaker, Integer> dao) throws SQLException {
                                dao.createOrUpdate(object);
                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // This pass walks the in-memory lectures list rather than database rows. It
                    // binds each parsed speaker to its lecture and to ev.event.
                    try {
                        ContentHelper.BatchOps<Lecture> batchOp = new ContentHelper.BatchOps<Lecture>() {
                            @Override
                            public Lecture operations(Lecture object, Dao<Lecture, Integer> dao) throws SQLException {
                                List<Speaker> speakerList = lectureSpeakersMap.get(object.getActivityID());
                                if(speakerList != null) {
                                    for (Speaker speaker : speakerList) {
                                        speaker.bindLecture(object, ev.context);
                                        speaker.bindEvent(ev.event, ev.context);
                                    }
                                }
                                return null;
                            }
                        };
                        ContentHelper.batch(ev.context, lectures, Lecture.class, batchOp);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // Links each lecture to its parsed tags through bindTag. That method reuses an
                    // existing LectureTag row for the same pair when one exists.
                    try {
                        ContentHelper.BatchOps<Lecture> batchOp = new ContentHelper.BatchOps<Lecture>() {
                            @Override
                            public Lecture operations(Lecture object, Dao<Lecture, Integer> dao) throws SQLException {
                                List<Tag> tagList = lectureTagsMap.get(object.getActivityID());
                                if(tagList != null) {
                                    for (Tag tag : tagList) {
                                        object.bindTag(tag, ev.context);
                                    }
                                }
                                return null;
                            }
                        };
                        ContentHelper.batch(ev.context, lectures, Lecture.class, batchOp);
                        ContentHelper.getDbHelper(ev.context).getTagDao();
                        ContentHelper.getDbHelper(ev.context).getLectureTagDao();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

            }
            // Posted whenever the context was non-null and both DAOs were obtained, even if
            // individual batches failed along the way.
            EventBus.getDefault().post(new LectureService.LectureMeetingListSavedEvent());
        }

    }

    /**
     * Guest saving and the offline-push notification still run when the upsert throws, because
     * that exception is only printed. The notification depends on tool.isOfflinePush only, not on
     * ev.setupPushNotifications.
     */
    private void persistMeeting(LectureService.LectureMeetingListSaveEvent ev, Dao<Meeting, Integer> meetingDao, Tool tool, List<JsonObject> json, Meeting object) {
        try {
            meetingDao.createOrUpdate(object);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if(json != null){
            for(JsonObject guest : json) {
                Person.saveFromMeeting(guest, ev.context);
            }
        }

        if(tool.isOfflinePush()) {
            NotificationHelper.setupForMeeting(object, ev.context);
        }
    }

    /**
     * A notification is scheduled only when all three hold: approved is "1", the event requests
     * push setup, and offline push is on. It is attempted even if the upsert failed.
     */
    private void persistLecture(LectureService.LectureMeetingListSaveEvent ev, Dao<Lecture, Integer> lectureDao, Tool tool, Lecture object) {
        try {
            lectureDao.createOrUpdate(object);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (object.getApproved().equals("1") && ev.setupPushNotifications && tool.isOfflinePush()) {
            NotificationHelper.setupForLecture(object, ev.context);
        }
    }

    /**
     * Joins Speaker with the SpeakerLecture rows whose lecture_id is this activityID, and replaces
     * the speakers field with the result. SQLException propagates to the caller here, unlike the
     * dismiss methods.
     */
    public void populateSpeakers(DatabaseHelper dbHelper) throws SQLException {
        QueryBuilder<SpeakerLecture, Integer> speakerLectureQb = dbHelper.getSpeakerLectureDao().queryBuilder();
        Where<SpeakerLecture, Integer> where = speakerLectureQb.where();
        where.eq("lecture_id", this.getActivityID());
        QueryBuilder<Speaker, Integer> queryBuilder = dbHelper.getSpeakerDao().queryBuilder();
        queryBuilder.join(speakerLectureQb);
        PreparedQuery<Speaker> speakerQuery = queryBuilder.prepare();
        this.speakers = dbHelper.getSpeakerDao().query(speakerQuery);
    }

    /**
     * Deletes only the SpeakerLecture link rows for this lecture; the Speaker rows themselves
     * remain. Failures are printed, not thrown.
     */
    public void dismissSpeakers(Context context){
        try {
            Dao<SpeakerLecture, Integer> dao = ContentHelper.getDbHelper(context).getSpeakerLectureDao();
            DeleteBuilder<SpeakerLecture, Integer> deleteBuilder = dao.deleteBuilder();
            Where<SpeakerLecture, Integer> where = deleteBuilder.where();
            where.eq("lecture_id", this.getActivityID());
            deleteBuilder.setWhere(where);
            PreparedDelete<SpeakerLecture> prepare = deleteBuilder.prepare();
            dao.delete(prepare);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bulk form used by the list-save handler. A single delete with an IN clause over lecture_id
     * removes links for every listed lecture.
     */
    private void dismissSpeakers(List<Integer> lectureIds, Context context) {
        try {
            Dao<SpeakerLecture, Integer> dao = ContentHelper.getDbHelper(context).getSpeakerLectureDao();
            DeleteBuilder<SpeakerLecture, Integer> deleteBuilder = dao.deleteBuilder();
            Where<SpeakerLecture, Integer> where = deleteBuilder.where().in("lecture_id", lectureIds);
            deleteBuilder.setWhere(where);
            PreparedDelete<SpeakerLecture> prepare = deleteBuilder.prepare();
            dao.delete(prepare);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * After the join, each sponsor's category is replaced by the full Category row fetched by id,
     * which costs one query per sponsor. queryForId yields null when no row has that id.
     */
    public void populateSponsors(DatabaseHelper dbHelper) throws SQLException {
        QueryBuilder<SponsorLecture, Integer> sponsorLectureQb = dbHelper.getSponsorLectureDao().queryBuilder();
        Where<SponsorLecture, Integer> where = sponsorLectureQb.where();
        where.eq("lecture_id", this.getActivityID());
        QueryBuilder<Sponsor, Integer> queryBuilder = dbHelper.getSponsorDao().queryBuilder();
        queryBuilder.join(sponsorLectureQb);
        PreparedQuery<Sponsor> sponsorQuery = queryBuilder.prepare();
        this.sponsors = dbHelper.getSponsorDao().query(sponsorQuery);
        for(Sponsor s : sponsors){
            Category category = dbHelper.getCategoryDao().queryForId(s.getCategory().getId());
            s.setCategory(category);
        }
    }

    /**
     * Removes only SponsorLecture link rows for this lecture, leaving Sponsor rows intact; errors
     * are printed.
     */
    public void dismissSponsors(Context context) {
        try {
            Dao<SponsorLecture, Integer> dao = ContentHelper.getDbHelper(context).getSponsorLectureDao();
            DeleteBuilder<SponsorLecture, Integer> deleteBuilder = dao.deleteBuilder();
            Where<SponsorLecture, Integer> where = deleteBuilder.where();
            where.eq("lecture_id", this.getActivityID());
            deleteBuilder.setWhere(where);
            PreparedDelete<SponsorLecture> prepare = deleteBuilder.prepare();
            dao.delete(prepare);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks for an existing LectureTag row matching both tag_id and lecture_id. It reuses the
     * first match, or builds a new link when the result is empty or null, and then saves whichever
     * it holds.
     */
    private void bindTag(Tag tag, Context context) {
        try {
            Dao<LectureTag, Integer> dao = ContentHelper.getDbHelper(context).getLectureTagDao();
            QueryBuilder<LectureTag, Integer> qb = dao.queryBuilder();
            Where<LectureTag, Integer> where = qb.where();
            where = where.eq("tag_id", tag.getId()).and().eq("lecture_id", this.getActivityID());
            qb.setWhere(where);
            List<LectureTag> result = dao.query(qb.prepare());
            LectureTag lt = null;
            if(result != null){
                if(result.size() > 0){
                    lt = result.get(0);
                } else {
                    lt = new LectureTag(this, tag);
                }
            } else {
                lt = new LectureTag(this, tag);
            }
            lt.saveToBD(context);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of the bulk speaker dismissal, using an IN clause over lecture_id to delete
     * LectureTag rows.
     */
    private void dismissTags(List<Integer> lectureIds, Context context) {
        try {
            Dao<LectureTag, Integer> dao = ContentHelper.getDbHelper(context).getLectureTagDao();
            DeleteBuilder<LectureTag, Integer> deleteBuilder = dao.deleteBuilder();
            Where<LectureTag, Integer> where = deleteBuilder.where().in("lecture_id", lectureIds);
            deleteBuilder.setWhere(where);
            PreparedDelete<LectureTag> prepare = deleteBuilder.prepare();
            dao.delete(prepare);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static because no lecture id exists yet. tokenID and eventID go in the query string and the
     * name in the POST body. The requests carrying POST parameters here, in feedback and in edit,
     * pass 1 to newRequest, while query-only ones pass 0.
     */
    public static void create(String tokenID, String eventID, String name, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.create");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID" , eventID);
        helper.addParamForPost("name", name);
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    /**
     * All of these request builders send their result to DefAPI's delegate receiver. This variant
     * includes the token, while the next one sends only the action and activityID.
     */
    public void get(String tokenID, DefAPI defAPI){
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.get");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", String.valueOf(getActivityID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    public void get(DefAPI defAPI){
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.get");
        helper.addParamForGet("activityID", String.valueOf(getActivityID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Same action as the following overload, but it sends no personID.
     */
    public void bind(String tokenID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.person.bind");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", String.valueOf(getActivityID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }
    /**
     * Adds the given person's personID to the bind request for this activity.
     */
    public void bind(String tokenID, Person person, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.person.bind");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", String.valueOf(getActivityID()));
        helper.addParamForGet("personID", String.valueOf(person.getPersonID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Same action as the following overload, but it sends no personID.
     */
    public void dismiss(String tokenID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.person.dismiss");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", String.valueOf(getActivityID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }
    public void dismiss(String tokenID, Person person, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.person.dismiss");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", String.valueOf(getActivityID()));
        helper.addParamForGet("personID", String.valueOf(person.getPersonID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Asks the server to find people for this activity with selection set to all.
     */
    public void presence(String tokenID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.person.find");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", String.valueOf(getActivityID()));
        helper.addParamForGet("selection", "all");
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    public void remove(String tokenID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.remove");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", String.valueOf(getActivityID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * time is sent as minutes, and next becomes subsequent=1 when true, 0 otherwise. Example: time
     * 15 with next true sends minutes=15 and subsequent=1.
     */
    public void delay(String tokenID,int time,boolean next, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.delay");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", String.valueOf(getActivityID()));
        helper.addParamForGet("minutes", String.valueOf(time));
        helper.addParamForGet("subsequent", String.valueOf(next?1:0));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Sends the rating through the operate action with key=rating, placing the rate string in the
     * POST body.
     */
    public void feedback(String tokenID,String rate, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.person.operate");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", String.valueOf(getActivityID()));
        helper.addParamForGet("key", "rating");
        helper.addParamForPost("value", rate);
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    /**
     * Issues one request per id, passing each id through unchanged. An empty array sends nothing.
     */
    public static void remove(String tokenID, String[] lecturesIDs, DefAPI defAPI) {
        for(String lect : lecturesIDs){
            HttpClientHelper helper = new HttpClientHelper("api.service.example");
            helper.addParamForGet("action", "activity.remove");
            helper.addParamForGet("tokenID", tokenID);
            helper.addParamForGet("activityID", lect);
            defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
        }
    }

    /**
     * Issues one request per field name, and each value is cast to String, so every named field
     * must hold a String or null. If reading or casting a later field throws, the requests for
     * earlier fields have already been issued.
     */
    public void edit(String tokenID, String[] fields, DefAPI defAPI) throws NoSuchFieldException, IllegalAccessException,IllegalArgumentException{
        for(String field : fields){
            HttpClientHelper helper = new HttpClientHelper("api.service.example");
            helper.addParamForGet("action", "activity.edit");
            helper.addParamForGet("tokenID", tokenID);
            helper.addParamForGet("activityID", String.valueOf(getActivityID()));
            helper.addParamForGet("key", field);
            helper.addParamForPost("value", (String) getValueOfField(field));
            defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
        }
    }

    /**
     * Requests the stream for this activity, sending token and activityID.
     */
    public void stream(String tokenID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "activity.stream.get");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", String.valueOf(getActivityID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Upserts this lecture by activityID and also overwrites the shared static lectureDao.
     */
    public void saveToBD(Activity activity){
        final DatabaseHelper dh = ContentHelper.getDbHelper(activity);
        try {
            lectureDao = dh.getLectureDao();
            lectureDao.createOrUpdate(this);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Looks the row up first, so an id with no stored lecture causes no delete.
     */
    public static void deleteFromBD(Activity activity, int id){
        final DatabaseHelper dh = ContentHelper.getDbHelper(activity);
        try {
            lectureDao = dh.getLectureDao();
            Lecture lect = lectureDao.queryForId(id);
            if(lect != null){
                lectureDao.delete(lect);
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Selects every lecture whose eventID column equals the given id and deletes that list.
     */
    public static void deleteAllFromBD(Activity activity, int eventID){
        final DatabaseHelper dh = ContentHelper.getDbHelper(activity);
        try {
            lectureDao = dh.getLectureDao();
            List<Lecture> list = lectureDao.queryForEq("eventID", eventID);
            lectureDao.delete(list);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

    }

    public int getActivityID(){ return activityID; }
    public void setActivityID(int id){ activityID = id; }
    public String getName(){ return name; }
    public void setName(String n){ name = n; }
    public String getEventID(){ return eventID; }
    public void setEventID(String eid){ eventID = eid; }
    public String getGroupID(){ return groupID; }
    public void setGroupID(String gid){ groupID = gid; }
    public String getDescription(){ return description; }
    public void setDescription(String d){ description = d; }
    public String getDateBegin(){ return dateBegin; }
    public void setDateBegin(String db){ dateBegin = db; }
    public String getDateEnd(){ return dateEnd; }
    public void setDateEnd(String de){ dateEnd = de; }
    /**
     * Converts the stored seconds to milliseconds before building the calendar. Example: "90"
     * becomes 90000 ms. A null or non-numeric dateBegin throws NumberFormatException.
     */
    public Calendar getDateBeginCal(){
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Timestamp(Long.parseLong(getDateBegin()) * 1000));
        return calendar;
    }
    public Calendar getDateEndCal(){
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Timestamp(Long.parseLong(getDateEnd()) * 1000));
        return calendar;
    }
    /**
     * Returns the same milliseconds as getDateBeginCal, boxed, without a calendar; getDateEndTS
     * mirrors it for dateEnd.
     */
    public Long getDateBeginTS(){
        return Long.parseLong(getDateBegin()) * 1000;
    }
    public Long getDateEndTS(){
        return Long.parseLong(getDateEnd()) * 1000;
    }
    public String getLatitude(){ return latitude; }
    public void setLatitude(String lat){ latitude = lat; }
    public String getLongitude(){ return longitude; }
    public void setLongitude(String longi){ longitude = longi; }
    public String getLocation(){ return location; }
    public void setLocation(String location) { this.location = location; }
    public int getCapacity(){ return capacity; }
    public void setCapacity(int cap){ capacity = cap; }
    public int getEntries(){ return entries; }
    public void setEntries(int ent){ entries = ent; }
    public int getOversize(){ return oversize; }
    public void setOversize(int oversize) { this.oversize = oversize; }
    public String getGeneral(){ return general; }
    public void setGeneral(String general) { this.general = general; }
    public String getHighlight(){ return highlight; }
    public void setHighlight(String highlight) { this.highlight = highlight; }
    public String getPersonID(){ return personID; }
    public void setPersonID(String per){ personID = per; }
    public String getPriori(){ return priori; }
    public void setPriori(String p){ priori = p; }
    public String getApproved(){ return approved; }
    public void setApproved(String app){ approved = app; }

    public Event getHolder(){ return holder; }
    public void setHolder(Event holder){ this.holder = holder; }
    public List<Question> getQuestions() {
        return questions;
    }
    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }
    public List<Speaker> getSpeakers() { return speakers; }
    public void setSpeakers(List<Speaker> speakers) { this.speakers = speakers; }
    public boolean isHasFeedback() { return hasFeedback; }
    public void setHasFeedback(boolean hasFeedback) { this.hasFeedback = hasFeedback; }
    public boolean isHasMaterial() { return hasMaterial; }
    public void setHasMaterial(boolean hasMaterial) { this.hasMaterial = hasMaterial; }
    public boolean isHasQuiz() { return hasQuiz; }
    public void setHasQuiz(boolean hasQuiz) { this.hasQuiz = hasQuiz; }
    public String getStream() { return stream; }
    public void setStream(String stream) { this.stream = stream; }
    public int getPlaceID() { return placeID; }
    public void setPlaceID(int placeID) { this.placeID = placeID; }
    public String getPlaceName() { return placeName; }
    public void setPlaceName(String placeName) { this.placeName = placeName; }
    public boolean isMayEnroll() { return mayEnroll; }
    public void setMayEnroll(boolean mayEnroll) { this.mayEnroll = mayEnroll; }
    public boolean isLockOperations() { return lockOperations; }
    public void setLockOperations(boolean lockOperations) { this.lockOperations = lockOperations; }

    /**
     * Maps placeID to placeName over distinct pairs with a non-empty name. When two names share
     * one placeID, the later row overwrites the earlier. Any exception stops the loop and returns
     * the entries gathered so far.
     */
    public static SparseArray<String> getPlaces(Context context){
        SparseArray<String> map = new SparseArray<String>();
        try {
            Dao<Lecture, Integer> dao = ContentHelper.getDbHelper(context).getLectureDao();
            GenericRawResults<String[]> result = dao.queryRaw("SELECT DISTINCT placeID, placeName FROM lecture WHERE placeName <> ''");
            for(String[] s : result){
                String pid = s[0];
                String pname = s[1];
                map.put(Integer.parseInt(pid), pname);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
    /**
     * Returns distinct place names only, skipping empty ones, in the order the raw query yields
     * them. Errors give whatever was read before the failure.
     */
    public static List<String> getPlacesList(Context context){
        List<String> map = new ArrayList<String>();
        try {
            Dao<Lecture, Integer> dao = ContentHelper.getDbHelper(context).getLectureDao();
            GenericRawResults<String[]> result = dao.queryRaw("SELECT DISTINCT placeName FROM lecture WHERE placeName <> ''");
            for(String[] s : result){
                String pname = s[0];
                map.add(pname);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Normalizes the term, name and description and tests substring containment. The tag check,
     * which may query the database through getTags, runs only when neither name nor description
     * matches.
     */
    public boolean isSimilar(String term){
        boolean similar = false;
        term = normalize(term);
        String name = normalize(getName());
        String description = normalize(getDescription());
        if(name.contains(term) || description.contains(term)){
            similar = true;
        } else {
            similar = isSimilarTag(term);
        }
        return similar;
    }

    /**
     * Stops at the first tag whose normalized name contains the already-normalized term.
     */
    private boolean isSimilarTag(String term) {
        boolean similar = false;
        List<Tag> tags = getTags();
        for(Tag tag : tags){
            if(normalize(tag.getName()).contains(term)){
                similar = true;
                break;
            }
        }
        return similar;
    }

    /**
     * An empty list counts the same as null in getTags, so a lecture with no tags repeats the
     * query on every call.
     */
    private List<Tag> tags = null;

    /**
     * A subquery selects tag_id from LectureTag rows for this lecture, and Tag rows with those ids
     * are returned ordered by name ascending. On SQLException the cached value is left as it was,
     * which may still be null.
     */
    public List<Tag> getTags() {
        if(tags == null || tags.size() ==0) {
            try {
                final DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);

                final QueryBuilder<LectureTag, Integer> lectureTagQb = dbHelper.getLectureTagDao().queryBuilder();
                lectureTagQb.selectColumns("tag_id");
                Where<LectureTag, Integer> whereLecture = lectureTagQb.where();
                whereLecture.eq("lecture_id", this.getActivityID());

                QueryBuilder<Tag, Integer> queryBuilder = dbHelper.getTagDao().queryBuilder();
                Where<Tag, Integer> whereTag = queryBuilder.where();
                whereTag.in("id", lectureTagQb);
                queryBuilder.orderBy("name", true);
                PreparedQuery<Tag> prepare = queryBuilder.prepare();

                tags = dbHelper.getTagDao().query(prepare);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return tags;
    }

    /**
     * Returns tags that have at least one lecture link and whose own eventID equals the event's.
     * The link side is not filtered by lecture, and an error yields an empty list.
     */
    public static List<Tag> getTags(Event event, Context context) {
        List<Tag> result;
        try {
            final DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);

            final QueryBuilder<LectureTag, Integer> lectureTagQb = dbHelper.getLectureTagDao().queryBuilder();
            lectureTagQb.selectColumns("tag_id");

            QueryBuilder<Tag, Integer> queryBuilder = dbHelper.getTagDao().queryBuilder();
            Where<Tag, Integer> where = queryBuilder.where();
            where.in("id", lectureTagQb).and().eq("eventID", event.getEventID());
            PreparedQuery<Tag> prepare = queryBuilder.prepare();

            result = dbHelper.getTagDao().query(prepare);
        } catch (SQLException e) {
            e.printStackTrace();
            result = new ArrayList<Tag>();
        }
        return result;
    }

    /**
     * Compares tag ids pairwise and breaks out of both loops at the first shared id. An empty
     * appliedTags returns false, and the cost is the product of the two list sizes.
     */
    public boolean hasAnyOfTags(List<Tag> appliedTags) {
        boolean hasTag = false;
        List<Tag> lectureTags = getTags();
        out:
        for(Tag appliedTag : appliedTags){
            for(Tag lectureTag : lectureTags){
                if(appliedTag.getId() == lectureTag.getId()){
                    hasTag = true;
                    break out;
                }
            }
        }
        return hasTag;
    }

    public List<Sponsor> getSponsors() { return sponsors; }
    public void setSponsors(List<Sponsor> sponsors) { this.sponsors = sponsors; }

    /**
     * Returns epoch seconds parsed from dateBegin, unlike getDateBeginTS, which returns
     * milliseconds.
     */
    @Override
    public long getDate() {
        return Long.parseLong(dateBegin);
    }

    /**
     * Unlike the direct approved.equals("1") in persistLecture, this check returns false for a
     * null approved value.
     */
    public boolean isApproved() {
        return approved != null && approved.equals("1");
    }

    /**
     * Identity rests on activityID alone, matching hashCode. Two lectures with the same id but
     * different content are therefore equal in collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Lecture)) return false;

        Lecture lecture = (Lecture) o;

        return activityID == lecture.activityID;
    }

    @Override
    public int hashCode() {
        return activityID;
    }
}
