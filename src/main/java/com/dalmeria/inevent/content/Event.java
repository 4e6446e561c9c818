package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local database entity for one event of the company. Identity is eventID: it is the database id.
 * Dates are kept as the server sends them, epoch seconds as text. The approval, level and filled
 * values describe the signed-in person's relation to the event, as event.get returns them.
 */
public class Event extends AbstractModel {

    public static final String TAG = "Event";

    private List<Speaker> speakers = null;

    @DatabaseField(id = true, generatedId = false)
    private int eventID;
    /**
     * Place in the company's list, as the server orders it; the event list sorts by this column.
     */
    @DatabaseField
    private int pos;
    @DatabaseField
    private String name;
    @DatabaseField
    private String nickname;
    @DatabaseField
    private String description;
    @DatabaseField
    private String cover;
    @DatabaseField
    private String email;
    @DatabaseField
    private String ticketURL;
    @DatabaseField
    private String ebEventID;
    @DatabaseField
    private String latitude;
    @DatabaseField
    private String longitude;
    @DatabaseField
    private String address;
    @DatabaseField
    private String city;
    @DatabaseField
    private String state;
    @DatabaseField
    private String fugleman;
    @DatabaseField
    private String wireless;
    @DatabaseField
    private String agreement;
    @DatabaseField
    private String dateBegin;
    @DatabaseField
    private String dateEnd;
    @DatabaseField
    private String enrollmentBegin;
    @DatabaseField
    private String enrollmentEnd;
    @DatabaseField
    private String accessEnd;
    @DatabaseField
    private String approved;
    @DatabaseField
    private String level;
    @DatabaseField
    private int systemLevel;
    @DatabaseField
    private int companyLevel;
    @DatabaseField
    private boolean requiresTicket;
    @DatabaseField
    private boolean publicEvent;
    @DatabaseField
    private boolean presential;
    @DatabaseField
    private boolean filled;
    @DatabaseField
    private boolean automaticEnrollment;
    @DatabaseField
    private boolean hasTag;
    @DatabaseField
    private boolean hasForm;

    /**
     * Used by the database and by EventService, which registers one instance on the bus so that
     * onEventListSave stores the events it is given.
     */
    public Event() {

    }

    /**
     * Builds an event from a server JSON object. Numbers that can't be parsed become 0, and each
     * flag is true only when its value is exactly "1".
     */
    public Event(JsonObject json) {
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        pos = parseInt(getWithEH(json, "pos"), 0);
        name = getWithEH(json, "name");
        nickname = getWithEH(json, "nickname");
        description = getWithEH(json, "description");
        cover = getWithEH(json, "cover");
        email = getWithEH(json, "email");
        ticketURL = getWithEH(json, "ticketURL");
        ebEventID = getWithEH(json, "ebEventID");
        latitude = getWithEH(json, "latitude");
        longitude = getWithEH(json, "longitude");
        address = getWithEH(json, "address");
        city = getWithEH(json, "city");
        state = getWithEH(json, "state");
        fugleman = getWithEH(json, "fugleman");
        wireless = getWithEH(json, "wireless");
        agreement = getWithEH(json, "agreement");
        dateBegin = getWithEH(json, "dateBegin");
        dateEnd = getWithEH(json, "dateEnd");
        enrollmentBegin = getWithEH(json, "enrollmentBegin");
        enrollmentEnd = getWithEH(json, "enrollmentEnd");
        accessEnd = getWithEH(json, "accessEnd");
        approved = getWithEH(json, "approved");
        level = getWithEH(json, "level");
        systemLevel = parseInt(getWithEH(json, "systemLevel"), 0);
        companyLevel = parseInt(getWithEH(json, "companyLevel"), 0);
        requiresTicket = getWithEH(json, "requiresTicket").equals("1");
        publicEvent = getWithEH(json, "public").equals("1");
        presential = getWithEH(json, "presential").equals("1");
        filled = getWithEH(json, "filled").equals("1");
        automaticEnrollment = getWithEH(json, "automaticEnrollment").equals("1");
        hasTag = getWithEH(json, "hasTag").equals("1");
        hasForm = getWithEH(json, "hasForm").equals("1");
    }

    /**
     * Same mapping as the JsonObject constructor; it also reads back what toString wrote.
     */
    public Event(JSONObject json) {
        this(new JsonParser().parse(json.toString()).getAsJsonObject());
    }

