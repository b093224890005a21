/*
 * Stand-in for the Eventbert server, the app's backend, which can't be had.
 * It serves the API of apiclient/MyJsonService and the token endpoint SyncManager uses, from the data
 * file events.json (two events), on a loopback port:
 *   GET  <host>/apps/[?language=xx]                              event list, one entry per app in that language
 *   POST <host>/<prefix>.<EVENTCODE>/api/v3/token/                 issues a token (AccessTokenResponse JSON)
 *   GET  <host>/<prefix>.<EVENTCODE>/api/v3/MenuItem/?updated=     and AgendaItem/, ConferenceRoom/,
 *        MapViewItem/, Styling/, Quiz/, Blog/{id}/, Calendar/{id}/ - need "Authorization: Bearer <token>";
 *        the lists hold only the items whose "updated" is newer than `updated` (yyyy-MM-dd'T'HH:mm:ssZ)
 *   POST <host>/<prefix>.<EVENTCODE>/api/v3/devices/               registers an FCM device (new id)
 *   PUT  <host>/<prefix>.<EVENTCODE>/api/v3/devices/{id}/          updates it
 *   GET  <host>/activate/{key}/                                     activates the account of that key (a push's link)
 *   POST <host>/<prefix>.<EVENTCODE>/api/v3/quiz/{id}/highscore/submit/   stores a quiz result (form: points,
 *        completionDuration, completionTimeStamp, device) - posted by the app's WebView, no token
 *   GET  <host>/<prefix>.<EVENTCODE>/api/v3/quiz/{id}/highscore/[?device=]  the quiz's highscore page (HTML):
 *        the stored results by points (then duration), the device's own marked
 *   GET  <host>/<prefix>.<EVENTCODE>/api/v3/content/{id}/          the content's HTML page (for the WebViews): links to
 *        the event's agenda items as app links (agendaItem/?agendaitem_id=), to its PDF (files/{id}.pdf, served
 *        too) and to another host ("localhost" instead of 127.0.0.1); it sets the cookie content_seen={id}
 * The token answer sets a session cookie; every request's Cookie header is kept (cookies()).
 * Start: java -cp eventbert-server.jar:gson.jar at.fenvaria.eventbert.stub.EventbertServer [port]
 */
