/*
 * The event server stand-in's feed actions (the app's FeedService): one post, writing, liking, reporting,
 * approving and removing a post. A post's likes are counted from its feedLikes records (one per person) and
 * its comments from the approved comments that carry its feedID.
 */
package eventserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class FeedActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q tokenID, feedID: the post.
        server.on("feed.get", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                return view(store, post(store, r, user), user);
            }
        });

        // Q tokenID, eventID; F text: a new text post of the user, approved at once when the staff write it.
        server.on("feed.create", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                JsonObject enrolment = r.enrolment(user, event);
                JsonObject post = new JsonObject();
                post.addProperty("eventID", Store.s(event, "eventID"));
                post.addProperty("personID", Store.s(user, "personID"));
                post.addProperty("type", "feed");
                post.addProperty("date", String.valueOf(Store.now()));
                post.addProperty("title", "");
                post.addProperty("text", r.require("text"));
                post.addProperty("approved", Store.isStaff(enrolment) ? "1" : "0");
                post.addProperty("shares", "0");
                return view(store, store.insert("feed", "feedID", post), user);
            }
        });

        // Q tokenID, feedID: the user likes the post; a second like of the same person counts once.
        server.on("feed.like", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject post = post(store, r, user);
                if (store.first("feedLikes", "feedID", Store.s(post, "feedID"), "personID", Store.s(user, "personID")) == null) {
                    JsonObject like = new JsonObject();
                    like.addProperty("feedID", Store.s(post, "feedID"));
                    like.addProperty("personID", Store.s(user, "personID"));
                    store.table("feedLikes").add(like);
                }
                return view(store, post, user);
            }
        });

        // Q tokenID, feedID: the user takes back their like.
        server.on("feed.unlike", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject post = post(store, r, user);
                store.remove("feedLikes", store.where("feedLikes", "feedID", Store.s(post, "feedID"), "personID", Store.s(user, "personID")));
                return view(store, post, user);
            }
        });

        // Q tokenID, feedID: the user reports the post to the event's staff, once.
        server.on("feed.report", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject post = post(store, r, user);
                if (store.first("feedReports", "feedID", Store.s(post, "feedID"), "personID", Store.s(user, "personID")) == null) {
                    JsonObject report = new JsonObject();
                    report.addProperty("feedID", Store.s(post, "feedID"));
                    report.addProperty("personID", Store.s(user, "personID"));
                    store.table("feedReports").add(report);
                }
                return view(store, post, user);
            }
        });

        // Q tokenID, feedID: the staff approve the post.
        server.on("feed.approve", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject post = post(store, r, user);
                r.staff(user, store.first("events", "eventID", Store.s(post, "eventID")));
                post.addProperty("approved", "1");
                return view(store, post, user);
            }
        });

        // Q tokenID, feedID: removes the post (its author or the staff).
        server.on("feed.remove", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject post = post(store, r, user);
                if (!Store.s(post, "personID").equals(Store.s(user, "personID")))
                    r.staff(user, store.first("events", "eventID", Store.s(post, "eventID")));
                store.remove("feed", Collections.singletonList(post));
                return view(store, post, user);
            }
        });
    }

    /** The post named by feedID (404), in an event the user is in (403). */
    static JsonObject post(Store store, Request r, JsonObject user) throws Failure {
        JsonObject post = Request.found(store.first("feed", "feedID", r.require("feedID")), "post");
        r.enrolment(user, store.first("events", "eventID", Store.s(post, "eventID")));
        return post;
    }

    /** The post with its author (a material keeps its file name), its counts and whether the user liked it. */
    static JsonObject view(Store store, JsonObject post, JsonObject user) {
        JsonObject view = store.authored(post);
        if (Store.s(post, "type").equals("material"))
            view.addProperty("name", Store.s(post, "name"));
        String feedID = Store.s(post, "feedID");
        view.addProperty("likes", String.valueOf(store.where("feedLikes", "feedID", feedID).size()));
        view.addProperty("liked", store.first("feedLikes", "feedID", feedID, "personID", Store.s(user, "personID")) == null ? "0" : "1");
        view.addProperty("comments", String.valueOf(store.where("comments", "feedID", feedID, "approved", "1").size()));
        return view;
    }
}
