/*
 * Stand-in for the event platform's API server, which is not here, replaced by a small working server:
 * an HTTP server on 127.0.0.1 that holds its state in memory, loaded at start from its own data file
 * (eventserver/event-server.json on the class path), and computes every answer from that state and the
 * request. Requests are "GET /?action=x.y&..." or "POST /?action=x.y&..." with a form (or multipart)
 * body; answers are {"data":[...]} or, on an error, the status code with {"error":{"message":"..."}}.
 * Uploaded files are served at GET /files/<fileID>/<name>.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventServer {

    static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * One server action. It answers a JsonObject (sent as a one-element data list) or a JsonArray (the
     * data list), or throws a Failure.
     */
    interface Action {
        JsonElement run(Request request) throws Failure;
    }

    /** An answer with an error status and message. */
    static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The table of actions by name: each group of actions adds its own in register(). */
    private final Map<String, Action> actions = new HashMap<String, Action>();
    final Store store;
    private HttpServer http;

    private EventServer() {
        store = Store.load("eventserver/event-server.json");
        SignInActions.register(this);
        EventActions.register(this);
        PersonActions.register(this);
        CommentActions.register(this);
        ActivityActions.register(this);
        ScheduleActions.register(this);
        QuestionActions.register(this);
        SponsorActions.register(this);
        CompanyActions.register(this);
        FeedbackActions.register(this);
        CheckInActions.register(this);
        ChatActions.register(this);
        ContentActions.register(this);
        FeedActions.register(this);
        AccessActions.register(this);
        ProfileActions.register(this);
        FileActions.register(this);
    }

    void on(String action, Action handler) {
        actions.put(action, handler);
    }

    /** Starts a server with a fresh copy of the data; port 0 takes a free port. */
    public static EventServer start(int port) {
        final EventServer server = new EventServer();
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
        server.http.createContext("/files/", FileActions.files(server));
        server.http.start();
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The code that the last recovery or two-factor request sent to this user (by e-mail or SMS on
     * the real platform), or null.
     */
    public String getSentCode(String username) {
        synchronized (store) {
            JsonObject person = store.first("people", "username", username);
            return person == null || !person.has("sentCode") ? null : person.get("sentCode").getAsString();
        }
    }

    /** The keys of the devices that get this user's pushes (bound and not dismissed), where the real platform sends them. */
    public List<String> getDeviceKeys(String username) {
        synchronized (store) {
            List<String> keys = new ArrayList<String>();
            JsonObject person = store.first("people", "username", username);
            if (person != null && person.has("devices"))
                for (JsonElement device : person.getAsJsonArray("devices"))
                    keys.add(device.getAsJsonObject().get("deviceKey").getAsString());
            return keys;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
                FileActions.parseMultipart(type, body, params);
            else
                parse(new String(body, UTF_8), params);
        }

        int status = 200;
        String body;
        try {
            Action action = actions.get(params.get("action"));
            if (action == null)
                throw new Failure(404, "unknown action " + params.get("action"));
            JsonElement result;
            synchronized (store) {
                result = action.run(new Request(store, params));
            }
            if ("true".equals(params.get("withoutRoot"))) {
                body = result.toString();
            } else {
                JsonArray data = new JsonArray();
                if (result.isJsonArray())
                    data = result.getAsJsonArray();
                else
                    data.add(result);
                JsonObject root = new JsonObject();
                root.add("data", data);
                body = root.toString();
            }
        } catch (Failure failure) {
            status = failure.status;
            body = error(failure.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = error(String.valueOf(e));
        }

        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject root = new JsonObject();
        root.add("error", error);
        return root.toString();
    }

    /** Adds the pairs of a query string or form body; a later pair of the same name wins. */
    public static void parse(String encoded, Map<String, String> params) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty())
            return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
