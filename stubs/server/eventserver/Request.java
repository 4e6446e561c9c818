/*
 * One request to the event server stand-in: its query and form parameters together, and the checks that
 * the actions share (token, event, enrolment, paging).
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import eventserver.EventServer.Failure;

class Request {

    final Store store;
    private final Map<String, String> params;

    Request(Store store, Map<String, String> params) {
        this.store = store;
        this.params = params;
    }

    /** The parameter, or null when it is missing or empty. */
    String get(String name) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? null : value;
    }

    /** The parameter; missing or empty is 409, as the app reads it (empty fields). */
    String require(String name) throws Failure {
        String value = get(name);
        if (value == null)
            throw new Failure(409, "missing " + name);
        return value;
    }

    int getInt(String name, int fallback) {
        String value = get(name);
        return value == null ? fallback : Store.toInt(value, fallback);
    }

    /** The person whose token came in tokenID: missing or unknown is 401. */
    JsonObject user() throws Failure {
        String token = get("tokenID");
        JsonObject person = token == null ? null : store.personByToken(token);
        if (person == null)
            throw new Failure(401, token == null ? "missing tokenID" : "unknown tokenID");
        return person;
    }

    /** The signed-in person when a tokenID came, else null. */
    JsonObject userIfAny() throws Failure {
        return get("tokenID") == null ? null : user();
    }

    /** The event named by eventID: unknown is 404. */
    JsonObject event() throws Failure {
        return found(store.first("events", "eventID", require("eventID")), "event");
    }

    /** The user's enrolment in the event: none is 403. */
    JsonObject enrolment(JsonObject user, JsonObject event) throws Failure {
        JsonObject enrolment = store.first("enrolments", "eventID", Store.s(event, "eventID"),
                "personID", Store.s(user, "personID"));
        if (enrolment == null)
            throw new Failure(403, "not enrolled in this event");
        return enrolment;
    }

    /** The user's enrolment as admin or staff of the event: anything else is 403. */
    JsonObject staff(JsonObject user, JsonObject event) throws Failure {
        JsonObject enrolment = enrolment(user, event);
        if (!Store.isStaff(enrolment))
            throw new Failure(403, "only the event's staff may do this");
        return enrolment;
    }

    /** The company named by companyID, when one came: another company is 404. */
    void company() throws Failure {
        String companyID = get("companyID");
        if (companyID != null)
            found(store.first("companies", "companyID", companyID), "company");
    }

    /** The records from offset on, at most limit of them. */
    JsonArray page(List<JsonObject> records) {
        int offset = Math.max(0, getInt("offset", 0));
        int limit = getInt("limit", Integer.MAX_VALUE);
        JsonArray page = new JsonArray();
        for (int i = offset; i < records.size() && page.size() < limit; i++)
            page.add(records.get(i));
        return page;
    }

    static JsonObject found(JsonObject record, String what) throws Failure {
        if (record == null)
            throw new Failure(404, what + " not found");
        return record;
    }
}
