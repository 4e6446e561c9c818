/*
 * The event server stand-in's messages (the app's Chat and News models): a chat message to another
 * attendee, marking one read, and a note from the staff to one attendee, an activity's people or the
 * whole event (found by their notification.find). The chats are listed by chat.find, in PersonActions.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class ChatActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q tokenID, eventID, personID (the receiver); F message: the stored message. Both must be in the
        // event (the user 403, the receiver 404).
        server.on("chat.create", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                r.enrolment(user, event);
                PersonActions.attendee(store, event, r.require("personID"));
                JsonObject chat = new JsonObject();
                chat.addProperty("eventID", Store.s(event, "eventID"));
                chat.addProperty("senderID", Store.s(user, "personID"));
                chat.addProperty("receiverID", r.get("personID"));
                chat.addProperty("message", r.require("message"));
                chat.addProperty("date", String.valueOf(Store.now()));
                chat.addProperty("viewed", "0");
                return Store.copy(store.insert("chats", "chatID", chat));
            }
        });

        // Q tokenID, [eventID], chatID, key=viewed; F value (1/0). Only the receiver marks it (403).
        server.on("chat.edit", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject chat = Request.found(store.first("chats", "chatID", r.require("chatID")), "chat");
                if (!"viewed".equals(r.require("key")))
                    throw new Failure(406, r.get("key") + " cannot be changed");
                if (!Store.s(chat, "receiverID").equals(Store.s(user, "personID")))
                    throw new Failure(403, "only the receiver marks a message read");
                chat.addProperty("viewed", "1".equals(r.get("value")) ? "1" : "0");
                return Store.copy(chat);
            }
        });

        // Q tokenID, eventID, [personID | activityID]; F message: a notification for that attendee, for
        // each person in that activity of the event, or else for everyone in the event. Staff only.
        server.on("news.create", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                r.staff(user, event);
                String message = r.require("message");
                if (r.get("personID") != null) {
                    PersonActions.attendee(store, event, r.get("personID"));
                    return note(store, event, r.get("personID"), message);
                }
                if (r.get("activityID") != null) {
                    JsonObject activity = ActivityActions.activity(r);
                    if (!Store.s(activity, "eventID").equals(Store.s(event, "eventID")))
                        throw new Failure(404, "activity not found in this event");
                    JsonArray notes = new JsonArray();
                    for (JsonObject bound : store.where("activityPeople", "activityID", Store.s(activity, "activityID")))
                        notes.add(note(store, event, Store.s(bound, "personID"), message));
                    return notes;
                }
                return note(store, event, "", message);
            }
        });
    }

    /** A stored notification of the event for one person, or for everyone when personID is empty. */
    private static JsonObject note(Store store, JsonObject event, String personID, String message) {
        JsonObject note = new JsonObject();
        note.addProperty("eventID", Store.s(event, "eventID"));
        note.addProperty("personID", personID);
        note.addProperty("message", message);
        note.addProperty("date", String.valueOf(Store.now()));
        return Store.copy(store.insert("notifications", "notificationID", note));
    }
}
