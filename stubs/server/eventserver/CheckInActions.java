/*
 * The event server stand-in's check-in actions (the app's CheckInOutService): who is present at the
 * event or an activity, and checking a person in or out of either. Staff only (403). A check-in or
 * check-out answers {ids (the present people's ids, as text), present, code, personID}. The statistics count
 * the check-in records: people enrolled, ever checked in, checked out and present, at the event and per activity.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class CheckInActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q tokenID, eventID, [activityID]: {"ids": the people present at the activity, or at the event}.
        server.on("event.person.checkedIn", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject event = staffEvent(r);
                JsonObject answer = new JsonObject();
                answer.add("ids", r.get("activityID") == null ? ids(eventRows(store, event)) : ids(activityRows(r, event)));
                return answer;
            }
        });

        // Q tokenID, eventID, personID; F date. A person already checked in is 406; not in the event 404.
        server.on("event.person.checkIn", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject event = staffEvent(r);
                JsonObject enrolment = PersonActions.attendee(store, event, r.require("personID"));
                return mark(r, enrolment, "1", eventRows(store, event));
            }
        });

        // Q tokenID, eventID, personID; F date. A person not checked in is 406.
        server.on("event.person.checkOut", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject event = staffEvent(r);
                JsonObject enrolment = PersonActions.attendee(store, event, r.require("personID"));
                return mark(r, enrolment, "0", eventRows(store, event));
            }
        });

        // Q tokenID, eventID, activityID, personID; F date. A person not in the activity is 403 (anyone in
        // the event is in a general activity); already present 406.
        server.on("activity.person.checkIn", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject event = staffEvent(r);
                return mark(r, activityPerson(r, event), "1", activityRows(r, event));
            }
        });

        // Q tokenID, eventID, activityID, personID; F date. Not in the activity is 403; not present 406.
        server.on("activity.person.checkOut", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject event = staffEvent(r);
                return mark(r, activityPerson(r, event), "0", activityRows(r, event));
            }
        });

        // Q tokenID, eventID: {enrolled, checkedIn, checkedOut, present, activities: [{activityID, name,
        // checkedIn, checkedOut, present}]}, the counts as text.
        server.on("event.person.statistics", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject event = staffEvent(r);
                List<JsonObject> enrolments = eventRows(store, event);
                JsonObject answer = figures(enrolments);
                answer.addProperty("enrolled", String.valueOf(enrolments.size()));
                JsonArray activities = new JsonArray();
                for (JsonObject activity : store.where("activities", "eventID", Store.s(event, "eventID"))) {
                    JsonObject figures = figures(store.where("activityPeople", "activityID", Store.s(activity, "activityID")));
                    figures.addProperty("activityID", Store.s(activity, "activityID"));
                    figures.addProperty("name", Store.s(activity, "name"));
                    activities.add(figures);
                }
                answer.add("activities", activities);
                return answer;
            }
        });
    }

    /** Counts the rows checked in (present now, or checked out since), checked out, and present. */
    private static JsonObject figures(List<JsonObject> rows) {
        int checkedIn = 0, checkedOut = 0, present = 0;
        for (JsonObject row : rows) {
            boolean out = Store.s(row, "present").equals("0") && row.has("absentDate");
            if (Store.s(row, "present").equals("1"))
                present++;
            if (out)
                checkedOut++;
            if (out || Store.s(row, "present").equals("1"))
                checkedIn++;
        }
        JsonObject figures = new JsonObject();
        figures.addProperty("checkedIn", String.valueOf(checkedIn));
        figures.addProperty("checkedOut", String.valueOf(checkedOut));
        figures.addProperty("present", String.valueOf(present));
        return figures;
    }

    private static JsonObject staffEvent(Request r) throws Failure {
        JsonObject event = r.event();
        r.staff(r.user(), event);
        return event;
    }

    private static List<JsonObject> eventRows(Store store, JsonObject event) {
        return store.where("enrolments", "eventID", Store.s(event, "eventID"));
    }

    /** The activity's people; the activity must be the event's (404). */
    private static List<JsonObject> activityRows(Request r, JsonObject event) throws Failure {
        JsonObject activity = ActivityActions.activity(r);
        if (!Store.s(activity, "eventID").equals(Store.s(event, "eventID")))
            throw new Failure(404, "activity not in this event");
        return r.store.where("activityPeople", "activityID", Store.s(activity, "activityID"));
    }

    /** The person's place in the activity, made for a general activity; otherwise none is 403. */
    private static JsonObject activityPerson(Request r, JsonObject event) throws Failure {
        String personID = r.require("personID");
        PersonActions.attendee(r.store, event, personID);
        JsonObject activity = ActivityActions.activity(r);
        activityRows(r, event);
        JsonObject bound = r.store.first("activityPeople", "activityID", Store.s(activity, "activityID"), "personID", personID);
        if (bound == null && Store.s(activity, "general").equals("1")) {
            bound = new JsonObject();
            bound.addProperty("activityID", Store.s(activity, "activityID"));
            bound.addProperty("personID", personID);
            bound.addProperty("present", "0");
            r.store.table("activityPeople").add(bound);
        }
        if (bound == null)
            throw new Failure(403, "not enrolled in this activity");
        return bound;
    }

    /** Sets present on the row (406 when it already holds it) and answers the new state. */
    private static JsonObject mark(Request r, JsonObject row, String present, List<JsonObject> rows) throws Failure {
        if (Store.s(row, "present").equals(present))
            throw new Failure(406, present.equals("1") ? "already present" : "not present");
        row.addProperty("present", present);
        row.addProperty(present.equals("1") ? "presentDate" : "absentDate", r.get("date") == null ? String.valueOf(Store.now()) : r.get("date"));
        JsonObject answer = new JsonObject();
        answer.add("ids", ids(rows));
        answer.addProperty("present", present);
        answer.addProperty("code", "200");
        answer.addProperty("personID", Store.s(row, "personID"));
        return answer;
    }

    private static JsonArray ids(List<JsonObject> rows) {
        JsonArray ids = new JsonArray();
        for (JsonObject row : rows)
            if (Store.s(row, "present").equals("1"))
                ids.add(new JsonPrimitive(Store.s(row, "personID")));
        return ids;
    }
}
