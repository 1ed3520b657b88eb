package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Stand-in for the IM server: an in-memory HTTP server on 127.0.0.1, started with main(port) or,
 * in tests, with new ImServer(0) (port() tells the port taken) and stop().
 * <ul>
 * <li>POST /im {"method", "appid", "uid", "token", "uk", ...}: the handler registered for the
 * method id answers; the reply is {"err_code": 0, "err_msg": "", ...the handler's fields}, or the
 * code of the ImError it threw. Every method but login needs the session login opened (uk and
 * token), else 1000.</li>
 * <li>GET /im/poll?appid=..&uk=..: the messages queued for uk, {"err_code": 0, "msgs": [...]}, at
 * once when some wait, else when one is pushed or after 20 s with none; 1000 once the session is
 * gone.</li>
 * <li>PUT/GET /bcs/{name}: the media object store (objects made by method 69).</li>
 * </ul>
 * Users are kept by uk, a stable number from the passport uid; login creates them, named by uid.
 */
public class ImServer {

    /** One method: the caller's session (null for login) and the request; returns the result fields. */
    public interface Handler {
        JSONObject handle(User caller, JSONObject request) throws Exception;
    }

    /** A refusal with its err_code. */
    public static class ImError extends Exception {
        final int code;

        public ImError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static class User {
        public final String uid;
        public final long uk;
        public String name;
        String token;
        final ArrayDeque<JSONObject> queue = new ArrayDeque<JSONObject>();

        User(String uid, long uk) {
            this.uid = uid;
            this.uk = uk;
            this.name = uid;
        }
    }

    public final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
    private final Map<Long, User> users = new HashMap<Long, User>();
    /** Media objects by name; null until the object's bytes are PUT. */
    private final Map<String, byte[]> objects = new HashMap<String, byte[]>();
    private final HttpServer http;
    private static final long POLL_MILLIS = 20000;

    public ImServer(int port) throws IOException {
        handlers.put(50, this::login);
        handlers.put(52, this::logout);
        handlers.put(69, this::newObject);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/im/poll", this::poll);
        http.createContext("/im", this::call);
        http.createContext("/bcs/", this::object);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ImServer");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ImServer server = new ImServer(args.length > 0 ? Integer.parseInt(args[0]) : 8100);
        System.out.println("ImServer on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        synchronized (this) {
            for (User user : users.values()) {
                user.token = null;
                synchronized (user) {
                    user.notifyAll();
                }
            }
        }
    }

    public static long ukOf(String uid) {
        CRC32 crc = new CRC32();
        crc.update(uid.getBytes());
        return crc.getValue() + 1;
    }

    public synchronized User user(long uk) {
        return users.get(uk);
    }

    /** Queues a message for uk's poll (the user need not be online). */
    public void push(long uk, JSONObject msg) {
        User user = user(uk);
        synchronized (user) {
            user.queue.add(msg);
            user.notifyAll();
        }
    }

    private JSONObject login(User caller, JSONObject req) throws Exception {
        String token = req.optString("token");
        if (token.isEmpty()) {
            throw new ImError(1005, "no token");
        }
        String uid = req.getString("uid");
        long uk = ukOf(uid);
        synchronized (this) {
            User user = users.get(uk);
            if (null == user) {
                user = new User(uid, uk);
                users.put(uk, user);
            }
            user.token = token;
        }
        return new JSONObject().put("uk", uk);
    }

    private JSONObject logout(User caller, JSONObject req) {
        synchronized (caller) {
            caller.token = null;
            caller.notifyAll();
        }
        return new JSONObject();
    }

    /** 69: a new media object named with format_type as extension; PUT and GET use the same URL. */
    private JSONObject newObject(User caller, JSONObject req) throws Exception {
        String format = req.optString("format_type");
        String name = UUID.randomUUID() + (format.isEmpty() ? "" : "." + format);
        synchronized (objects) {
            objects.put(name, null);
        }
        String url = "http://127.0.0.1:" + port() + "/bcs/" + name;
        return new JSONObject().put("put_url", url).put("get_url", url);
    }

    /** /bcs/{name}: PUT stores the bytes of an object 69 made, GET serves them back; else 404. */
    private void object(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(ex.getRequestBody());
        byte[] data = null;
        int status = 404;
        synchronized (objects) {
            if ("PUT".equals(ex.getRequestMethod()) && objects.containsKey(name)) {
                objects.put(name, body);
                status = 201;
            } else if ("GET".equals(ex.getRequestMethod()) && null != objects.get(name)) {
                data = objects.get(name);
                status = 200;
            }
        }
        ex.sendResponseHeaders(status, null == data || 0 == data.length ? -1 : data.length);
        if (null != data && data.length > 0) {
            ex.getResponseBody().write(data);
        }
        ex.close();
    }

    private void call(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            JSONObject req = new JSONObject(new String(readAll(ex.getRequestBody()), "UTF-8"));
            int method = req.getInt("method");
            Handler handler = handlers.get(method);
            User caller = user(req.optLong("uk"));
            if (null == handler) {
                throw new ImError(404, "unknown method " + method);
            }
            if (50 != method && (null == caller || null == caller.token
                    || !caller.token.equals(req.optString("token")))) {
                throw new ImError(1000, "not logged in");
            }
            answer = handler.handle(50 == method ? null : caller, req);
            answer.put("err_code", 0).put("err_msg", "");
        } catch (ImError e) {
            answer = error(e.code, e.getMessage());
        } catch (Exception e) {
            answer = error(1005, "bad request: " + e);
        }
        reply(ex, answer);
    }

    private void poll(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : null == raw ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        User user = user(parseLong(query.get("uk")));
        JSONObject answer;
        if (null == user) {
            answer = error(1000, "not logged in");
        } else {
            JSONArray msgs = new JSONArray();
            boolean online;
            synchronized (user) {
                long end = System.currentTimeMillis() + POLL_MILLIS;
                for (long left = POLL_MILLIS; user.queue.isEmpty() && null != user.token && left > 0;
                        left = end - System.currentTimeMillis()) {
                    try {
                        user.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                online = null != user.token;
                while (online && !user.queue.isEmpty()) {
                    msgs.put(user.queue.poll());
                }
            }
            answer = online ? error(0, "") : error(1000, "not logged in");
            try {
                answer.put("msgs", msgs);
            } catch (Exception e) {
                // a non-null key
            }
        }
        reply(ex, answer);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JSONObject error(int code, String msg) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("err_code", code).put("err_msg", msg);
        } catch (Exception e) {
            // non-null keys
        }
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, JSONObject answer) throws IOException {
        byte[] body = answer.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
