/*
 * The event server stand-in's schedule actions (the app's LectureService, SpeakerService and QuizService):
 * an event's activities with the user's meetings, one person's place in an activity, a person's meetings
 * and a request for a free slot, the speakers and an activity's quizzes and their answers.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class ScheduleActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q [tokenID], eventID: the event's activities by date (each with tags and speakers), then the
        // user's meetings (each with its guests).
        server.on("activity.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.userIfAny();
                JsonObject event = r.event();
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject activity : store.where("activities", "eventID", Store.s(event, "eventID")))
                    found.add(store.lecture(activity, user));
                Collections.sort(found, EventActions.byNumber("dateBegin"));
                JsonArray answer = new JsonArray();
                for (JsonObject lecture : found)
                    answer.add(lecture);
                if (user != null)
                    for (JsonObject meeting : store.where("meetings", "eventID", Store.s(event, "eventID")))
                        if (inMeeting(store, meeting, Store.s(user, "personID")))
                            answer.add(meeting(store, meeting));
                return answer;
            }
        });

        // Q tokenID, activityID, personID: the person as an attendee of the activity (with present), or an
        // empty list when not in it. The user asks about themselves, or the staff about anyone.
        server.on("activity.person.get", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject activity = ActivityActions.activity(r);
                JsonObject event = store.first("events", "eventID", Store.s(activity, "eventID"));
                String personID = r.require("personID");
                if (!personID.equals(Store.s(user, "personID")))
                    r.staff(user, event);
                else
                    r.enrolment(user, event);
                JsonObject bound = store.first("activityPeople", "activityID", Store.s(activity, "activityID"), "personID", personID);
                JsonObject enrolment = store.first("enrolments", "eventID", Store.s(event, "eventID"), "personID", personID);
                if (bound == null || enrolment == null)
                    return new JsonArray();
                JsonObject view = store.eventPerson(store.first("people", "personID", personID), enrolment);
                view.addProperty("present", Store.s(bound, "present"));
                return view;
            }
        });

        // Q [tokenID], eventID or activityID: the speakers of the event (each with the activities they
        // present) or of the activity, by name.
        server.on("speaker.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.userIfAny();
                List<JsonObject> speakers = new ArrayList<JsonObject>();
                if (r.get("activityID") != null) {
                    for (JsonObject bound : store.where("activitySpeakers", "activityID", Store.s(ActivityActions.activity(r), "activityID")))
                        speakers.add(store.first("speakers", "speakerID", Store.s(bound, "speakerID")));
                } else {
                    speakers = store.where("speakers", "eventID", Store.s(r.event(), "eventID"));
                }
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject speaker : speakers)
                    if (speaker != null)
                        found.add(speaker(store, speaker));
                Collections.sort(found, byText("name"));
                return r.page(found);
            }
        });

        // Q tokenID, eventID, personID: the meetings at the event that the person holds or is a guest in,
        // by date, each with its guests. The user must be in the event.
        server.on("meeting.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                r.enrolment(user, event);
                String personID = r.require("personID");
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject meeting : store.where("meetings", "eventID", Store.s(event, "eventID")))
                    if (inMeeting(store, meeting, personID))
                        found.add(meeting(store, meeting));
                Collections.sort(found, EventActions.byNumber("dateBegin"));
                return r.page(found);
            }
        });

        // Q tokenID, meetingID: the user asks for a free slot of someone else at an event they are in, and
        // is its guest with status 0 (asked). A slot that has a guest already, or the user's own, is 409.
        // Answers the meeting with its guests.
        server.on("meeting.request", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject meeting = Request.found(store.first("meetings", "meetingID", r.require("meetingID")), "meeting");
                r.enrolment(user, store.first("events", "eventID", Store.s(meeting, "eventID")));
                if (Store.s(meeting, "personID").equals(Store.s(user, "personID"))
                        || !store.where("meetingGuests", "meetingID", Store.s(meeting, "meetingID")).isEmpty())
                    throw new Failure(409, "the slot is taken");
                JsonObject guest = new JsonObject();
                guest.addProperty("meetingID", Store.s(meeting, "meetingID"));
                guest.addProperty("personID", Store.s(user, "personID"));
                guest.addProperty("status", "0");
                store.table("meetingGuests").add(guest);
                return meeting(store, meeting);
            }
        });

        // Q tokenID, activityID or quizID: the activity's quizzes, or the one quiz, each with its options
        // (without which is correct). The user must be in the event.
        server.on("quiz.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                List<JsonObject> quizzes;
                JsonObject activity;
                if (r.get("quizID") != null) {
                    quizzes = store.where("quizzes", "quizID", r.get("quizID"));
                    activity = store.first("activities", "activityID", Store.s(Request.found(
                            quizzes.isEmpty() ? null : quizzes.get(0), "quiz"), "activityID"));
                } else {
                    activity = ActivityActions.activity(r);
                    quizzes = store.where("quizzes", "activityID", Store.s(activity, "activityID"));
                }
                r.enrolment(user, store.first("events", "eventID", Store.s(activity, "eventID")));
                JsonArray answer = new JsonArray();
                for (JsonObject quiz : quizzes)
                    answer.add(quiz(store, quiz));
                return answer;
            }
        });

        // Q tokenID, quizID; F quizOptionID: records the user's answer (a new one replaces theirs) and
        // answers the quiz with correct (1/0). An option of another quiz is 404.
        server.on("quiz.answer", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject quiz = Request.found(store.first("quizzes", "quizID", r.require("quizID")), "quiz");
                JsonObject activity = store.first("activities", "activityID", Store.s(quiz, "activityID"));
                r.enrolment(user, store.first("events", "eventID", Store.s(activity, "eventID")));
                JsonObject option = Request.found(store.first("quizOptions", "quizID", Store.s(quiz, "quizID"),
                        "quizOptionID", r.require("quizOptionID")), "option");
                store.remove("quizAnswers", store.where("quizAnswers", "quizID", Store.s(quiz, "quizID"),
                        "personID", Store.s(user, "personID")));
                JsonObject given = new JsonObject();
                given.addProperty("quizID", Store.s(quiz, "quizID"));
                given.addProperty("personID", Store.s(user, "personID"));
                given.addProperty("quizOptionID", Store.s(option, "quizOptionID"));
                store.table("quizAnswers").add(given);
                JsonObject view = quiz(store, quiz);
                view.addProperty("correct", Store.s(option, "correct"));
                return view;
            }
        });
    }

    /** The quiz with its options' ids and texts. */
    private static JsonObject quiz(Store store, JsonObject quiz) {
        JsonObject view = Store.copy(quiz);
        JsonArray options = new JsonArray();
        for (JsonObject option : store.where("quizOptions", "quizID", Store.s(quiz, "quizID"))) {
            JsonObject optionView = new JsonObject();
            optionView.addProperty("quizOptionID", Store.s(option, "quizOptionID"));
            optionView.addProperty("text", Store.s(option, "text"));
            options.add(optionView);
        }
        view.add("options", options);
        return view;
    }

    /** Whether the person holds the meeting or is one of its guests. */
    static boolean inMeeting(Store store, JsonObject meeting, String personID) {
        return Store.s(meeting, "personID").equals(personID)
                || store.first("meetingGuests", "meetingID", Store.s(meeting, "meetingID"), "personID", personID) != null;
    }

    /** The meeting with its holder's name and its guests. */
    static JsonObject meeting(Store store, JsonObject meeting) {
        JsonObject view = Store.copy(meeting);
        view.addProperty("personName", Store.s(store.first("people", "personID", Store.s(meeting, "personID")), "name"));
        JsonArray guests = new JsonArray();
        for (JsonObject bound : store.where("meetingGuests", "meetingID", Store.s(meeting, "meetingID"))) {
            JsonObject guest = store.first("people", "personID", Store.s(bound, "personID"));
            if (guest != null) {
                JsonObject guestView = store.person(guest);
                guestView.addProperty("personName", Store.s(guest, "name"));
                guestView.addProperty("status", bound.has("status") ? Store.s(bound, "status") : "0");
                guests.add(guestView);
            }
        }
        view.add("guests", guests);
        return view;
    }

    /** The speaker with the activities they present. */
    private static JsonObject speaker(Store store, JsonObject speaker) {
        JsonObject view = Store.copy(speaker);
        JsonArray activities = new JsonArray();
        for (JsonObject bound : store.where("activitySpeakers", "speakerID", Store.s(speaker, "speakerID"))) {
            JsonObject activity = store.first("activities", "activityID", Store.s(bound, "activityID"));
            if (activity != null)
                activities.add(Store.copy(activity));
        }
        view.add("activities", activities);
        return view;
    }

    static Comparator<JsonObject> byText(final String key) {
        return new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Store.fold(Store.s(a, key)).compareTo(Store.fold(Store.s(b, key)));
            }
        };
    }
}