    /**
     * The event as a JSON object with the server's keys, flags as "1" or "0", so that
     * {@code new Event(new JSONObject(event.toString()))} gives the same event back.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("eventID", eventID);
            json.put("pos", pos);
            json.put("name", name);
            json.put("nickname", nickname);
            json.put("description", description);
            json.put("cover", cover);
            json.put("email", email);
            json.put("ticketURL", ticketURL);
            json.put("ebEventID", ebEventID);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("address", address);
            json.put("city", city);
            json.put("state", state);
            json.put("fugleman", fugleman);
            json.put("wireless", wireless);
            json.put("agreement", agreement);
            json.put("dateBegin", dateBegin);
            json.put("dateEnd", dateEnd);
            json.put("enrollmentBegin", enrollmentBegin);
            json.put("enrollmentEnd", enrollmentEnd);
            json.put("accessEnd", accessEnd);
            json.put("approved", approved);
            json.put("level", level);
            json.put("systemLevel", systemLevel);
            json.put("companyLevel", companyLevel);
            json.put("requiresTicket", requiresTicket ? "1" : "0");
            json.put("public", publicEvent ? "1" : "0");
            json.put("presential", presential ? "1" : "0");
            json.put("filled", filled ? "1" : "0");
            json.put("automaticEnrollment", automaticEnrollment ? "1" : "0");
            json.put("hasTag", hasTag ? "1" : "0");
            json.put("hasForm", hasForm ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Stores the events of a loaded list, off the main thread. A failed or empty answer stores
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventListSave(EventService.EventListSaveEvent ev) {
        Log.d(TAG, "onEventListSave triggered");
        if (ev.context != null && ev.response != null && ev.response.body() != null) {
            try {
                Dao<Event, Integer> dao = ContentHelper.getDbHelper(ev.context).getEventDao();
                for (Event event : ev.response.body()) {
                    dao.createOrUpdate(event);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for this event again, as the signed-in person sees it. The answer's "data" holds the
     * event.
     */
    public void refresh(String tokenID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "event.get");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", String.valueOf(getEventID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Asks for this event again without a person.
     */
    public void refresh(DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "event.get");
        helper.addParamForGet("eventID", String.valueOf(getEventID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Asks for every tag of this event. The answer's "data" holds tag objects.
     */
    public void getTags(String tokenID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "tag.find");
        helper.addParamForGet("selection", "all");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", String.valueOf(getEventID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Asks for the approved people of this event. The answer's "data" holds person objects, each
     * with its "tags".
     */
    public void getPeople(String tokenID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "event.person.find");
        helper.addParamForGet("selection", "approved");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", String.valueOf(getEventID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Checks the person's ticket for this event. isToken tells what code is: an ebToken from an
     * earlier check (empty when there is none yet) or the code of a new ticket-site authorization.
     * The answer's data[0] holds "status" ("placed" when the ticket is bought) and "ebToken"; 406
     * means the ticket is already in use.
     */
    public void ticket(String tokenID, String code, boolean isToken, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "event.ticket");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", String.valueOf(getEventID()));
        helper.addParamForPost(isToken ? "ebToken" : "code", code);
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    /**
     * Checks the passcode of a private event. 200 means it is right and 403 that it is wrong.
     */
    public void checkAccessCode(String tokenID, String accessCode, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "event.checkAccessCode");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", String.valueOf(getEventID()));
        helper.addParamForPost("accessCode", accessCode);
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    /**
     * Asks for the advertisements of this event. The answer's "data" holds ad objects.
     */
    public void getAds(DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "ad.find");
        helper.addParamForGet("eventID", String.valueOf(getEventID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * createOrUpdate keys on eventID, so saving again replaces the row of this event.
     */
    public void saveToBD(Context context) {
        try {
            Dao<Event, Integer> dao = ContentHelper.getDbHelper(context).getEventDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void deleteAllEvents(Context context) {
        try {
            Dao<Event, Integer> dao = ContentHelper.getDbHelper(context).getEventDao();
            dao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the speakers linked to this event (SpeakerEvent rows) into getSpeakers().
     */
    public void populateSpeakers(DatabaseHelper dbHelper) throws SQLException {
        QueryBuilder<SpeakerEvent, Integer> speakerEventQb = dbHelper.getSpeakerEventDao().queryBuilder();
        speakerEventQb.where().eq("event_id", this.getEventID());
        QueryBuilder<Speaker, Integer> queryBuilder = dbHelper.getSpeakerDao().queryBuilder();
        queryBuilder.join(speakerEventQb);
        this.speakers = dbHelper.getSpeakerDao().query(queryBuilder.prepare());
    }

    /**
     * Null until populateSpeakers ran; then the list the database returned (an ArrayList).
     */
    public List<Speaker> getSpeakers() { return speakers; }

    public int getEventID() { return eventID; }
    public void setEventID(int eventID) { this.eventID = eventID; }
    public String getName() { return name; }
    public String getNickname() { return nickname; }
    public String getDescription() { return description; }
    public String getCover() { return cover; }
    public String getEmail() { return email; }
    public String getTicketURL() { return ticketURL; }
    public String getEbEventID() { return ebEventID; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public String getAddress() { return address; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getFugleman() { return fugleman; }
    public String getWireless() { return wireless; }
    public String getAgreement() { return agreement; }
    public String getDateBegin() { return dateBegin; }
    public String getDateEnd() { return dateEnd; }
    public String getEnrollmentBegin() { return enrollmentBegin; }
    public String getEnrollmentEnd() { return enrollmentEnd; }
    public String getAccessEnd() { return accessEnd; }
    public String getApproved() { return approved; }
    public String getLevel() { return level; }
    public int getSystemLevel() { return systemLevel; }
    public int getCompanyLevel() { return companyLevel; }
    public boolean isRequiresTicket() { return requiresTicket; }
    public boolean isPublic() { return publicEvent; }
    public boolean isPresential() { return presential; }
    public boolean isFilled() { return filled; }
    public void setFilled(boolean filled) { this.filled = filled; }
    public boolean isAutomaticEnrollment() { return automaticEnrollment; }
    public boolean isHasTag() { return hasTag; }
    public boolean isHasForm() { return hasForm; }

    /**
     * Null-tolerant. Only the exact string "1" counts as approved.
     */
    public boolean isApproved() {
        return approved != null && approved.equals("1");
    }

    /**
     * dateBegin in milliseconds. A null or non-numeric value throws NumberFormatException.
     */
    public long getDateBeginTS() {
        return Long.parseLong(dateBegin) * 1000;
    }

    public long getDateEndTS() {
        return Long.parseLong(dateEnd) * 1000;
    }

    /**
     * The first day of the event, as a UTC calendar day.
     */
    public LocalDate getDateBeginLD() {
        return new LocalDate(getDateBeginTS(), DateTimeZone.UTC);
    }

    public LocalDate getDateEndLD() {
        return new LocalDate(getDateEndTS(), DateTimeZone.UTC);
    }

    /**
     * The last day of access, as a UTC calendar day, or null when the event sets no access end.
     */
    public LocalDate getAccessEndLD() {
        long accessEndSeconds = parseLong(accessEnd, 0);
        if (accessEndSeconds <= 0) return null;
        return new LocalDate(accessEndSeconds * 1000, DateTimeZone.UTC);
    }

    /**
     * The days of the event in short form, in UTC: "12 Mar 2024" for a one-day event, otherwise
     * "12 Mar - 14 Mar 2024" (both years shown when they differ). "" when the dates are missing.
     */
    public String getReadableDuration() {
        long begin = parseLong(dateBegin, -1);
        long end = parseLong(dateEnd, -1);
        if (begin < 0 || end < 0) return "";

        SimpleDateFormat day = new SimpleDateFormat("dd MMM", Locale.getDefault());
        SimpleDateFormat dayAndYear = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.getDefault());
        TimeZone utc = TimeZone.getTimeZone("UTC");
        day.setTimeZone(utc);
        dayAndYear.setTimeZone(utc);
        year.setTimeZone(utc);

        Date dateBegin = new Date(begin * 1000);
        Date dateEnd = new Date(end * 1000);
        String beginText = dayAndYear.format(dateBegin);
        String endText = dayAndYear.format(dateEnd);
        if (beginText.equals(endText)) return endText;
        if (year.format(dateBegin).equals(year.format(dateEnd))) return day.format(dateBegin) + " - " + endText;
        return beginText + " - " + endText;
    }
}
