/*
 * The event server stand-in's event content (the app's FeedService, PhotoService, LodgingService,
 * MaterialsService, NotificationService, GamingService and EventBeaconService, and the Photo model):
 * lists of the event's records, which need the user's place in the event (403) unless said otherwise, and
 * the user's answer to an invitation to a lodging's room.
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

class ContentActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q tokenID, eventID, [limit], [offset]: the approved posts and the user's own (the staff see the waiting
        // ones too, to approve them), newest first, each with its author's name, image and headline, and its
        // likes and comments.
        server.on("feed.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                boolean staff = Store.isStaff(r.enrolment(user, event));
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject post : store.where("feed", "eventID", Store.s(event, "eventID")))
                    if (staff || Store.s(post, "approved").equals("1") || Store.s(post, "personID").equals(Store.s(user, "personID")))
                        found.add(FeedActions.view(store, post, user));
                return r.page(newestFirst(found));
            }
        });

        // Q [tokenID], eventID, [limit], [offset]: the event's photos, newest first.
        server.on("photo.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.userIfAny();
                return r.page(newestFirst(copies(store.where("photos", "eventID", Store.s(r.event(), "eventID")))));
            }
        });

        // Q tokenID, eventID; F url: a new photo of the event.
        server.on("photo.create", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = enrolled(r, user);
                JsonObject photo = new JsonObject();
                photo.addProperty("eventID", Store.s(event, "eventID"));
                photo.addProperty("personID", Store.s(user, "personID"));
                photo.addProperty("url", r.require("url"));
                photo.addProperty("date", String.valueOf(Store.now()));
                return Store.copy(store.insert("photos", "photoID", photo));
            }
        });

        // Q tokenID, eventID: the hotels of the event where the user has a room or is invited to one, each
        // with the room, the user's status in it (added, invited, confirmed, rejected) and the roommates.
        server.on("lodging.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject lodging : store.where("lodgings", "eventID", Store.s(enrolled(r, user), "eventID"))) {
                    JsonObject place = store.first("lodgingPeople", "lodgingID", Store.s(lodging, "lodgingID"), "personID", Store.s(user, "personID"));
                    if (place != null)
                        found.add(lodging(store, lodging, place));
                }
                return EventActions.copies(found);
            }
        });

        // Q tokenID, lodgingID: the user accepts (confirm) or refuses (reject) the invitation to a room; 409
        // when the user is not invited there.
        for (final String answer : new String[]{"confirm", "reject"}) {
            server.on("lodging.person." + answer, new Action() {
                @Override
                public JsonElement run(Request r) throws Failure {
                    JsonObject user = r.user();
                    JsonObject lodging = Request.found(store.first("lodgings", "lodgingID", r.require("lodgingID")), "lodging");
                    JsonObject place = store.first("lodgingPeople", "lodgingID", Store.s(lodging, "lodgingID"), "personID", Store.s(user, "personID"));
                    if (place == null || !Store.s(place, "status").equals("invited"))
                        throw new Failure(409, "no invitation to this lodging");
                    place.addProperty("status", answer.equals("confirm") ? "confirmed" : "rejected");
                    return lodging(store, lodging, place);
                }
            });
        }

        // Q tokenID, eventID, [activityID]: the event's materials, or the activity's.
        server.on("material.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                String eventID = Store.s(enrolled(r, r.user()), "eventID");
                if (r.get("activityID") == null)
                    return EventActions.copies(store.where("materials", "eventID", eventID));
                return EventActions.copies(store.where("materials", "eventID", eventID,
                        "activityID", Store.s(ActivityActions.activity(r), "activityID")));
            }
        });

        // Q tokenID, eventID: the event's notifications to everyone and to the user, newest first.
        server.on("notification.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject note : store.where("notifications", "eventID", Store.s(enrolled(r, user), "eventID")))
                    if (Store.s(note, "personID").isEmpty() || Store.s(note, "personID").equals(Store.s(user, "personID")))
                        found.add(Store.copy(note));
                return r.page(newestFirst(found));
            }
        });

        // Q tokenID, eventID: the event's gamification tasks.
        server.on("gamification.task.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                return EventActions.copies(store.where("gamificationTasks", "eventID", Store.s(enrolled(r, r.user()), "eventID")));
            }
        });

        // Q tokenID, eventID: the event's beacons.
        server.on("event.beacon.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                return EventActions.copies(store.where("beacons", "eventID", Store.s(enrolled(r, r.user()), "eventID")));
            }
        });
    }

    /** The hotel with the user's room and status, and the others in that room who did not refuse it. */
    private static JsonObject lodging(Store store, JsonObject lodging, JsonObject place) {
        JsonObject view = Store.copy(lodging);
        view.addProperty("room", Store.s(place, "room"));
        view.addProperty("status", Store.s(place, "status"));
        JsonArray roommates = new JsonArray();
        for (JsonObject other : store.where("lodgingPeople", "lodgingID", Store.s(lodging, "lodgingID"), "room", Store.s(place, "room")))
            if (other != place && !Store.s(other, "status").equals("rejected"))
                roommates.add(Store.s(store.first("people", "personID", Store.s(other, "personID")), "name"));
        view.add("roommates", roommates);
        return view;
    }

    /** The event named by eventID (404), which the user must be in (403). */
    private static JsonObject enrolled(Request r, JsonObject user) throws Failure {
        JsonObject event = r.event();
        r.enrolment(user, event);
        return event;
    }

    private static List<JsonObject> copies(List<JsonObject> records) {
        List<JsonObject> copies = new ArrayList<JsonObject>();
        for (JsonObject record : records)
            copies.add(Store.copy(record));
        return copies;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> records) {
        Collections.sort(records, Collections.reverseOrder(EventActions.byNumber("date")));
        return records;
    }
}
