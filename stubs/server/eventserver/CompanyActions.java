/*
 * The event server stand-in's company actions (the app's CompanyService and LinkService): the companies,
 * the company, its Tool or an event's, and its menu links. None needs a token.
 */
package eventserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class CompanyActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q companyID: the company (shortName, agreement ...). Unknown is 404.
        server.on("company.get", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                return Store.copy(company(r));
            }
        });

        // Every company (companyID, name), for the company selector.
        server.on("company.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                return EventActions.copies(store.table("companies"));
            }
        });

        // Q companyID, [eventID]: the event's Tool (feature flags and tabs), or without an event the
        // company's own.
        server.on("company.tool.get", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                String companyID = Store.s(company(r), "companyID");
                String eventID = r.get("eventID") == null ? "" : Store.s(r.event(), "eventID");
                return Store.copy(Request.found(store.first("tools", "companyID", companyID, "eventID", eventID), "tool"));
            }
        });

        // Q companyID: the company's links for the menu.
        server.on("link.find", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                return EventActions.copies(store.where("links", "companyID", Store.s(company(r), "companyID")));
            }
        });
    }

    /** The company named by companyID: missing is 409, unknown 404. */
    private static JsonObject company(Request r) throws Failure {
        return Request.found(r.store.first("companies", "companyID", r.require("companyID")), "company");
    }
}
