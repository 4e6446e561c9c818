/*
 * The event server stand-in's person actions (the app's PersonService): the account, the people of an
 * event, their enrolment, badge printing, devices, tags, chats, ranking, voucher and guest lists.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class PersonActions {

    /** Keys that no edit changes. */
    static final List<String> FIXED_KEYS = Arrays.asList("personID", "eventID", "username", "level", "tags", Store.ROLE);
    /** Keys of an event's attendee that belong to the enrolment, not to the account. */
    static final List<String> ENROLMENT_KEYS = Arrays.asList("private", "rsvp", "filled", "favorite");
    /** Enrolment keys that only the event's staff change (as any other key the enrolment holds). */
    static final List<String> STAFF_KEYS = Arrays.asList("approved", "present", "printed", "nfc", "qrCode");

    static void register(EventServer server) {
        final Store store = server.store;

        // Q tokenID, eventID, personID; F date: the person's badge was printed. Staff only.
        server.on("event.person.print", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                r.staff(user, event);
                JsonObject enrolment = attendee(store, event, r.require("personID"));
                enrolment.addProperty("printed", "1");
                enrolment.addProperty("printedDate", r.get("date") == null ? String.valueOf(Store.now()) : r.get("date"));
                return store.eventPerson(store.first("people", "personID", r.get("personID")), enrolment);
            }
        });

        // Q tokenID, eventID, selection (approved | downloaded | all), [query], [queryKey], [limit], [offset],
        // [mode=printer with withoutRoot=true: a raw list headed by {"count": n}]: the event's people by name.
        // Private people are seen only by themselves and the staff.
        server.on("event.person.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                boolean staff = Store.isStaff(r.enrolment(user, event));
                String selection = r.get("selection") == null ? "all" : r.get("selection");
                String queryKey = r.get("queryKey");
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject enrolment : store.where("enrolments", "eventID", Store.s(event, "eventID"))) {
                    JsonObject person = store.first("people", "personID", Store.s(enrolment, "personID"));
                    boolean self = person == user;
                    if (person == null
                            || (selection.equals("approved") && !Store.s(enrolment, "approved").equals("1"))
                            || (Store.s(enrolment, "private").equals("1") && !self && !staff)
                            || (selection.equals("downloaded") && !downloaded(person)))
                        continue;
                    JsonObject view = store.eventPerson(person, enrolment);
                    view.addProperty("favorite", ProfileActions.isFavorite(store, user, Store.s(event, "eventID"), Store.s(person, "personID")));
                    boolean match = queryKey == null ? Store.matches(view, r.get("query"), "name", "email", "username")
                            : Store.matches(view, r.get("query"), queryKey);
                    if (match)
                        found.add(view);
                }
                Collections.sort(found, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Store.fold(Store.s(a, "name")).compareTo(Store.fold(Store.s(b, "name")));
                    }
                });
                JsonArray page = r.page(found);
                if ("printer".equals(r.get("mode")) && "true".equals(r.get("withoutRoot"))) {
                    JsonObject header = new JsonObject();
                    header.addProperty("count", found.size());
                    JsonArray headed = new JsonArray();
                    headed.add(header);
                    headed.addAll(page);
                    return headed;
                }
                return page;
            }
        });

        // Q tokenID, eventID, [personID], [limit], [offset]: the user's chats in the event (with personID,
        // the thread between the user and that person), newest first.
        server.on("chat.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                r.enrolment(user, event);
                String me = Store.s(user, "personID");
                String other = r.get("personID");
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject chat : store.where("chats", "eventID", Store.s(event, "eventID")))
                    if ((Store.s(chat, "senderID").equals(me) && (other == null || Store.s(chat, "receiverID").equals(other)))
                            || (Store.s(chat, "receiverID").equals(me) && (other == null || Store.s(chat, "senderID").equals(other))))
                        found.add(Store.copy(chat));
                Collections.sort(found, Collections.reverseOrder(EventActions.byNumber("date")));
                return r.page(found);
            }
        });

        // Q tokenID, eventID, page=ranking: the event's people by points, each with their position.
        server.on("analytics.get", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                r.enrolment(user, event);
                if (!"ranking".equals(r.require("page")))
                    throw new Failure(404, "no analytics page " + r.get("page"));
                List<JsonObject> ranking = new ArrayList<JsonObject>();
                for (JsonObject enrolment : store.where("enrolments", "eventID", Store.s(event, "eventID"))) {
                    JsonObject person = store.first("people", "personID", Store.s(enrolment, "personID"));
                    JsonObject row = new JsonObject();
                    row.addProperty("personID", Store.s(person, "personID"));
                    row.addProperty("name", Store.s(person, "name"));
                    row.addProperty("image", Store.s(person, "image"));
                    row.addProperty("points", String.valueOf(Store.toInt(Store.s(enrolment, "points"), 0)));
                    ranking.add(row);
                }
                Collections.sort(ranking, Collections.reverseOrder(EventActions.byNumber("points")));
                for (int i = 0; i < ranking.size(); i++)
                    ranking.get(i).addProperty("position", String.valueOf(i + 1));
                return r.page(ranking);
            }
        });

        // Q tokenID, eventID, one of personID / email / nfc / qrCode: the attendee (the user must be in the
        // event). Q tokenID, eventID alone: the user, or an empty list when not enrolled. Q tokenID,
        // feedbackID, value: the attendee whose answer that is, in an event the user is in.
        server.on("event.person.get", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                if (r.get("feedbackID") != null) {
                    String value = r.require("value");
                    boolean enrolled = false;
                    for (JsonObject mine : store.where("enrolments", "personID", Store.s(user, "personID"))) {
                        enrolled = true;
                        for (JsonObject enrolment : store.where("enrolments", "eventID", Store.s(mine, "eventID")))
                            for (JsonElement answer : answers(enrolment))
                                if (Store.s(answer.getAsJsonObject(), "feedbackID").equals(r.get("feedbackID"))
                                        && Store.s(answer.getAsJsonObject(), "value").equalsIgnoreCase(value))
                                    return store.eventPerson(store.first("people", "personID",
                                            Store.s(enrolment, "personID")), enrolment);
                    }
                    throw new Failure(enrolled ? 404 : 403, enrolled ? "no attendee with that answer" : "not enrolled in any event");
                }
                JsonObject event = r.event();
                String eventID = Store.s(event, "eventID");
                if (r.get("personID") == null && r.get("email") == null && r.get("nfc") == null && r.get("qrCode") == null) {
                    JsonObject mine = store.first("enrolments", "eventID", eventID, "personID", Store.s(user, "personID"));
                    return mine == null ? new JsonArray() : store.eventPerson(user, mine);
                }
                r.enrolment(user, event);
                JsonObject enrolment;
                if (r.get("personID") != null) {
                    enrolment = attendee(store, event, r.get("personID"));
                } else if (r.get("email") != null) {
                    JsonObject person = Request.found(store.first("people", "email", r.get("email")), "person");
                    enrolment = attendee(store, event, Store.s(person, "personID"));
                } else if (r.get("nfc") != null) {
                    enrolment = Request.found(store.first("enrolments", "eventID", eventID, "nfc", r.get("nfc")), "person");
                } else {
                    enrolment = Request.found(store.first("enrolments", "eventID", eventID, "qrCode", r.get("qrCode")), "person");
                }
                JsonObject view = store.eventPerson(store.first("people", "personID", Store.s(enrolment, "personID")), enrolment);
                view.addProperty("favorite", ProfileActions.isFavorite(store, user, eventID, Store.s(enrolment, "personID")));
                return view;
            }
        });

        // Q tokenID, companyID: the user's account.
        server.on("person.get", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                r.company();
                return store.person(user);
            }
        });

        // Q tokenID, companyID; F message: a message to the organiser.
        server.on("person.sendFeedback", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                r.company();
                JsonObject message = new JsonObject();
                message.addProperty("personID", Store.s(user, "personID"));
                message.addProperty("companyID", r.get("companyID") == null ? "" : r.get("companyID"));
                message.addProperty("message", r.require("message"));
                message.addProperty("date", String.valueOf(Store.now()));
                return Store.copy(store.insert("feedbackMessages", "feedbackMessageID", message));
            }
        });

        // Q tokenID, eventID, [personID], key; F value. Or Q tokenID, eventID, [personID]; F content =
        // [{"key","value"}...]. Changes the attendee (the user, or anyone for the staff).
        server.on("event.person.operate", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                JsonObject enrolment = r.enrolment(user, event);
                boolean staff = Store.isStaff(enrolment);
                JsonObject person = user;
                if (r.get("personID") != null && !r.get("personID").equals(Store.s(user, "personID"))) {
                    r.staff(user, event);
                    enrolment = attendee(store, event, r.get("personID"));
                    person = store.first("people", "personID", r.get("personID"));
                }
                for (JsonElement change : changes(r)) {
                    String key = Store.s(change.getAsJsonObject(), "key");
                    String value = Store.s(change.getAsJsonObject(), "value");
                    if (FIXED_KEYS.contains(key) || Store.PRIVATE_PERSON_KEYS.contains(key))
                        throw new Failure(406, key + " cannot be changed");
                    boolean ofEnrolment = ENROLMENT_KEYS.contains(key) || STAFF_KEYS.contains(key) || enrolment.has(key);
                    if (ofEnrolment && !ENROLMENT_KEYS.contains(key) && !staff)
                        throw new Failure(403, "only the event's staff may change " + key);
                    if (ofEnrolment)
                        enrolment.addProperty(key, value);
                    else
                        person.addProperty(key, value);
                }
                return store.eventPerson(person, enrolment);
            }
        });

        // Q tokenID; F content = [{"key","value"}...]: changes the user's account.
        server.on("person.edit", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                for (JsonElement change : changes(r)) {
                    String key = Store.s(change.getAsJsonObject(), "key");
                    if (FIXED_KEYS.contains(key) || Store.PRIVATE_PERSON_KEYS.contains(key))
                        throw new Failure(406, key + " cannot be changed");
                    user.addProperty(key, Store.s(change.getAsJsonObject(), "value"));
                }
                return store.person(user);
            }
        });

        // Q tokenID, [clear=true]; F content = [{"tagID"}...]: binds the tags to the user, after removing
        // the user's other tags when clear is true. Answers {"tags": the user's tags}.
        server.on("person.tag.bind", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                String personID = Store.s(user, "personID");
                JsonArray content = parseArray(r.require("content"));
                List<String> tagIDs = new ArrayList<String>();
                for (JsonElement item : content) {
                    String tagID = Store.s(item.getAsJsonObject(), "tagID");
                    Request.found(store.first("tags", "tagID", tagID), "tag " + tagID);
                    tagIDs.add(tagID);
                }
                if ("true".equals(r.get("clear")))
                    store.remove("personTags", store.where("personTags", "personID", personID));
                for (String tagID : tagIDs) {
                    if (store.first("personTags", "personID", personID, "tagID", tagID) == null) {
                        JsonObject bound = new JsonObject();
                        bound.addProperty("personID", personID);
                        bound.addProperty("tagID", tagID);
                        store.table("personTags").add(bound);
                    }
                }
                JsonArray tags = new JsonArray();
                for (JsonObject bound : store.where("personTags", "personID", personID))
                    tags.add(Store.copy(store.first("tags", "tagID", Store.s(bound, "tagID"))));
                JsonObject answer = new JsonObject();
                answer.add("tags", tags);
                return answer;
            }
        });

        // Q companyID, tokenID; F model, deviceKey: the user's device gets push messages.
        server.on("person.device.bind", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                r.company();
                JsonObject device = device(r);
                if (!user.has("devices"))
                    user.add("devices", new JsonArray());
                if (!user.getAsJsonArray("devices").contains(device))
                    user.getAsJsonArray("devices").add(device);
                return device;
            }
        });

        // Q companyID, tokenID; F model, deviceKey: the device gets no more push messages.
        server.on("person.device.dismiss", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                r.company();
                JsonObject device = device(r);
                if (!user.has("devices") || !user.getAsJsonArray("devices").remove(device))
                    throw new Failure(404, "device not bound");
                return device;
            }
        });

        // Q username: whether the account exists (404 when not).
        server.on("person.verifyAccount", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject person = Request.found(SignInActions.account(store, r.require("username")), "account");
                JsonObject found = new JsonObject();
                found.addProperty("username", Store.s(person, "username"));
                return found;
            }
        });

        // Q tokenID, linkedInToken, selection=personal: links the LinkedIn member that the token reads (at
        // the address of the app's setting inevent.linkedin.url, else LinkedIn's) to the user; a member
        // linked to someone else is 406.
        server.on("linkedin.update", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                String token = r.require("linkedInToken");
                String memberID = linkedInMember(token);
                JsonObject linked = store.first("people", "linkedInID", memberID);
                if (linked != null && linked != user)
                    throw new Failure(406, "LinkedIn account linked to someone else");
                user.addProperty("linkedInToken", token);
                user.addProperty("linkedInID", memberID);
                user.addProperty("linkedIn", "https://www.linkedin.com/in/" + memberID);
                return store.person(user);
            }
        });

        // Q tokenID, eventID, [personID]: takes the person (the user, or anyone for the staff) out of the
        // event and its activities.
        server.on("event.person.dismiss", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                r.enrolment(user, event);
                String personID = r.get("personID") == null ? Store.s(user, "personID") : r.get("personID");
                if (!personID.equals(Store.s(user, "personID")))
                    r.staff(user, event);
                JsonObject enrolment = attendee(store, event, personID);
                store.remove("enrolments", Collections.singletonList(enrolment));
                for (JsonObject activity : store.where("activities", "eventID", Store.s(event, "eventID")))
                    store.remove("activityPeople", store.where("activityPeople",
                            "activityID", Store.s(activity, "activityID"), "personID", personID));
                return store.person(store.first("people", "personID", personID));
            }
        });

        // Q tokenID, eventID: the user's ticket and travel in the event.
        server.on("event.person.voucher", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject enrolment = r.enrolment(r.user(), r.event());
                JsonObject voucher = new JsonObject();
                for (String key : new String[]{"qrCode", "ticketName", "ticketEntrance", "message"})
                    voucher.addProperty(key, Store.s(enrolment, key));
                for (String key : new String[]{"flight", "shuttle", "lodging"})
                    voucher.add(key, enrolment.has(key) ? enrolment.get(key).deepCopy() : new JsonArray());
                return voucher;
            }
        });

        // Q tokenID, listID, [limit], [offset]: the people of the list's event, each with enrolled 1 when
        // on the list. Staff only.
        server.on("list.person.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject list = Request.found(store.first("lists", "listID", r.require("listID")), "list");
                JsonObject event = Request.found(store.first("events", "eventID", Store.s(list, "eventID")), "event");
                r.staff(user, event);
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject enrolment : store.where("enrolments", "eventID", Store.s(event, "eventID"))) {
                    JsonObject person = store.first("people", "personID", Store.s(enrolment, "personID"));
                    JsonObject row = new JsonObject();
                    row.addProperty("personID", Store.toInt(Store.s(person, "personID"), 0));
                    row.addProperty("name", Store.s(person, "name"));
                    row.addProperty("enrolled", store.first("listPeople", "listID", Store.s(list, "listID"),
                            "personID", Store.s(person, "personID")) == null ? 0 : 1);
                    rows.add(row);
                }
                return r.page(rows);
            }
        });
    }

    /** The person's enrolment in the event: none is 404. */
    static JsonObject attendee(Store store, JsonObject event, String personID) throws Failure {
        return Request.found(store.first("enrolments", "eventID", Store.s(event, "eventID"), "personID", personID),
                "person " + personID + " in this event");
    }

    /** The changes of an operate or edit: F content = [{"key","value"}...], or Q key with F value. */
    static JsonArray changes(Request r) throws Failure {
        if (r.get("content") != null)
            return parseArray(r.get("content"));
        JsonObject change = new JsonObject();
        change.addProperty("key", r.require("key"));
        change.addProperty("value", r.get("value") == null ? "" : r.get("value"));
        JsonArray changes = new JsonArray();
        changes.add(change);
        return changes;
    }

    static JsonArray parseArray(String json) throws Failure {
        try {
            return new JsonParser().parse(json).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Failure(409, "content is not a JSON list");
        }
    }

    /** Whether the person has the app: a device bound or a session. */
    private static boolean downloaded(JsonObject person) {
        return (person.has("devices") && person.getAsJsonArray("devices").size() > 0)
                || (person.has("tokens") && person.getAsJsonArray("tokens").size() > 0);
    }

    private static JsonArray answers(JsonObject enrolment) {
        JsonElement answers = enrolment.get("answers");
        return answers != null && answers.isJsonArray() ? answers.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject device(Request r) throws Failure {
        JsonObject device = new JsonObject();
        device.addProperty("model", r.get("model") == null ? "0" : r.get("model"));
        device.addProperty("deviceKey", r.require("deviceKey"));
        return device;
    }

    /** The id of the LinkedIn member whose access token this is; a token LinkedIn refuses is 401. */
    private static String linkedInMember(String token) throws Failure {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty("inevent.linkedin.url", "https://api.linkedin.com/") + "v2/me").openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (connection.getResponseCode() != 200)
                throw new Failure(401, "LinkedIn refused the token");
            return new JsonParser().parse(new String(EventServer.readAll(connection.getInputStream()), EventServer.UTF_8))
                    .getAsJsonObject().get("id").getAsString();
        } catch (IOException e) {
            throw new Failure(502, "LinkedIn is not reachable");
        }
    }
}
