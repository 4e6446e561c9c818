package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local database entity for one networking meeting slot of an event, shown in the schedule next
 * to the lectures. The slot belongs to one person (personID, personName) and lists its guests as
 * the JSON array the server sent, each guest an object with personID, personName and status.
 * dateBegin and dateEnd are stored as epoch milliseconds in text, the form the schedule queries
 * compare with; the server sends them in epoch seconds, like the lectures.
 */
public class Meeting extends SortableModel {

    private Person person = null;

    @DatabaseField(id = true, generatedId = false)
    private int meetingID;
    @DatabaseField
    private String eventID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private String personName;
    @DatabaseField
    private String spot;
    @DatabaseField
    private String dateBegin;
    @DatabaseField
    private String dateEnd;
    @DatabaseField
    private String guests;

    public Meeting() {

    }

    /**
     * Builds a meeting from a server JSON object. meetingID must parse as an integer, or the
     * constructor throws. A missing personID becomes 0 (no owner), dates that can't be parsed
     * become 0, and a missing "guests" array becomes "[]". The context is not needed by any of the
     * fields read here.
     */
    public Meeting(JsonObject json, Context context) {
        meetingID = Integer.parseInt(getWithEH(json, "meetingID"));
        eventID = getWithEH(json, "eventID");
        personID = parseInt(getWithEH(json, "personID"), 0);
        personName = getWithEH(json, "personName");
        spot = getWithEH(json, "spot");
        dateBegin = String.valueOf(parseLong(getWithEH(json, "dateBegin"), 0) * 1000);
        dateEnd = String.valueOf(parseLong(getWithEH(json, "dateEnd"), 0) * 1000);
        JsonElement guestArray = json.get("guests");
        guests = (guestArray != null && guestArray.isJsonArray()) ? guestArray.toString() : "[]";
    }

    public int getMeetingID() { return meetingID; }
    public String getSpot() { return spot; }

    /**
     * The person the slot belongs to, holding the id and name the meeting carries, or null when
     * the meeting names none.
     */
    public Person getPerson() {
        if (person == null && personID != 0) {
            JsonObject json = new JsonObject();
            json.addProperty("personID", personID);
            json.addProperty("name", personName);
            person = new Person(json);
        }
        return person;
    }

    /**
     * A fresh copy of the guest list; unreadable guest text gives an empty array.
     */
    public JSONArray getGuests() {
        try {
            return new JSONArray(guests);
        } catch (JSONException | NullPointerException e) {
            return new JSONArray();
        }
    }

    /**
     * The user's status among the guests: the guest's "status" number (0 when it has none), or -1
     * when the user is not a guest of this meeting.
     */
    public int getStatus(Person user) {
        JSONArray list = getGuests();
        for (int i = 0; i < list.length(); i++) {
            JSONObject guest = list.optJSONObject(i);
            if (guest != null && guest.optInt("personID", 0) == user.getPersonID()) {
                return parseInt(guest.optString("status"), 0);
            }
        }
        return -1;
    }

    /**
     * Begin in epoch milliseconds.
     */
    public Long getDateBegin() {
        return Long.parseLong(dateBegin);
    }

    /**
     * End in epoch milliseconds.
     */
    public Long getDateEnd() {
        return Long.parseLong(dateEnd);
    }

    /**
     * The sort key is the begin in epoch seconds, the unit Lecture uses, so the two sort together.
     */
    @Override
    public long getDate() {
        return getDateBegin() / 1000;
    }

    /**
     * Case and accents are ignored. The term matches the spot, the owner's name or any guest's
     * name.
     */
    public boolean isSimilar(String term, Context context) {
        term = normalize(term);
        if (contains(spot, term) || contains(personName, term)) {
            return true;
        }
        JSONArray list = getGuests();
        for (int i = 0; i < list.length(); i++) {
            JSONObject guest = list.optJSONObject(i);
            if (guest != null && contains(guest.optString("personName"), term)) {
                return true;
            }
        }
        return false;
    }

    private boolean contains(String text, String normalizedTerm) {
        return text != null && normalize(text).contains(normalizedTerm);
    }
}
