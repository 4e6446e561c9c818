/*
 * The event server stand-in's state: the tables of its data file, held in memory as JSON records in
 * the shape the app reads (ids and flags as text), with the look-ups and views the actions share.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {

    /** Person keys that never leave the server. */
    static final List<String> PRIVATE_PERSON_KEYS = Arrays.asList(
            "password", "tokens", "secretCode", "sentCode", "facebookToken", "linkedInToken", "devices");
    /** Event keys that never leave the server. */
    static final List<String> PRIVATE_EVENT_KEYS = Arrays.asList("accessCode");

    /** A date in the data file may be written "day+N hh:mm": N days from today (UTC) at that time. */
    private static final Pattern RELATIVE_DATE = Pattern.compile("day([+-]\\d+) (\\d\\d):(\\d\\d)");
    /** Or "now+M": M minutes from the stand-in's start, on the wall clock that the app reads (UTCDate). */
    private static final Pattern START_DATE = Pattern.compile("now([+-]\\d+)");

    /**
     * The enrolment key of a person's role in an event: admin, staff, sponsor, checkInController,
     * sponsorController, speaker or attendee.
     */
    static final String ROLE = "eventRole";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, List<JsonObject>> tables = new HashMap<String, List<JsonObject>>();

    static Store load(String resource) {
        InputStream in = Store.class.getClassLoader().getResourceAsStream(resource);
        if (in == null)
            throw new IllegalStateException("no " + resource + " on the class path");
        JsonObject root;
        try {
            root = new JsonParser().parse(new String(EventServer.readAll(in), EventServer.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        long today = now() / 86400 * 86400;
        long start = now() + TimeZone.getDefault().getOffset(now() * 1000) / 1000;
        Store store = new Store();
        for (Entry<String, JsonElement> table : root.entrySet()) {
            if (!table.getValue().isJsonArray())
                continue;
            List<JsonObject> records = new ArrayList<JsonObject>();
            for (JsonElement record : table.getValue().getAsJsonArray())
                records.add(resolveDates(record, today, start).getAsJsonObject());
            store.tables.put(table.getKey(), records);
        }
        return store;
    }

    private static JsonElement resolveDates(JsonElement element, long today, long start) {
        if (element.isJsonObject()) {
            for (Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
                entry.setValue(resolveDates(entry.getValue(), today, start));
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++)
                array.set(i, resolveDates(array.get(i), today, start));
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE_DATE.matcher(element.getAsString());
            if (m.matches())
                return new JsonPrimitive(String.valueOf(today + Long.parseLong(m.group(1)) * 86400
                        + Long.parseLong(m.group(2)) * 3600 + Long.parseLong(m.group(3)) * 60));
            Matcher n = START_DATE.matcher(element.getAsString());
            if (n.matches())
                return new JsonPrimitive(String.valueOf(start + Long.parseLong(n.group(1)) * 60));
        }
        return element;
    }

    // ---- records

    List<JsonObject> table(String name) {
        List<JsonObject> table = tables.get(name);
        if (table == null) {
            table = new ArrayList<JsonObject>();
            tables.put(name, table);
        }
        return table;
    }

    /** The records whose keys hold the given texts: where("enrolments", "eventID", "1", "personID", "2"). */
    List<JsonObject> where(String table, String... keyValues) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject record : table(table)) {
            boolean match = true;
            for (int i = 0; i < keyValues.length && match; i += 2)
                match = s(record, keyValues[i]).equals(keyValues[i + 1]);
            if (match)
                found.add(record);
        }
        return found;
    }

    JsonObject first(String table, String... keyValues) {
        List<JsonObject> found = where(table, keyValues);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds the record with the next free id under idKey, and returns it. */
    JsonObject insert(String table, String idKey, JsonObject record) {
        int max = 0;
        for (JsonObject other : table(table))
            max = Math.max(max, toInt(s(other, idKey), 0));
        record.addProperty(idKey, String.valueOf(max + 1));
        table(table).add(record);
        return record;
    }

    void remove(String table, List<JsonObject> records) {
        table(table).removeAll(records);
    }

    // ---- sessions

    /** Issues a new token, kept with the person until the server stops. */
    String issueToken(JsonObject person) {
        String token = randomHex(20);
        if (!person.has("tokens"))
            person.add("tokens", new JsonArray());
        person.getAsJsonArray("tokens").add(token);
        return token;
    }

    JsonObject personByToken(String token) {
        for (JsonObject person : table("people"))
            if (person.has("tokens") && person.getAsJsonArray("tokens").contains(new JsonPrimitive(token)))
                return person;
        return null;
    }

    static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++)
            digits.append(RANDOM.nextInt(10));
        return digits.toString();
    }

    // ---- views: records as the app reads them

    /** The person without the keys that stay on the server. */
    JsonObject person(JsonObject person) {
        JsonObject view = copy(person);
        for (String key : PRIVATE_PERSON_KEYS)
            view.remove(key);
        return view;
    }

    /** The person with a token of their own, as sign-in and account creation answer. */
    JsonObject signedIn(JsonObject person, String token) {
        JsonObject view = person(person);
        view.addProperty("tokenID", token);
        return view;
    }

    /** The person as an attendee of an event: their account, their enrolment and their tags. */
    JsonObject eventPerson(JsonObject person, JsonObject enrolment) {
        JsonObject view = person(person);
        for (Entry<String, JsonElement> entry : enrolment.entrySet())
            view.add(entry.getKey(), entry.getValue().deepCopy());
        view.addProperty("level", String.valueOf(level(s(enrolment, ROLE))));
        view.add("tags", personTags(person, s(enrolment, "eventID")));
        return view;
    }

    JsonArray personTags(JsonObject person, String eventID) {
        JsonArray tags = new JsonArray();
        for (JsonObject bound : where("personTags", "personID", s(person, "personID"))) {
            JsonObject tag = first("tags", "tagID", s(bound, "tagID"), "eventID", eventID);
            if (tag != null)
                tags.add(copy(tag));
        }
        return tags;
    }

    /**
     * The event, and when a user is given, the user's standing in it: approved, level and whether the
     * enrolment form is filled; hasTag tells whether its people choose tags.
     */
    JsonObject event(JsonObject event, JsonObject user) {
        JsonObject view = copy(event);
        for (String key : PRIVATE_EVENT_KEYS)
            view.remove(key);
        JsonObject enrolment = user == null ? null
                : first("enrolments", "eventID", s(event, "eventID"), "personID", s(user, "personID"));
        view.addProperty("approved", enrolment == null ? "0" : s(enrolment, "approved"));
        view.addProperty("level", enrolment == null ? "0" : String.valueOf(level(s(enrolment, ROLE))));
        view.addProperty("filled", enrolment == null ? "0" : s(enrolment, "filled"));
        view.addProperty("hasTag", where("tags", "eventID", s(event, "eventID"), "type", "person").isEmpty() ? "0" : "1");
        return view;
    }

    /** The activity with its place, tags, speakers, its count of entries and whether the user is in it. */
    JsonObject lecture(JsonObject activity, JsonObject user) {
        JsonObject view = copy(activity);
        String activityID = s(activity, "activityID");
        JsonObject place = first("places", "placeID", s(activity, "placeID"));
        view.addProperty("placeName", place == null ? "" : s(place, "name"));
        List<JsonObject> entries = where("activityPeople", "activityID", activityID);
        view.addProperty("entries", String.valueOf(entries.size()));
        view.addProperty("approved", user != null
                && first("activityPeople", "activityID", activityID, "personID", s(user, "personID")) != null ? "1" : "0");
        JsonArray tags = new JsonArray();
        for (JsonObject bound : where("activityTags", "activityID", activityID)) {
            JsonObject tag = first("tags", "tagID", s(bound, "tagID"));
            if (tag != null)
                tags.add(copy(tag));
        }
        view.add("tags", tags);
        JsonArray speakers = new JsonArray();
        for (JsonObject bound : where("activitySpeakers", "activityID", activityID)) {
            JsonObject speaker = first("speakers", "speakerID", s(bound, "speakerID"));
            if (speaker != null)
                speakers.add(copy(speaker));
        }
        view.add("speakers", speakers);
        return view;
    }

    /** A comment or question with its author's name, image and headline. */
    JsonObject authored(JsonObject record) {
        JsonObject view = copy(record);
        JsonObject author = first("people", "personID", s(record, "personID"));
        view.addProperty("name", author == null ? "" : s(author, "name"));
        view.addProperty("image", author == null ? "" : s(author, "image"));
        view.addProperty("headline", author == null ? "" : s(author, "headline"));
        return view;
    }

    // ---- roles

    /**
     * The level of an event role, as the app reads it: a sum of flags, 1 sponsor, 2 collector (staff),
     * 4 admin, 8 check-in controller, 16 sponsor controller.
     */
    static int level(String role) {
        if ("admin".equals(role))
            return 4;
        if ("staff".equals(role))
            return 2;
        if ("sponsor".equals(role))
            return 1;
        if ("checkInController".equals(role))
            return 8 | 2;
        if ("sponsorController".equals(role))
            return 16 | 1;
        return 0;
    }

    /** Whether the enrolment's role may act on other people of the event: admin, staff, check-in. */
    static boolean isStaff(JsonObject enrolment) {
        return (level(s(enrolment, ROLE)) & (4 | 2)) != 0;
    }

    // ---- values

    static String s(JsonObject record, String key) {
        JsonElement value = record == null ? null : record.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static long toLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static JsonObject copy(JsonObject record) {
        return record.deepCopy();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Lower case without accents, for searches. */
    static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Whether any of the keys holds the query (ignoring case and accents); an empty query matches. */
    static boolean matches(JsonObject record, String query, String... keys) {
        if (query == null || query.trim().isEmpty())
            return true;
        String folded = fold(query.trim());
        for (String key : keys)
            if (fold(s(record, key)).contains(folded))
                return true;
        return false;
    }
}
