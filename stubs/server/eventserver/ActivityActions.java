/*
 * The event server stand-in's activity and question actions (the app's Lecture and Question models):
 * an activity, its people, its changes by the staff, its rating and stream, and its questions.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class ActivityActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q tokenID, eventID; F name: a new activity of an hour at the event's start. Staff only.
        server.on("activity.create", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                r.staff(user, event);
                JsonObject activity = new JsonObject();
                activity.addProperty("eventID", Store.s(event, "eventID"));
                activity.addProperty("name", r.require("name"));
                activity.addProperty("placeID", "0");
                activity.addProperty("dateBegin", Store.s(event, "dateBegin"));
                activity.addProperty("dateEnd", String.valueOf(Store.toLong(Store.s(event, "dateBegin"), 0) + 3600));
                activity.addProperty("capacity", "0");
                return store.lecture(store.insert("activities", "activityID", activity), user);
            }
        });

        // Q tokenID, activityID, [personID]: puts the person (the user, or anyone for the staff) in the
        // activity. A full activity is 406.
        server.on("activity.person.bind", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject activity = activity(r);
                JsonObject person = participant(r, store, user, activity);
                String activityID = Store.s(activity, "activityID");
                String personID = Store.s(person, "personID");
                if (store.first("activityPeople", "activityID", activityID, "personID", personID) == null) {
                    int capacity = Store.toInt(Store.s(activity, "capacity"), 0);
                    if (capacity > 0 && store.where("activityPeople", "activityID", activityID).size() >= capacity)
                        throw new Failure(406, "the activity is full");
                    JsonObject bound = new JsonObject();
                    bound.addProperty("activityID", activityID);
                    bound.addProperty("personID", personID);
                    bound.addProperty("present", "0");
                    store.table("activityPeople").add(bound);
                }
                return store.lecture(activity, person);
            }
        });

        // Q tokenID, activityID, [personID]: takes the person (the user, or anyone for the staff) out.
        server.on("activity.person.dismiss", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject activity = activity(r);
                JsonObject person = participant(r, store, user, activity);
                List<JsonObject> bound = store.where("activityPeople", "activityID", Store.s(activity, "activityID"),
                        "personID", Store.s(person, "personID"));
                if (bound.isEmpty())
                    throw new Failure(404, "not in this activity");
                store.remove("activityPeople", bound);
                return store.lecture(activity, person);
            }
        });

        // Q tokenID, activityID, selection (all | present), [query], [queryKey], [limit], [offset]: the
        // people in the activity, each with present. Staff only.
        server.on("activity.person.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject activity = activity(r);
                JsonObject event = store.first("events", "eventID", Store.s(activity, "eventID"));
                r.staff(user, event);
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject bound : store.where("activityPeople", "activityID", Store.s(activity, "activityID"))) {
                    if ("present".equals(r.get("selection")) && !Store.s(bound, "present").equals("1"))
                        continue;
                    JsonObject person = store.first("people", "personID", Store.s(bound, "personID"));
                    JsonObject enrolment = store.first("enrolments", "eventID", Store.s(event, "eventID"),
                            "personID", Store.s(bound, "personID"));
                    if (person == null || enrolment == null)
                        continue;
                    JsonObject view = store.eventPerson(person, enrolment);
                    view.addProperty("present", Store.s(bound, "present"));
                    if (r.get("queryKey") == null ? Store.matches(view, r.get("query"), "name", "email")
                            : Store.matches(view, r.get("query"), r.get("queryKey")))
                        found.add(view);
                }
                return r.page(found);
            }
        });

        // Q tokenID, activityID: removes the activity. Staff only.
        server.on("activity.remove", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject activity = staffActivity(r, store, user);
                JsonObject removed = store.lecture(activity, user);
                String activityID = Store.s(activity, "activityID");
                store.remove("activities", Collections.singletonList(activity));
                for (String table : new String[]{"activityPeople", "activityTags", "activitySpeakers", "activityRatings"})
                    store.remove(table, store.where(table, "activityID", activityID));
                return removed;
            }
        });

        // Q tokenID, activityID, minutes, subsequent (1/0): moves the activity, and with subsequent the
        // event's later activities of that day, by the minutes. Answers the moved activities. Staff only.
        server.on("activity.delay", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject activity = staffActivity(r, store, user);
                long shift = Store.toInt(r.require("minutes"), 0) * 60L;
                long begin = Store.toLong(Store.s(activity, "dateBegin"), 0);
                List<JsonObject> moved = new ArrayList<JsonObject>();
                moved.add(activity);
                if ("1".equals(r.get("subsequent")))
                    for (JsonObject other : store.where("activities", "eventID", Store.s(activity, "eventID"))) {
                        long otherBegin = Store.toLong(Store.s(other, "dateBegin"), 0);
                        if (other != activity && otherBegin >= begin && otherBegin / 86400 == begin / 86400)
                            moved.add(other);
                    }
                JsonArray answer = new JsonArray();
                for (JsonObject each : moved) {
                    for (String key : new String[]{"dateBegin", "dateEnd"})
                        each.addProperty(key, String.valueOf(Store.toLong(Store.s(each, key), 0) + shift));
                    answer.add(store.lecture(each, user));
                }
                return answer;
            }
        });

        // Q tokenID, activityID, key (rating); F value: the user's rating of the activity.
        server.on("activity.person.operate", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject activity = activity(r);
                r.enrolment(user, store.first("events", "eventID", Store.s(activity, "eventID")));
                if (!"rating".equals(r.require("key")))
                    throw new Failure(406, r.get("key") + " cannot be changed");
                String activityID = Store.s(activity, "activityID");
                JsonObject rating = store.first("activityRatings", "activityID", activityID, "personID", Store.s(user, "personID"));
                if (rating == null) {
                    rating = new JsonObject();
                    rating.addProperty("activityID", activityID);
                    rating.addProperty("personID", Store.s(user, "personID"));
                    store.table("activityRatings").add(rating);
                }
                rating.addProperty("rating", r.require("value"));
                return store.lecture(activity, user);
            }
        });

        // Q tokenID, activityID, key; F value: changes one field of the activity. Staff only.
        server.on("activity.edit", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject activity = staffActivity(r, store, user);
                String key = r.require("key");
                if (key.equals("activityID") || key.equals("eventID") || key.equals("entries") || key.equals("approved"))
                    throw new Failure(406, key + " cannot be changed");
                activity.addProperty(key, r.get("value") == null ? "" : r.get("value"));
                return store.lecture(activity, user);
            }
        });

        // Q tokenID, activityID: the activity's stream address (404 when it has none).
        server.on("activity.stream.get", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.user();
                JsonObject activity = activity(r);
                if (Store.s(activity, "stream").isEmpty())
                    throw new Failure(404, "the activity has no stream");
                JsonObject stream = new JsonObject();
                stream.addProperty("activityID", Store.s(activity, "activityID"));
                stream.addProperty("stream", Store.s(activity, "stream"));
                return stream;
            }
        });

        // Q tokenID, activityID; F text: a question to the activity's speakers, approved at once when
        // the staff ask it. The user must be in the event.
        server.on("question.create", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject activity = activity(r);
                JsonObject enrolment = r.enrolment(user, store.first("events", "eventID", Store.s(activity, "eventID")));
                JsonObject question = new JsonObject();
                question.addProperty("activityID", Store.s(activity, "activityID"));
                question.addProperty("personID", Store.s(user, "personID"));
                question.addProperty("text", r.require("text"));
                question.addProperty("approved", Store.isStaff(enrolment) ? "1" : "0");
                question.addProperty("date", String.valueOf(Store.now()));
                return question(store, store.insert("questions", "questionID", question), user);
            }
        });

        // Q tokenID, questionID, key=approved; F value (1/0). Staff only.
        server.on("question.edit", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject question = Request.found(store.first("questions", "questionID", r.require("questionID")), "question");
                JsonObject activity = store.first("activities", "activityID", Store.s(question, "activityID"));
                if (!"approved".equals(r.require("key")))
                    throw new Failure(406, r.get("key") + " cannot be changed");
                if (!CommentActions.isStaff(store, user, activity))
                    throw new Failure(403, "only the event's staff may approve");
                question.addProperty("approved", r.require("value"));
                return question(store, question, user);
            }
        });

        // Q tokenID, questionID: removes the question (its author or the staff).
        server.on("question.remove", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject question = Request.found(store.first("questions", "questionID", r.require("questionID")), "question");
                JsonObject activity = store.first("activities", "activityID", Store.s(question, "activityID"));
                if (!Store.s(question, "personID").equals(Store.s(user, "personID")) && !CommentActions.isStaff(store, user, activity))
                    throw new Failure(403, "only the author or the staff may remove it");
                store.remove("questions", Collections.singletonList(question));
                return question(store, question, user);
            }
        });
    }

    /** The activity named by activityID: unknown is 404. */
    static JsonObject activity(Request r) throws Failure {
        return Request.found(r.store.first("activities", "activityID", r.require("activityID")), "activity");
    }

    private static JsonObject staffActivity(Request r, Store store, JsonObject user) throws Failure {
        JsonObject activity = activity(r);
        r.staff(user, store.first("events", "eventID", Store.s(activity, "eventID")));
        return activity;
    }

    /** The person that personID names (the user when none), who must be in the activity's event. */
    private static JsonObject participant(Request r, Store store, JsonObject user, JsonObject activity) throws Failure {
        JsonObject event = store.first("events", "eventID", Store.s(activity, "eventID"));
        r.enrolment(user, event);
        String personID = r.get("personID");
        if (personID == null || personID.equals(Store.s(user, "personID")))
            return user;
        r.staff(user, event);
        PersonActions.attendee(store, event, personID);
        return store.first("people", "personID", personID);
    }

    /** The question with its author, its votes and whether the user voted for it. */
    static JsonObject question(Store store, JsonObject question, JsonObject user) {
        JsonObject view = store.authored(question);
        String questionID = Store.s(question, "questionID");
        view.addProperty("votes", String.valueOf(store.where("questionVotes", "questionID", questionID).size()));
        view.addProperty("upvoted", store.first("questionVotes", "questionID", questionID,
                "personID", Store.s(user, "personID")) == null ? "0" : "1");
        return view;
    }
}
