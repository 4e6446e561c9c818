/*
 * The event server stand-in's feedback forms (the app's FeedbackService): the questions of an event, its
 * registration form, an activity or a meeting, or one question, each with the user's answer as value.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
