/*
 * The event server stand-in's event actions (the app's EventService, and the event's ads): events of the
 * company, an event's tool, tags, badges, printer, placeholders, lists, and enrolment by access code or
 * by the registration form.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class EventActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q [tokenID], eventID: the event, with the user's standing in it.
        server.on("event.get", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.userIfAny();
                return store.event(r.event(), user);
            }
        });

        // Q companyID, [tokenID], [name], [dateBegin], [dateEnd], [limit], [offset]: the company's public
        // events, those entered by access code and the user's own, which match the name and end after
        // dateBegin and begin before dateEnd, by date (pos is the place in that order).
        server.on("company.event.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.company();
                JsonObject user = r.userIfAny();
                long from = Store.toLong(r.get("dateBegin") == null ? "" : r.get("dateBegin"), Long.MIN_VALUE);
                long to = Store.toLong(r.get("dateEnd") == null ? "" : r.get("dateEnd"), Long.MAX_VALUE);
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject event : store.table("events")) {
                    boolean visible = Store.s(event, "public").equals("1") || !Store.s(event, "accessCode").isEmpty()
                            || (user != null
                            && store.first("enrolments", "eventID", Store.s(event, "eventID"),
                            "personID", Store.s(user, "personID")) != null);
                    if ((r.get("companyID") == null || Store.s(event, "companyID").equals(r.get("companyID")))
                            && visible && Store.matches(event, r.get("name"), "name", "nickname")
                            && Store.toLong(Store.s(event, "dateEnd"), 0) >= from
                            && Store.toLong(Store.s(event, "dateBegin"), 0) <= to)
                        found.add(store.event(event, user));
                }
                Collections.sort(found, byNumber("dateBegin"));
                for (int i = 0; i < found.size(); i++)
                    found.get(i).addProperty("pos", String.valueOf(i));
                return r.page(found);
            }
        });

        // Q tokenID, eventID: the user's badges in the event (per tab, the count of news not seen yet).
        server.on("person.badge.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                return copies(store.where("badges", "eventID", Store.s(r.event(), "eventID"),
                        "personID", Store.s(user, "personID")));
            }
        });

        // Q eventID: the event's tool settings.
        server.on("event.tool.get", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                return Store.copy(Request.found(store.first("eventTools", "eventID", Store.s(r.event(), "eventID")), "event tool"));
            }
        });

        // Q tokenID, eventID, selection=all: the event's tags.
        server.on("tag.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.user();
                return copies(store.where("tags", "eventID", Store.s(r.event(), "eventID")));
            }
        });

        // Q tokenID, eventID; F accessCode: enrols the user. A wrong access code is 403; outside the
        // enrolment period, 406.
        server.on("event.person.bind", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                JsonObject enrolment = store.first("enrolments", "eventID", Store.s(event, "eventID"),
                        "personID", Store.s(user, "personID"));
                if (enrolment == null) {
                    String accessCode = Store.s(event, "accessCode");
                    if (!accessCode.isEmpty() && !accessCode.equals(r.get("accessCode")))
                        throw new Failure(403, "wrong access code");
                    enrolment = enrol(store, event, user);
                }
                return store.eventPerson(user, enrolment);
            }
        });

        // Q eventID; F firstName, lastName, username, email, password, role, company, invite,
        // feedbackContent: a walk-in registration. A person already in the event is 406.
        server.on("form.respondRegistration", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject event = r.event();
                String email = r.require("email");
                String name = ((r.get("firstName") == null ? "" : r.get("firstName")) + " "
                        + (r.get("lastName") == null ? "" : r.get("lastName"))).trim();
                if (name.isEmpty())
                    throw new Failure(409, "missing firstName");
                JsonObject person = SignInActions.account(store, email);
                if (person == null && r.get("username") != null)
                    person = SignInActions.account(store, r.get("username"));
                if (person != null && store.first("enrolments", "eventID", Store.s(event, "eventID"),
                        "personID", Store.s(person, "personID")) != null)
                    throw new Failure(406, "e-mail already registered in this event");
                if (person == null) {
                    person = new JsonObject();
                    person.addProperty("name", name);
                    person.addProperty("username", r.get("username") == null ? email : r.get("username"));
                    person.addProperty("email", email);
                    if (r.get("password") != null)
                        person.addProperty("password", r.get("password"));
                    store.insert("people", "personID", person);
                }
                if (r.get("role") != null)
                    person.addProperty("role", r.get("role"));
                if (r.get("company") != null)
                    person.addProperty("company", r.get("company"));
                JsonObject enrolment = enrol(store, event, person);
                if (r.get("feedbackContent") != null)
                    enrolment.addProperty("feedbackContent", r.get("feedbackContent"));
                return store.eventPerson(person, enrolment);
            }
        });

        // Q tokenID, eventID: the event's badge printer settings.
        server.on("event.printer.get", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.user();
                return Store.copy(Request.found(store.first("printers", "eventID", Store.s(r.event(), "eventID")), "printer"));
            }
        });

        // Q tokenID, eventID: {"list": the ids of the people whose badge was printed}.
        server.on("event.person.printed", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.user();
                JsonArray list = new JsonArray();
                for (JsonObject enrolment : store.where("enrolments", "eventID", Store.s(r.event(), "eventID"), "printed", "1"))
                    list.add(new JsonPrimitive(Store.toInt(Store.s(enrolment, "personID"), 0)));
                JsonObject printed = new JsonObject();
                printed.add("list", list);
                return printed;
            }
        });

        // Q [tokenID], eventID, or Q companyID: the event's (or the company's own) texts, each a type and
        // a value.
        server.on("placeholder.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.userIfAny();
                if (r.get("eventID") != null)
                    return copies(store.where("placeholders", "eventID", Store.s(r.event(), "eventID")));
                r.company();
                return copies(store.where("placeholders", "companyID", r.require("companyID"), "eventID", ""));
            }
        });

        // Q tokenID, eventID: the event's guest lists.
        server.on("list.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.user();
                return copies(store.where("lists", "eventID", Store.s(r.event(), "eventID")));
            }
        });

        // Q eventID: the event's ads.
        server.on("ad.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                return copies(store.where("ads", "eventID", Store.s(r.event(), "eventID")));
            }
        });
    }

    /** Enrols the person as an attendee; outside the event's enrolment period this is 406. */
    static JsonObject enrol(Store store, JsonObject event, JsonObject person) throws Failure {
        long now = Store.now();
        if (now < Store.toLong(Store.s(event, "enrollmentBegin"), Long.MIN_VALUE)
                || now > Store.toLong(Store.s(event, "enrollmentEnd"), Long.MAX_VALUE))
            throw new Failure(406, "registration for this event is closed");
        JsonObject enrolment = new JsonObject();
        enrolment.addProperty("eventID", Store.s(event, "eventID"));
        enrolment.addProperty("personID", Store.s(person, "personID"));
        enrolment.addProperty(Store.ROLE, "attendee");
        enrolment.addProperty("approved", "1");
        enrolment.addProperty("qrCode", Store.randomHex(8));
        store.table("enrolments").add(enrolment);
        return enrolment;
    }

    static JsonArray copies(List<JsonObject> records) {
        JsonArray array = new JsonArray();
        for (JsonObject record : records)
            array.add(Store.copy(record));
        return array;
    }

    static Comparator<JsonObject> byNumber(final String key) {
        return new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                long x = Store.toLong(Store.s(a, key), 0);
                long y = Store.toLong(Store.s(b, key), 0);
                return x < y ? -1 : (x == y ? 0 : 1);
            }
        };
    }
}
