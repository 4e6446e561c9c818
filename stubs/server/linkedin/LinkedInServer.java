/*
 * Stand-in for LinkedIn, the sign-in provider, an outside service: a small HTTP server on 127.0.0.1 with
 * its members and the one app registered with it (below). It signs a member in on the authorization page
 * and issues a code for the app's redirect, exchanges that code once for an access token, and answers the
 * profile and e-mail reads for the member and scope that the token was issued for.
 */
package linkedin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import eventserver.EventServer;

public class LinkedInServer {

    /** Members: id, first name, last name, e-mail, password. */
    private static final String[][] MEMBERS = {
            {"cC7qL2xa", "Carla", "Costa", "carla@example.com", "carla-in"},
            {"eV4mK9tb", "Eva", "Lima", "eva.lima@example.org", "eva-in"},
    };

    /** The registered app: client id, client secret, redirect URL. */
    private static final String[] APP = {"YOUR_LINKEDIN_CLIENT_ID", "YOUR_LINKEDIN_CLIENT_SECRET", "https://app.example/"};

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Issued codes and tokens, for the registered app: each maps to {member index, scope}. */
    private final Map<String, String[]> codes = new HashMap<String, String[]>();
    private final Map<String, String[]> tokens = new HashMap<String, String[]>();
    private HttpServer http;

    /** Starts a server that has issued nothing yet; port 0 takes a free port. */
    public static LinkedInServer start(int port) {
        final LinkedInServer server = new LinkedInServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        server.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.serve(exchange);
            }
        });
        server.http.start();
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        EventServer.parse(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()))
            EventServer.parse(new String(EventServer.readAll(exchange.getRequestBody()), "UTF-8"), params);
        String path = exchange.getRequestURI().getPath();
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String[] token = bearer == null || !bearer.startsWith("Bearer ") ? null : tokens.get(bearer.substring(7));

        if (path.equals("/uas/oauth2/authorization")) {
            authorize(exchange, params);
        } else if (path.equals("/oauth/v2/accessToken")) {
            String[] code = codes.remove(params.get("code") == null ? "" : params.get("code"));
            if (!APP[0].equals(params.get("client_id")) || !APP[1].equals(params.get("client_secret")))
                send(exchange, 401, error("invalid_client"));
            else if (!"authorization_code".equals(params.get("grant_type")) || code == null
                    || !APP[2].equals(params.get("redirect_uri")))
                send(exchange, 400, error("invalid_grant"));
            else {
                String accessToken = random();
                tokens.put(accessToken, code);
                JsonObject body = new JsonObject();
                body.addProperty("access_token", accessToken);
                body.addProperty("expires_in", 5184000);
                send(exchange, 200, body);
            }
        } else if (path.equals("/v2/me") && granted(token, "r_liteprofile")) {
            String[] member = MEMBERS[Integer.parseInt(token[0])];
            JsonObject body = new JsonObject();
            body.addProperty("id", member[0]);
            body.addProperty("localizedFirstName", member[1]);
            body.addProperty("localizedLastName", member[2]);
            send(exchange, 200, body);
        } else if (path.equals("/v2/emailAddress") && "members".equals(params.get("q")) && granted(token, "r_emailaddress")) {
            JsonObject handle = new JsonObject();
            handle.addProperty("emailAddress", MEMBERS[Integer.parseInt(token[0])][3]);
            JsonObject element = new JsonObject();
            element.addProperty("handle", "urn:li:emailAddress:" + token[0]);
            element.add("handle~", handle);
            JsonArray elements = new JsonArray();
            elements.add(element);
            JsonObject body = new JsonObject();
            body.add("elements", elements);
            send(exchange, 200, body);
        } else if (path.startsWith("/v2/")) {
            send(exchange, token == null ? 401 : 403, error(token == null ? "invalid_token" : "access_denied"));
        } else {
            send(exchange, 404, error("not_found"));
        }
    }

    /**
     * The authorization page, with the member's sign-in (session_key, session_password) sent to it: the
     * browser goes back to the app's redirect with a new code and the state it was given.
     */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!"code".equals(params.get("response_type")) || !APP[0].equals(params.get("client_id"))
                || !APP[2].equals(params.get("redirect_uri"))) {
            send(exchange, 400, error("invalid_request"));
            return;
        }
        for (int i = 0; i < MEMBERS.length; i++) {
            if (MEMBERS[i][3].equalsIgnoreCase(String.valueOf(params.get("session_key")))
                    && MEMBERS[i][4].equals(params.get("session_password"))) {
                String code = random();
                String scope = params.get("scope") == null ? "" : params.get("scope");
                codes.put(code, new String[]{String.valueOf(i), scope});
                String location = APP[2] + "?code=" + code;
                if (params.get("state") != null)
                    location += "&state=" + URLEncoder.encode(params.get("state"), "UTF-8");
                exchange.getResponseHeaders().set("Location", location);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
        }
        send(exchange, 401, error("wrong e-mail or password"));
    }

    private static boolean granted(String[] token, String scope) {
        return token != null && Arrays.asList(token[1].split(" ")).contains(scope);
    }

    private static String random() {
        return new BigInteger(160, RANDOM).toString(36);
    }

    private static JsonObject error(String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