package at.fenvaria.eventbert.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EventbertServer {
    private static final Pattern EVENT_PATH = Pattern.compile("^/([^/]+)/api/v\\d+/(.+?)/?$");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final int TOKEN_LIFETIME_SECONDS = 3600;
    private static final Map<String, String[]> LISTS = Map.of(
            "MenuItem", new String[]{"menu"}, "AgendaItem", new String[]{"agenda"},
            "ConferenceRoom", new String[]{"rooms"}, "MapViewItem", new String[]{"map"},
            "Styling", new String[]{"styling"}, "Quiz", new String[]{"quizzes"},
            "Blog", new String[]{"blogs", "id"}, "Calendar", new String[]{"calendars", "id"});

    private final HttpServer server;
    private final JsonObject data;
    // issued tokens outlive a restart of the server on its port, as a real server's token store does
    private static final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<Long, JsonObject> devices = new ConcurrentHashMap<>();
    private final AtomicLong lastDeviceId = new AtomicLong();
    private final java.util.Set<String> activatedKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Map<String, String>>> highscores = new ConcurrentHashMap<>();
    private final java.util.List<String> cookies = new java.util.concurrent.CopyOnWriteArrayList<>();

    private EventbertServer(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                EventbertServer.class.getResourceAsStream("/events.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static EventbertServer start(int port) throws IOException {
        return new EventbertServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A registered FCM device as last stored, or null. */
    public JsonObject device(long id) {
        return devices.get(id);
    }

    /** Whether the account of activation key [key] was activated. */
    public boolean activated(String key) {
        return activatedKeys.contains(key);
    }

    /** The Cookie headers the requests carried, in order. */
    public java.util.List<String> cookies() {
        return cookies;
    }

    public static void main(String[] args) throws IOException {
        EventbertServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Eventbert stand-in server on http://127.0.0.1:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestHeaders().containsKey("Cookie")) {
                cookies.addAll(ex.getRequestHeaders().get("Cookie"));
            }
            if (path.equals("/apps/")) {
                send(ex, 200, apps(params.get("language")));
                return;
            }
            if (path.startsWith("/activate/") && method.equals("GET")) {
                activatedKeys.add(path.substring("/activate/".length()).replace("/", ""));
                send(ex, 200, new JsonObject());
                return;
            }
            Matcher m = EVENT_PATH.matcher(path);
            JsonObject event = m.matches() ? event(m.group(1)) : null;
            if (event == null) {
                send(ex, 404, error("unknown event or path"));
                return;
            }
            String[] endpoint = m.group(2).split("/");
            if (endpoint[0].equals("content") && endpoint.length == 2) {
                page(ex, event, "http://" + ex.getRequestHeaders().getFirst("Host")
                        + path.substring(0, path.length() - m.group(2).length() - 1), endpoint[1]);
                return;
            }
            if (endpoint[0].equals("files") && endpoint.length == 2 && endpoint[1].endsWith(".pdf")) {
                send(ex, 200, "application/pdf", ("%PDF-1.4\n% " + endpoint[1] + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (endpoint[0].equals("token") && method.equals("POST")) {
                String token = UUID.randomUUID().toString();
                ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + UUID.randomUUID() + "; Path=/");
                tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L);
                JsonObject body = new JsonObject();
                body.addProperty("token_type", "Bearer");
                body.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
                body.addProperty("access_token", token);
                send(ex, 200, body);
                return;
            }
            if (endpoint[0].equals("quiz") && endpoint.length >= 3 && endpoint[2].equals("highscore")) {
                highscore(ex, method, m.group(1) + "/" + endpoint[1], endpoint.length > 3 && endpoint[3].equals("submit"), params);
                return;
            }
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, error("token missing, unknown or expired"));
                return;
            }
            if (endpoint[0].equals("devices")) {
                devices(ex, method, endpoint, params);
                return;
            }
            String[] list = LISTS.get(endpoint[0]);
            if (list == null || !method.equals("GET")) {
                send(ex, 404, error("no such endpoint"));
                return;
            }
            JsonArray items = event.getAsJsonArray(list[0]);
            if (list.length == 1) {
                send(ex, 200, newerThan(items, parseUpdated(params.get("updated"))));
                return;
            }
            // Blog/{id}/ and Calendar/{id}/ answer the whole object
            for (JsonElement item : items) {
                if (endpoint.length > 1 && item.getAsJsonObject().get("id").getAsString().equals(endpoint[1])) {
                    send(ex, 200, item);
                    return;
                }
            }
            send(ex, 404, error("no such id"));
        } catch (RuntimeException e) {
            send(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /** One entry per app: the one in the requested language, else the app's first entry. */
    private JsonArray apps(String language) {
        Map<String, JsonObject> byApp = new LinkedHashMap<>();
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject();
            String appId = app.get("appId").getAsString();
            if (!byApp.containsKey(appId) || app.get("language").getAsString().equals(language)) {
                byApp.put(appId, app);
            }
        }
        JsonArray result = new JsonArray();
        byApp.values().forEach(result::add);
        return result;
    }

    /** The flavor path segment is "<prefix>.<EVENTCODE>" (as PreferenceHelper.getEventCodeFromFlavorUrl reads it). */
    private JsonObject event(String flavor) {
        String code = flavor.substring(flavor.lastIndexOf('.') + 1);
        for (JsonElement e : data.getAsJsonArray("events")) {
            for (JsonElement c : e.getAsJsonObject().getAsJsonArray("codes")) {
                if (c.getAsString().equalsIgnoreCase(code)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        Long expiry = tokens.get(header.substring("Bearer ".length()));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void devices(HttpExchange ex, String method, String[] endpoint, Map<String, String> form) throws IOException {
        JsonObject device;
        if (method.equals("POST") && endpoint.length == 1) {
            device = new JsonObject();
            device.addProperty("id", lastDeviceId.incrementAndGet());
            device.addProperty("active", true);
            device.addProperty("date_created", OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString());
            devices.put(device.get("id").getAsLong(), device);
        } else if (method.equals("PUT") && endpoint.length == 2 && devices.containsKey(Long.parseLong(endpoint[1]))) {
            device = devices.get(Long.parseLong(endpoint[1]));
        } else {
            send(ex, 404, error("no such device"));
            return;
        }
        // the app's PUT sends the device type as "value"
        form.putIfAbsent("type", form.get("value"));
        for (String field : new String[]{"name", "type", "registration_id", "app_version"}) {
            device.addProperty(field, form.get(field));
        }
        send(ex, method.equals("POST") ? 201 : 200, device);
    }

    /** The highscore pages the app shows in its WebView: a result is stored by a POST to submit/, listed by GET. */
    private void highscore(HttpExchange ex, String method, String quiz, boolean submit, Map<String, String> form) throws IOException {
        List<Map<String, String>> results = highscores.computeIfAbsent(quiz, k -> new ArrayList<>());
        if (submit && method.equals("POST")) {
            if (form.get("device") == null || form.get("points") == null) {
                sendHtml(ex, 400, "<p>device and points required</p>");
                return;
            }
            Integer.parseInt(form.get("points"));
            synchronized (results) {
                results.add(new HashMap<>(form));
            }
            sendHtml(ex, 200, "<p>Saved: " + form.get("points") + " points</p>");
            return;
        }
        if (submit || !method.equals("GET")) {
            sendHtml(ex, 404, "<p>no such page</p>");
            return;
        }
        List<Map<String, String>> sorted;
        synchronized (results) {
            sorted = new ArrayList<>(results);
        }
        sorted.sort(Comparator.<Map<String, String>>comparingInt(r -> -Integer.parseInt(r.get("points")))
                .thenComparingDouble(r -> Double.parseDouble(r.getOrDefault("completionDuration", "0"))));
        StringBuilder html = new StringBuilder("<ol>");
        for (Map<String, String> r : sorted) {
            html.append("<li>").append(r.get("points")).append(" points, ").append(r.get("completionDuration"))
                    .append(" s, ").append(r.get("completionTimeStamp"))
                    .append(r.get("device").equals(form.get("device")) ? " (you)" : "").append("</li>");
        }
        sendHtml(ex, 200, html.append("</ol>").toString());
    }

    private static void sendHtml(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonArray newerThan(JsonArray items, OffsetDateTime since) {
        JsonArray result = new JsonArray();
        for (JsonElement item : items) {
            if (since == null || OffsetDateTime.parse(item.getAsJsonObject().get("updated").getAsString(), TIMESTAMP).isAfter(since)) {
                result.add(item);
            }
        }
        return result;
    }

    private static OffsetDateTime parseUpdated(String updated) {
        // a "+" of the offset arrives as a space when the client leaves it unescaped
        return updated == null || updated.isEmpty() ? null : OffsetDateTime.parse(updated.replace(' ', '+'), TIMESTAMP);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    /** The HTML page of the content with this id, found anywhere in the event's data; [base] ends with "/". */
    private void page(HttpExchange ex, JsonObject event, String base, String id) throws IOException {
        JsonObject content = findContent(event, "content/" + id + "/");
        if (content == null) {
            send(ex, 404, error("no such content"));
            return;
        }
        String title = content.get("title").getAsString();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1><ul>");
        for (JsonElement a : event.getAsJsonArray("agenda")) {
            JsonObject item = a.getAsJsonObject();
            html.append("<li><a href=\"").append(base).append("agendaItem/?agendaitem_id=").append(item.get("id"))
                    .append("\">").append(item.get("id")).append("</a></li>");
        }
        html.append("</ul><p><a href=\"").append(base).append("files/").append(id).append(".pdf\">PDF</a></p>")
                .append("<p><a href=\"http://localhost:").append(port()).append("/\">Partner</a></p></body></html>");
        ex.getResponseHeaders().add("Set-Cookie", "content_seen=" + id + "; Path=/");
        send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject findContent(JsonElement e, String contentUrl) {
        if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) {
                JsonObject found = findContent(child, contentUrl);
                if (found != null) {
                    return found;
                }
            }
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("contentUrl") && contentUrl.equals(o.get("contentUrl").getAsString())) {
                return o;
            }
            for (Map.Entry<String, JsonElement> child : o.entrySet()) {
                JsonObject found = findContent(child.getValue(), contentUrl);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", message);
        return o;
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
