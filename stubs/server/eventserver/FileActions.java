/*
 * The event server stand-in's file upload (the app's FileService): a multipart POST whose "file" part is
 * kept in memory and served back at GET /files/<fileID>/<name> while the server runs.
 */
package eventserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eventserver.EventServer.Action;
import eventserver.EventServer.Failure;

class FileActions {

    /** Bytes kept as text one char per byte, so that a JSON record holds them unchanged. */
    static final Charset BYTES = Charset.forName("ISO-8859-1");

    private static final Pattern NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^content-type:\\s*(\\S+)");
    private static final Pattern FILE_PATH = Pattern.compile("/files/(\\d+)(/.*)?");

    static void register(final EventServer server) {
        final Store store = server.store;

        // Q tokenID; multipart part "file": {"url": where the server now serves it}. No file part is 409.
        server.on("file.upload", new Action() {
            @Override
            public JsonElement run(Request r) throws Failure {
                JsonObject user = r.user();
                String name = r.require("file");
                JsonObject file = new JsonObject();
                file.addProperty("personID", Store.s(user, "personID"));
                file.addProperty("name", name);
                file.addProperty("type", r.get("file.type") == null ? "application/octet-stream" : r.get("file.type"));
                file.addProperty("content", r.get("file.content") == null ? "" : r.get("file.content"));
                store.insert("files", "fileID", file);
                JsonObject answer = new JsonObject();
                try {
                    answer.addProperty("url", server.getBaseUrl() + "files/" + Store.s(file, "fileID") + "/"
                            + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                return answer;
            }
        });
    }

    /** Serves GET /files/<fileID>/<name>: the uploaded bytes, or 404. */
    static HttpHandler files(final EventServer server) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Matcher m = FILE_PATH.matcher(exchange.getRequestURI().getPath());
                JsonObject file;
                synchronized (server.store) {
                    file = m.matches() ? server.store.first("files", "fileID", m.group(1)) : null;
                }
                byte[] bytes = file == null ? "not found".getBytes(BYTES) : Store.s(file, "content").getBytes(BYTES);
                exchange.getResponseHeaders().set("Content-Type", file == null ? "text/plain" : Store.s(file, "type"));
                exchange.sendResponseHeaders(file == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        };
    }

    /**
     * Adds the parts of a multipart/form-data body: a text part as its value; a file part as its file
     * name, with name + ".content" (the bytes, see BYTES) and name + ".type".
     */
    static void parseMultipart(String contentType, byte[] body, Map<String, String> params) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find())
            return;
        for (String part : new String(body, BYTES).split(Pattern.quote("--" + b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            Matcher name = NAME.matcher(head);
            if (!name.find())
                continue;
            Matcher filename = FILENAME.matcher(head);
            if (filename.find()) {
                Matcher type = TYPE.matcher(head);
                params.put(name.group(1), filename.group(1));
                params.put(name.group(1) + ".content", content);
                if (type.find())
                    params.put(name.group(1) + ".type", type.group(1));
            } else {
                params.put(name.group(1), new String(content.getBytes(BYTES), EventServer.UTF_8));
            }
        }
    }
}
