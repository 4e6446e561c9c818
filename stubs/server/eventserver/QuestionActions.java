/*
 * The event server stand-in's question list and votes (the app's QuestionService); asking, approving
 * and removing a question are in ActivityActions.
 */
package eventserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class QuestionActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q tokenID, activityID, selection (all: the staff see every question; approved+me: the approved
        // ones and the user's own), [limit], [offset]: newest first, each with votes and upvoted.
        server.on("question.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject activity = ActivityActions.activity(r);
                boolean all = "all".equals(r.get("selection")) && CommentActions.isStaff(store, user, activity);
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject question : store.where("questions", "activityID", Store.s(activity, "activityID")))
                    if (all || Store.s(question, "approved").equals("1")
                            || Store.s(question, "personID").equals(Store.s(user, "personID")))
                        found.add(ActivityActions.question(store, question, user));
                Collections.sort(found, Collections.reverseOrder(EventActions.byNumber("date")));
                return r.page(found);
            }
        });

        // Q tokenID, questionID: the user's vote. A second vote is 406.
        server.on("question.upvote", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject question = question(r);
                if (vote(store, question, user) != null)
                    throw new Failure(406, "already voted");
                JsonObject vote = new JsonObject();
                vote.addProperty("questionID", Store.s(question, "questionID"));
                vote.addProperty("personID", Store.s(user, "personID"));
                store.table("questionVotes").add(vote);
                return ActivityActions.question(store, question, user);
            }
        });

        // Q tokenID, questionID: takes the user's vote back. No vote is 406.
        server.on("question.downvote", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject question = question(r);
                JsonObject vote = vote(store, question, user);
                if (vote == null)
                    throw new Failure(406, "not voted");
                store.remove("questionVotes", Collections.singletonList(vote));
                return ActivityActions.question(store, question, user);
            }
        });
    }

    private static JsonObject question(Request r) throws Failure {
        return Request.found(r.store.first("questions", "questionID", r.require("questionID")), "question");
    }

    private static JsonObject vote(Store store, JsonObject question, JsonObject user) {
        return store.first("questionVotes", "questionID", Store.s(question, "questionID"), "personID", Store.s(user, "personID"));
    }
}
