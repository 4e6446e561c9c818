/*
 * The event server stand-in's checks before entering an event (the app's Event model): the access code
 * of a closed event, and the ticket. Tickets are bought on an outside ticket service, which is not here:
 * as its stand-in, no ticket is ever paid, so a ticket check always answers status "unpaid".
 */
package eventserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class AccessActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q tokenID, eventID; F accessCode: the event when the code is its code (or it has none); a wrong
        // code is 403. It enrols no one (event.person.bind does).
        server.on("event.checkAccessCode", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                JsonObject event = r.event();
                String accessCode = Store.s(event, "accessCode");
                if (!accessCode.isEmpty() && !accessCode.equals(r.require("accessCode")))
                    throw new Failure(403, "wrong access code");
                return store.event(event, user);
            }
        });

        // Q tokenID, eventID; F ebToken or code: {eventID, status, ebToken}. status is "unpaid" (see above);
        // ebToken is the one sent, or a new one.
        server.on("event.ticket", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.user();
                JsonObject ticket = new JsonObject();
                ticket.addProperty("eventID", Store.s(r.event(), "eventID"));
                ticket.addProperty("status", "unpaid");
                ticket.addProperty("ebToken", r.get("ebToken") == null ? Store.randomHex(12) : r.get("ebToken"));
                return ticket;
            }
        });
    }
}
