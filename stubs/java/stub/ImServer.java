package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Groups (59-66, 72, 75) keep their members and messages; member changes reach the members as
 * group notices (category 1, type -1, cmd 10 joined / 11 left).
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
    private static final int GROUP_LIMIT = 200;
    private final Map<Long, Group> groups = new HashMap<Long, Group>();
    private long lastGroupId;
    private long lastMsgId;

    public ImServer(int port) throws IOException {
        handlers.put(50, this::login);
        handlers.put(52, this::logout);
        handlers.put(69, this::newObject);
        handlers.put(59, this::createGroup);
        handlers.put(60, this::dropGroup);
        handlers.put(61, this::groupInfo);
        handlers.put(63, this::delGroupMember);
        handlers.put(64, this::listGroupMember);
        handlers.put(65, this::sendGroupMessage);
        handlers.put(66, this::groupList);
        handlers.put(72, this::groupsInfo);
        handlers.put(75, this::addGroupMembers);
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

    /** A new message id: one sequence for every conversation, as clients drop a msgid they hold. */
    public synchronized long nextMsgId() {
        return ++lastMsgId;
    }

    /** A group: its info, members (uk -> role, 1 for the owner who made it) and messages. */
    static class Group {
        final long id;
        final long owner;
        final String name;
        final String description;
        final int type;
        final long createTime = System.currentTimeMillis() / 1000;
        final Map<Long, Integer> members = new LinkedHashMap<Long, Integer>();
        final List<JSONObject> msgs = new ArrayList<JSONObject>();

        Group(long id, long owner, String name, String description, int type) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.description = description;
            this.type = type;
        }

        /** The group's info under the client's groupinfo column names. */
        JSONObject json() throws JSONException {
            return new JSONObject().put("group_id", id).put("group_name", name).put("create_time", createTime)
                    .put("group_type", type).put("description", description).put("member_limitation", GROUP_LIMIT)
                    .put("announcement", "").put("is_receive_message", 1).put("is_need_remind", 1)
                    .put("tiny_url", "").put("status", 0);
        }
    }

    /** The group, if caller is one of its members: 1005 for no such group, 1003 for a non-member. */
    private Group member(User caller, long groupId) throws ImError {
        Group group = groups.get(groupId);
        if (null == group) {
            throw new ImError(1005, "no such group");
        }
        if (!group.members.containsKey(caller.uk)) {
            throw new ImError(1003, "not a member");
        }
        return group;
    }

    private JSONArray members(Group group, Collection<Long> uks) throws JSONException {
        JSONArray list = new JSONArray();
        for (long uk : uks) {
            list.put(new JSONObject().put("uid", uk).put("username", user(uk).name).put("role", group.members.get(uk)));
        }
        return list;
    }

    /** A group message from a member, kept with the group; category 1, contacter the group id. */
    private JSONObject groupMsg(Group group, User from, int type, String content) throws JSONException {
        JSONObject msg = new JSONObject().put("msgid", nextMsgId()).put("category", 1).put("type", type)
                .put("contacter", group.id).put("from_user", from.uk).put("content", content)
                .put("time", System.currentTimeMillis() / 1000).put("status", 0).put("is_read", 0);
        group.msgs.add(msg);
        return msg;
    }

    /** A group notice (type -1; cmd 10 joined, 11 left) about uks, pushed to each of to but the operator. */
    private void notice(Group group, User operator, int cmd, Collection<Long> uks, Collection<Long> to)
            throws JSONException {
        JSONArray about = new JSONArray();
        for (long uk : uks) {
            about.put(new JSONObject().put("member_uid", uk).put("member_name", user(uk).name));
        }
        JSONObject msg = groupMsg(group, operator, -1,
                new JSONObject().put("group_id", group.id).put("members", about).toString()).put("cmd", cmd);
        for (long uk : to) {
            if (uk != operator.uk) {
                push(uk, msg);
            }
        }
    }

    /** 59: a group of the caller (owner) and the known users among group_members [{uid, role}]. */
    private synchronized JSONObject createGroup(User caller, JSONObject req) throws Exception {
        Group group = new Group(++lastGroupId, caller.uk, req.getString("name"), req.getString("description"),
                req.optInt("type"));
        group.members.put(caller.uk, 1);
        JSONArray list = req.optJSONArray("group_members");
        for (int i = 0; null != list && i < list.length(); i++) {
            long uk = list.getJSONObject(i).getLong("uid");
            if (null != user(uk) && !group.members.containsKey(uk)) {
                group.members.put(uk, list.getJSONObject(i).optInt("role"));
            }
        }
        groups.put(group.id, group);
        notice(group, caller, 10, group.members.keySet(), group.members.keySet());
        return new JSONObject().put("group_id", group.id).put("group", group.json())
                .put("members", members(group, group.members.keySet()));
    }

    /** 60: the owner dissolves the group (all members are told they left), a member quits it. */
    private synchronized JSONObject dropGroup(User caller, JSONObject req) throws Exception {
        Group group = member(caller, req.getLong("group_id"));
        List<Long> left = new ArrayList<Long>(group.members.keySet());
        if (caller.uk == group.owner) {
            groups.remove(group.id);
        } else {
            left = Collections.singletonList(caller.uk);
        }
        notice(group, caller, 11, left, group.members.keySet());
        group.members.keySet().removeAll(left);
        return new JSONObject();
    }

    /** 61: a group's info, for its members. */
    private synchronized JSONObject groupInfo(User caller, JSONObject req) throws Exception {
        return new JSONObject().put("group", member(caller, req.getLong("group_id")).json());
    }

    /** 72: the info of those groups_id the caller is a member of. */
    private synchronized JSONObject groupsInfo(User caller, JSONObject req) throws Exception {
        JSONArray ids = req.getJSONArray("groups_id");
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Group group = groups.get(ids.getLong(i));
            if (null != group && group.members.containsKey(caller.uk)) {
                list.put(group.json());
            }
        }
        return new JSONObject().put("groups", list);
    }

    /** 66: the caller's groups. */
    private synchronized JSONObject groupList(User caller, JSONObject req) throws Exception {
        JSONArray list = new JSONArray();
        for (Group group : groups.values()) {
            if (group.members.containsKey(caller.uk)) {
                list.put(group.json());
            }
        }
        return new JSONObject().put("groups", list);
    }

    /** 63: the owner removes another member; every member, the removed one too, is told. */
    private synchronized JSONObject delGroupMember(User caller, JSONObject req) throws Exception {
        Group group = member(caller, req.getLong("group_id"));
        long uk = req.getLong("uid");
        if (caller.uk != group.owner || uk == group.owner) {
            throw new ImError(1003, "only the owner removes, and not himself");
        }
        if (!group.members.containsKey(uk)) {
            throw new ImError(1005, "not a member: " + uk);
        }
        notice(group, caller, 11, Collections.singletonList(uk), group.members.keySet());
        group.members.remove(uk);
        return new JSONObject();
    }

    /** 64: the members {uid, username, role}. */
    private synchronized JSONObject listGroupMember(User caller, JSONObject req) throws Exception {
        Group group = member(caller, req.getLong("group_id"));
        return new JSONObject().put("members", members(group, group.members.keySet()));
    }

    /** 75: a member adds the known users_id not yet in; answers those added (users_id, members). */
    private synchronized JSONObject addGroupMembers(User caller, JSONObject req) throws Exception {
        Group group = member(caller, req.getLong("group_id"));
        JSONArray ids = req.getJSONArray("users_id");
        List<Long> added = new ArrayList<Long>();
        for (int i = 0; i < ids.length(); i++) {
            long uk = ids.getLong(i);
            if (null != user(uk) && !group.members.containsKey(uk)) {
                group.members.put(uk, 0);
                added.add(uk);
            }
        }
        if (!added.isEmpty()) {
            notice(group, caller, 10, added, group.members.keySet());
        }
        return new JSONObject().put("users_id", new JSONArray(added)).put("members", members(group, added));
    }

    /** 65: send_group_msg {type, contacter (the group), content} is kept and pushed to the other members. */
    private synchronized JSONObject sendGroupMessage(User caller, JSONObject req) throws Exception {
        JSONObject sent = req.getJSONObject("send_group_msg");
        Group group = member(caller, sent.getLong("contacter"));
        JSONObject msg = groupMsg(group, caller, sent.optInt("type"), sent.optString("content"));
        for (long uk : group.members.keySet()) {
            if (uk != caller.uk) {
                push(uk, msg);
            }
        }
        return new JSONObject().put("msgid", msg.getLong("msgid")).put("time", msg.getLong("time"));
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
