/*
 * The event server stand-in's sponsor actions (the app's SponsorService, and a lecture's sponsors): the
 * sponsors by category, and the leads a sponsor collects by scanning attendees.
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

class SponsorActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q [tokenID], eventID, or activityID (a lecture's sponsors): one entry per category that has
        // sponsors, by index: {index, category, sponsors}.
        server.on("sponsor.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.userIfAny();
                JsonObject activity = r.get("activityID") == null ? null : ActivityActions.activity(r);
                String eventID = activity == null ? Store.s(r.event(), "eventID") : Store.s(activity, "eventID");
                List<JsonObject> categories = new ArrayList<JsonObject>(store.where("categories", "eventID", eventID));
                Collections.sort(categories, EventActions.byNumber("index"));
                JsonArray groups = new JsonArray();
                for (JsonObject category : categories) {
                    List<JsonObject> sponsors = new ArrayList<JsonObject>();
                    for (JsonObject sponsor : store.where("sponsors", "eventID", eventID, "category", Store.s(category, "index")))
                        if (activity == null || store.first("activitySponsors", "activityID", Store.s(activity, "activityID"),
                                "sponsorID", Store.s(sponsor, "sponsorID")) != null)
                            sponsors.add(sponsor);
                    if (sponsors.isEmpty())
                        continue;
                    Collections.sort(sponsors, EventActions.byNumber("position"));
                    JsonObject group = new JsonObject();
                    group.addProperty("index", Store.toInt(Store.s(category, "index"), 0));
                    group.addProperty("category", Store.s(category, "name"));
                    group.add("sponsors", EventActions.copies(sponsors));
                    groups.add(group);
                }
                return groups;
            }
        });

        // Q tokenID, eventID, qrCode; F source, rating, notes: the attendee with that code becomes a lead
        // of the user's sponsor, or the lead's rating and notes change. Sponsors and staff only (403); an
        // unknown code is 404.
        server.on("sponsor.lead.create", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                JsonObject mine = r.enrolment(user, event);
                if ((Store.level(Store.s(mine, Store.ROLE)) & (1 | 2 | 4)) == 0)
                    throw new Failure(403, "only sponsors and staff collect leads");
                String eventID = Store.s(event, "eventID");
                JsonObject scanned = Request.found(store.first("enrolments", "eventID", eventID, "qrCode", r.require("qrCode")), "attendee");
                JsonObject lead = store.first("leads", "eventID", eventID, "collectorID", Store.s(user, "personID"),
                        "personID", Store.s(scanned, "personID"));
                if (lead == null) {
                    lead = new JsonObject();
                    lead.addProperty("eventID", eventID);
                    lead.addProperty("sponsorID", Store.s(mine, "sponsorID"));
                    lead.addProperty("collectorID", Store.s(user, "personID"));
                    lead.addProperty("personID", Store.s(scanned, "personID"));
                    lead.addProperty("date", String.valueOf(Store.now()));
                    store.insert("leads", "leadID", lead);
                }
                lead.addProperty("source", r.get("source") == null ? "" : r.get("source"));
                lead.addProperty("rating", r.get("rating") == null ? "0" : r.get("rating"));
                lead.addProperty("notes", r.get("notes") == null ? "" : r.get("notes"));
                return Store.copy(lead);
            }
        });
    }
}
