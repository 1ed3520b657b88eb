// Stand-in for the app backend (the light-app list, user statistics, client update and FAQ server
// the app reaches through DataProxy and UfoSDK). Apps, grants, the newest build and the FAQ come
// from a JSON data file (stubs/appserver.json); statistics are counted in memory from the uids
// that /b/queryapps.php has served; a build's url serves the file the data names for it.
// Start: java stub.AppServer [port [data file]].
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AppServer {
    private static final int STAT_DAYS = 30;

    private final HttpServer server;
    private final JsonObject data;
    /** appid -> uid -> the day the uid was first served that app */
    private final Map<String, Map<String, LocalDate>> firstSeen = new HashMap<>();
    /** appid -> day -> uids served that app on that day */
    private final Map<String, TreeMap<LocalDate, Set<String>>> active = new HashMap<>();

    public AppServer(int port, File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/b/queryapps.php", json(this::queryApps));
        server.createContext("/b/statistic.php", json(this::statistic));
        server.createContext("/update/query.php", json(this::queryUpdate));
        server.createContext("/update/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                build(ex);
            }
        });
        server.createContext("/faq", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, "text/html; charset=utf-8", faqPage());
            }
        });
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8200;
        File file = new File(args.length > 1 ? args[1] : "stubs/appserver.json");
        AppServer s = new AppServer(port, file);
        s.start();
        System.out.println("AppServer on " + s.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private interface Api {
        JsonObject answer(Map<String, String> query);
    }

    private HttpHandler json(final Api api) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                JsonObject answer;
                synchronized (AppServer.this) {
                    answer = api.answer(query(ex.getRequestURI().getRawQuery()));
                }
                reply(ex, "application/json; charset=utf-8", new Gson().toJson(answer));
            }
        };
    }

    /** The open and closed apps granted to a uid; serving it counts the uid as a user of the open ones. */
    private JsonObject queryApps(Map<String, String> q) {
        String uid = q.get("uid");
        if (uid == null || uid.isEmpty()) {
            return result(2, "uid missing");
        }
        JsonObject grants = data.getAsJsonObject("grants");
        JsonElement granted = grants.has(uid) ? grants.get(uid) : grants.get("*");
        Set<String> ids = new HashSet<>();
        if (granted != null) {
            for (JsonElement id : granted.getAsJsonArray()) {
                ids.add(id.getAsString());
            }
        }
        JsonArray apps = new JsonArray();
        LocalDate today = LocalDate.now();
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject();
            String id = app.get("id").getAsString();
            if (ids.contains(id)) {
                apps.add(app);
                if (app.get("status").getAsInt() == 0) {
                    Map<String, LocalDate> users = firstSeen.computeIfAbsent(id, k -> new HashMap<>());
                    if (!users.containsKey(uid)) {
                        users.put(uid, today);
                    }
                    active.computeIfAbsent(id, k -> new TreeMap<>())
                            .computeIfAbsent(today, k -> new HashSet<>()).add(uid);
                }
            }
        }
        JsonObject r = apps.size() == 0 ? result(1, "no light app for this account") : result(0, "");
        r.add("apps", apps);
        return r;
    }

    /** Total users, today's new and active users, and the same per day over the last 30 days, newest first. */
    private JsonObject statistic(Map<String, String> q) {
        String appid = q.get("appid");
        if (findApp(appid) == null) {
            return result(2, "unknown appid " + appid);
        }
        Map<String, LocalDate> users = firstSeen.getOrDefault(appid, new HashMap<>());
        TreeMap<LocalDate, Set<String>> days = active.getOrDefault(appid, new TreeMap<>());
        LocalDate today = LocalDate.now();
        JsonObject r = result(0, "");
        r.addProperty("total_user", String.valueOf(users.size()));
        r.addProperty("new_user", String.valueOf(countNew(users, today)));
        r.addProperty("active_user", String.valueOf(days.getOrDefault(today, new HashSet<>()).size()));
        JsonArray list = new JsonArray();
        for (Map.Entry<LocalDate, Set<String>> day : days.descendingMap().entrySet()) {
            if (day.getKey().isAfter(today.minusDays(STAT_DAYS))) {
                JsonObject d = new JsonObject();
                d.addProperty("timestamp", day.getKey().toString());
                d.addProperty("new_user", String.valueOf(countNew(users, day.getKey())));
                d.addProperty("active_user", String.valueOf(day.getValue().size()));
                list.add(d);
            }
        }
        r.add("data", list);
        return r;
    }

    /** The newest build for the device type; a relative url is served from this server's address. */
    private JsonObject queryUpdate(Map<String, String> q) {
        JsonObject builds = data.getAsJsonObject("update");
        String type = q.get("device_type");
        if (type == null || !builds.has(type)) {
            return result(2, "no build for device_type " + type);
        }
        JsonObject content = builds.getAsJsonObject(type).deepCopy();
        content.remove("file");
        String url = content.get("url").getAsString();
        if (url.startsWith("/")) {
            content.addProperty("url", baseUrl() + url);
        }
        JsonObject r = result(0, "");
        r.add("content", content);
        return r;
    }

    /** The bytes of the build whose url is the request's path, from the file the data names; else 404. */
    private void build(HttpExchange ex) throws IOException {
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("update").entrySet()) {
            JsonObject build = e.getValue().getAsJsonObject();
            File file = build.has("file") ? new File(build.get("file").getAsString()) : null;
            if (file != null && file.isFile() && build.get("url").getAsString().equals(ex.getRequestURI().getPath())) {
                reply(ex, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
                return;
            }
        }
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }

    private String faqPage() {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>FAQ</title></head><body><h1>FAQ</h1>");
        for (JsonElement e : data.getAsJsonArray("faq")) {
            JsonObject item = e.getAsJsonObject();
            page.append("<h3>").append(escape(item.get("q").getAsString())).append("</h3><p>")
                    .append(escape(item.get("a").getAsString())).append("</p>");
        }
        return page.append("</body></html>").toString();
    }

    private JsonObject findApp(String appid) {
        for (JsonElement e : data.getAsJsonArray("apps")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(appid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static int countNew(Map<String, LocalDate> users, LocalDate day) {
        int n = 0;
        for (LocalDate first : users.values()) {
            if (first.equals(day)) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject result(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("err_code", code);
        r.addProperty("msg", msg);
        return r;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return q;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        reply(ex, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
