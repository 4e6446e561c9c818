/*
 * The event server stand-in's sign-in and account actions (the app's SignInService): password, code and
 * two-factor sign-in, recovery, the Facebook and LinkedIn sign-ins, sign-up and password change.
 */
package eventserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class SignInActions {

    static void register(EventServer server) {
        final Store store = server.store;

        // Q companyID, username, [verifyBy | code]; F password or secretCode. A two-factor account gets no
        // token until it sends the code that verifyBy sent it.
        server.on("person.signIn", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.company();
                String username = r.require("username");
                String password = r.get("password");
                String secretCode = r.get("secretCode");
                if (password == null && secretCode == null)
                    throw new Failure(409, "missing password");
                JsonObject person = account(store, username);
                if (secretCode != null) {
                    if (person == null || !secretCode.equals(Store.s(person, "sentCode")))
                        throw new Failure(401, "wrong code");
                    person.remove("sentCode");
                    return store.signedIn(person, store.issueToken(person));
                }
                if (person == null || !password.equals(Store.s(person, "password")))
                    throw new Failure(401, "wrong username or password");
                String verifyBy = r.get("verifyBy");
                if (verifyBy != null) {
                    if (!verifyBy.equals("email") && !verifyBy.equals("telephone"))
                        throw new Failure(409, "verifyBy is email or telephone");
                    person.addProperty("sentCode", Store.randomDigits(6));
                    return store.person(person);
                }
                String code = r.get("code");
                if (code != null) {
                    if (!code.equals(Store.s(person, "sentCode")))
                        throw new Failure(403, "wrong code");
                    person.remove("sentCode");
                } else if (Store.s(person, "twoFactor").equals("1")) {
                    return store.person(person);
                }
                return store.signedIn(person, store.issueToken(person));
            }
        });

        // Q username, companyID, [eventID]: sends the account a code to sign in with.
        server.on("person.sendRecovery", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.company();
                JsonObject person = Request.found(account(store, r.require("username")), "account");
                person.addProperty("sentCode", Store.randomDigits(6));
                JsonObject sent = new JsonObject();
                sent.addProperty("email", Store.s(person, "email"));
                return sent;
            }
        });

        // Q browser, facebookToken: the account that the token belongs to.
        server.on("facebook.signIn", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject person = store.first("people", "facebookToken", r.require("facebookToken"));
                if (person == null)
                    throw new Failure(401, "unknown Facebook token");
                return store.signedIn(person, store.issueToken(person));
            }
        });

        // Q browser; F id, siteStandardProfileRequestURL, firstName, lastName, headline, emailAddress,
        // pictureUrl, publicProfileUrl: the account with that LinkedIn id or e-mail, made if there is none.
        server.on("linkedin.signIn", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                String linkedInID = r.require("id");
                String email = r.get("emailAddress");
                JsonObject person = store.first("people", "linkedInID", linkedInID);
                if (person == null && email != null)
                    person = account(store, email);
                if (person == null) {
                    person = new JsonObject();
                    person.addProperty("username", email == null ? "linkedin-" + linkedInID : email);
                    person.addProperty("email", email == null ? "" : email);
                    store.insert("people", "personID", person);
                }
                String name = ((r.get("firstName") == null ? "" : r.get("firstName")) + " "
                        + (r.get("lastName") == null ? "" : r.get("lastName"))).trim();
                if (!name.isEmpty())
                    person.addProperty("name", name);
                if (r.get("headline") != null)
                    person.addProperty("headline", r.get("headline"));
                if (r.get("pictureUrl") != null)
                    person.addProperty("image", r.get("pictureUrl"));
                if (r.get("publicProfileUrl") != null)
                    person.addProperty("linkedIn", r.get("publicProfileUrl"));
                person.addProperty("linkedInID", linkedInID);
                return store.signedIn(person, store.issueToken(person));
            }
        });

        // Q companyID; F name, username, password: a new account, signed in. A taken username is 406, and
        // that account is sent a code to sign in with.
        server.on("person.create", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                r.company();
                String name = r.require("name");
                String username = r.require("username");
                String password = r.require("password");
                JsonObject existing = account(store, username);
                if (existing != null) {
                    existing.addProperty("sentCode", Store.randomDigits(6));
                    throw new Failure(406, "username already exists: a code to sign in was sent to it");
                }
                JsonObject person = new JsonObject();
                person.addProperty("name", name);
                person.addProperty("username", username);
                person.addProperty("email", username.contains("@") ? username : "");
                person.addProperty("password", password);
                store.insert("people", "personID", person);
                return store.signedIn(person, store.issueToken(person));
            }
        });

        // Q tokenID; F newPassword.
        server.on("person.changePassword", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                user.addProperty("password", r.require("newPassword"));
                return store.person(user);
            }
        });
    }

    /** The account whose username or e-mail this is (ignoring case). */
    static JsonObject account(Store store, String username) {
        for (JsonObject person : store.table("people"))
            if (Store.s(person, "username").equalsIgnoreCase(username)
                    || (!Store.s(person, "email").isEmpty() && Store.s(person, "email").equalsIgnoreCase(username)))
                return person;
        return null;
    }
}
