/*
 * The event server stand-in's actions on the user's own traces (the app's Person model and
 * TrackingService): the linked Facebook account, the people the user marks as favorites, and the
 * screens and items the user saw.
 */
package eventserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class ProfileActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q tokenID, facebookToken: links the Facebook account to the user (facebook.signIn then finds
        // the user by it). A token of another account is 406.
        server.on("facebook.update", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject holder = store.first("people", "facebookToken", r.require("facebookToken"));
                if (holder != null && holder != user)
                    throw new Failure(406, "this Facebook account is linked to another account");
                user.addProperty("facebookToken", r.get("facebookToken"));
                return store.person(user);
            }
        });

        // Q tokenID, eventID, personID, source: the person becomes a favorite of the user in the event.
        server.on("person.favorite.bind", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject enrolment = favoriteTarget(r, user);
                if (favorites(r, user).isEmpty()) {
                    JsonObject favorite = new JsonObject();
                    favorite.addProperty("eventID", Store.s(enrolment, "eventID"));
                    favorite.addProperty("personID", Store.s(user, "personID"));
                    favorite.addProperty("favoriteID", Store.s(enrolment, "personID"));
                    favorite.addProperty("source", r.get("source") == null ? "" : r.get("source"));
                    store.table("favorites").add(favorite);
                }
                return favoriteView(store, enrolment, user);
            }
        });

        // Q tokenID, eventID, personID, source: the person is no longer a favorite (none is 404).
        server.on("person.favorite.dismiss", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject enrolment = favoriteTarget(r, user);
                List<JsonObject> favorites = favorites(r, user);
                if (favorites.isEmpty())
                    throw new Failure(404, "not a favorite");
                store.remove("favorites", favorites);
                return favoriteView(store, enrolment, user);
            }
        });

        // Q tokenID; F content = [{eventID, target, targetID, date}...]: kept; answers {count}.
        server.on("tracking.create", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                int count = 0;
                for (JsonElement item : PersonActions.parseArray(r.require("content"))) {
                    if (!item.isJsonObject())
                        throw new Failure(409, "content holds a non-object");
                    JsonObject trace = Store.copy(item.getAsJsonObject());
                    trace.addProperty("personID", Store.s(user, "personID"));
                    store.table("tracking").add(trace);
                    count++;
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("count", count);
                return answer;
            }
        });
    }

    /** Whether the user marked the person as a favorite in the event: "1" or "0". */
    static String isFavorite(Store store, JsonObject user, String eventID, String personID) {
        return store.first("favorites", "eventID", eventID, "personID", Store.s(user, "personID"), "favoriteID", personID) == null ? "0" : "1";
    }

    /** The enrolment of the person that personID names; the user must be in the event (403). */
    private static JsonObject favoriteTarget(Request r, JsonObject user) throws Failure {
        JsonObject event = r.event();
        r.enrolment(user, event);
        return PersonActions.attendee(r.store, event, r.require("personID"));
    }

    private static List<JsonObject> favorites(Request r, JsonObject user) throws Failure {
        return r.store.where("favorites", "eventID", r.require("eventID"), "personID", Store.s(user, "personID"),
                "favoriteID", r.require("personID"));
    }

    private static JsonObject favoriteView(Store store, JsonObject enrolment, JsonObject user) {
        String personID = Store.s(enrolment, "personID");
        JsonObject view = store.eventPerson(store.first("people", "personID", personID), enrolment);
        view.addProperty("favorite", isFavorite(store, user, Store.s(enrolment, "eventID"), personID));
        return view;
    }
}
