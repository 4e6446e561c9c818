/*
 * The event server stand-in's feedback forms (the app's FeedbackService): the questions of an event, its
 * registration form, an activity or a meeting, or one question, each with the user's answer as value.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class FeedbackActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q tokenID, and selection=activity + activityID, selection=event|registration + eventID,
        // selection=meeting + meetingID, or selection=single + feedbackID. The registration form and a
        // single question need only a user; the others the user's place in the event (403), or in the
        // meeting (403).
        server.on("feedback.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                String selection = r.require("selection");
                List<JsonObject> found;
                if (selection.equals("single")) {
                    found = store.where("feedbacks", "feedbackID", r.require("feedbackID"));
                    Request.found(found.isEmpty() ? null : found.get(0), "feedback");
                } else if (selection.equals("activity")) {
                    JsonObject activity = ActivityActions.activity(r);
                    r.enrolment(user, store.first("events", "eventID", Store.s(activity, "eventID")));
                    found = store.where("feedbacks", "target", "activity", "targetID", Store.s(activity, "activityID"));
                } else if (selection.equals("meeting")) {
                    JsonObject meeting = Request.found(store.first("meetings", "meetingID", r.require("meetingID")), "meeting");
                    if (!ScheduleActions.inMeeting(store, meeting, Store.s(user, "personID")))
                        throw new Failure(403, "not in this meeting");
                    found = store.where("feedbacks", "target", "meeting", "targetID", Store.s(meeting, "meetingID"));
                } else if (selection.equals("event") || selection.equals("registration")) {
                    JsonObject event = r.event();
                    if (selection.equals("event"))
                        r.enrolment(user, event);
                    found = store.where("feedbacks", "eventID", Store.s(event, "eventID"), "target", selection);
                } else {
                    throw new Failure(409, "unknown selection " + selection);
                }
                JsonArray answer = new JsonArray();
                for (JsonObject feedback : found)
                    answer.add(feedback(store, feedback, user));
                return answer;
            }
        });

        // Q tokenID, selection and its target as for feedback.find; F feedback, a JSON array of
        // {feedbackID, value} (value a text, or an array of option ids kept joined by ";"). Each answer
        // is kept with the user's enrolment in the question's event, replacing an earlier one; an
        // answered registration form marks the enrolment filled. A question of another form is 406.
        // Answers the stored answers.
        server.on("feedback.answer", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                List<JsonObject> questions = form(store, r, user);
                JsonArray given;
                try {
                    given = new JsonParser().parse(r.require("feedback")).getAsJsonArray();
                } catch (RuntimeException e) {
                    throw new Failure(406, "feedback is no list of answers");
                }
                JsonArray stored = new JsonArray();
                for (JsonElement each : given) {
                    JsonObject answer = each.getAsJsonObject();
                    JsonObject question = null;
                    for (JsonObject candidate : questions)
                        if (Store.s(candidate, "feedbackID").equals(Store.s(answer, "feedbackID")))
                            question = candidate;
                    if (question == null)
                        throw new Failure(406, "question " + Store.s(answer, "feedbackID") + " is not in this form");
                    String value = Store.s(answer, "value");
                    if (answer.get("value") != null && answer.get("value").isJsonArray()) {
                        StringBuilder ids = new StringBuilder();
                        for (JsonElement id : answer.getAsJsonArray("value"))
                            ids.append(ids.length() == 0 ? "" : ";").append(id.getAsString());
                        value = ids.toString();
                    }
                    JsonObject kept = new JsonObject();
                    kept.addProperty("feedbackID", Store.s(question, "feedbackID"));
                    kept.addProperty("value", value);
                    stored.add(kept);
                }
                for (JsonElement each : stored) {
                    JsonObject kept = each.getAsJsonObject();
                    JsonObject question = store.first("feedbacks", "feedbackID", Store.s(kept, "feedbackID"));
                    JsonObject enrolment = r.enrolment(user, store.first("events", "eventID", Store.s(question, "eventID")));
                    JsonArray answers = enrolment.get("answers") != null && enrolment.get("answers").isJsonArray()
                            ? enrolment.getAsJsonArray("answers") : new JsonArray();
                    JsonArray others = new JsonArray();
                    for (JsonElement old : answers)
                        if (!Store.s(old.getAsJsonObject(), "feedbackID").equals(Store.s(kept, "feedbackID")))
                            others.add(old);
                    others.add(kept);
                    enrolment.add("answers", others);
                }
                if (r.require("selection").equals("registration"))
                    r.enrolment(user, r.event()).addProperty("filled", "1");
                return stored;
            }
        });
    }

    /** The questions of the form that the request names (as feedback.find reads it), after its checks. */
    private static List<JsonObject> form(Store store, Request r, JsonObject user) throws Failure {
        String selection = r.require("selection");
        if (selection.equals("activity")) {
            JsonObject activity = ActivityActions.activity(r);
            r.enrolment(user, store.first("events", "eventID", Store.s(activity, "eventID")));
            return store.where("feedbacks", "target", "activity", "targetID", Store.s(activity, "activityID"));
        } else if (selection.equals("meeting")) {
            JsonObject meeting = Request.found(store.first("meetings", "meetingID", r.require("meetingID")), "meeting");
            if (!ScheduleActions.inMeeting(store, meeting, Store.s(user, "personID")))
                throw new Failure(403, "not in this meeting");
            return store.where("feedbacks", "target", "meeting", "targetID", Store.s(meeting, "meetingID"));
        } else if (selection.equals("event") || selection.equals("registration")) {
            JsonObject event = r.event();
            r.enrolment(user, event);
            return store.where("feedbacks", "eventID", Store.s(event, "eventID"), "target", selection);
        }
        throw new Failure(409, "unknown selection " + selection);
    }

    /** The question with its options and, as value, the user's answer in the event ("" when none). */
    private static JsonObject feedback(Store store, JsonObject feedback, JsonObject user) {
        JsonObject view = Store.copy(feedback);
        view.addProperty("value", "");
        JsonObject enrolment = store.first("enrolments", "eventID", Store.s(feedback, "eventID"), "personID", Store.s(user, "personID"));
        JsonElement answers = enrolment == null ? null : enrolment.get("answers");
        if (answers != null && answers.isJsonArray())
            for (JsonElement answer : answers.getAsJsonArray())
                if (Store.s(answer.getAsJsonObject(), "feedbackID").equals(Store.s(feedback, "feedbackID")))
                    view.addProperty("value", Store.s(answer.getAsJsonObject(), "value"));
        view.add("options", EventActions.copies(store.where("feedbackOptions", "feedbackID", Store.s(feedback, "feedbackID"))));
        return view;
    }
}
