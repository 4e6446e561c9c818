/*
 * The event server stand-in's comment actions (the app's CommentService and Comment model): the comments
 * of an activity or of a feed post, their moderation, and writing and removing one.
 */
package eventserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class CommentActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q tokenID, activityID or feedID (a post's comments), selection (all: the staff see every comment;
        // approved+me: the approved ones and the user's own), [limit], [offset]: newest first.
        server.on("comment.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                String key = r.get("feedID") != null ? "feedID" : "activityID";
                JsonObject activity = key.equals("feedID") ? FeedActions.post(store, r, user) : ActivityActions.activity(r);
                boolean all = "all".equals(r.get("selection")) && isStaff(store, user, activity);
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject comment : store.where("comments", key, Store.s(activity, key)))
                    if (all || Store.s(comment, "approved").equals("1")
                            || Store.s(comment, "personID").equals(Store.s(user, "personID")))
                        found.add(store.authored(comment));
                Collections.sort(found, Collections.reverseOrder(EventActions.byNumber("date")));
                return r.page(found);
            }
        });

        // Q tokenID, commentID, key (approved: the staff; text: the author); F value.
        server.on("comment.edit", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject comment = Request.found(store.first("comments", "commentID", r.require("commentID")), "comment");
                JsonObject activity = target(store, comment);
                String key = r.require("key");
                if (key.equals("approved")) {
                    if (!isStaff(store, user, activity))
                        throw new Failure(403, "only the event's staff may approve");
                } else if (key.equals("text")) {
                    if (!Store.s(comment, "personID").equals(Store.s(user, "personID")))
                        throw new Failure(403, "only the author may change the text");
                } else {
                    throw new Failure(406, key + " cannot be changed");
                }
                comment.addProperty(key, r.require("value"));
                return store.authored(comment);
            }
        });

        // Q tokenID, activityID or feedID; F text: a new comment, approved at once when the staff write it.
        server.on("comment.create", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                String key = r.get("feedID") != null ? "feedID" : "activityID";
                JsonObject activity = key.equals("feedID") ? FeedActions.post(store, r, user) : ActivityActions.activity(r);
                JsonObject comment = new JsonObject();
                comment.addProperty(key, Store.s(activity, key));
                comment.addProperty("personID", Store.s(user, "personID"));
                comment.addProperty("text", r.require("text"));
                comment.addProperty("approved", isStaff(store, user, activity) ? "1" : "0");
                comment.addProperty("date", String.valueOf(Store.now()));
                return store.authored(store.insert("comments", "commentID", comment));
            }
        });

        // Q tokenID, commentID: removes the comment (its author or the staff).
        server.on("comment.remove", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject comment = Request.found(store.first("comments", "commentID", r.require("commentID")), "comment");
                JsonObject activity = target(store, comment);
                if (!Store.s(comment, "personID").equals(Store.s(user, "personID")) && !isStaff(store, user, activity))
                    throw new Failure(403, "only the author or the staff may remove it");
                store.remove("comments", Collections.singletonList(comment));
                return store.authored(comment);
            }
        });
    }

    /** The post or the activity that the comment is on. */
    private static JsonObject target(Store store, JsonObject comment) {
        return comment.has("feedID") ? store.first("feed", "feedID", Store.s(comment, "feedID"))
                : store.first("activities", "activityID", Store.s(comment, "activityID"));
    }

    /** Whether the user is admin or staff of the activity's (or the post's) event. */
    static boolean isStaff(Store store, JsonObject user, JsonObject activity) {
        JsonObject enrolment = store.first("enrolments", "eventID", Store.s(activity, "eventID"),
                "personID", Store.s(user, "personID"));
        return enrolment != null && Store.isStaff(enrolment);
    }
}
