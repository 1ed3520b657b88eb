/*
 * Requests run on a cached pool of daemon threads, so a poll that blocks for up to 20 s does not
 * hold up any other call. The server's monitor guards users, groups, chats and the id counters.
 * Each user's monitor guards that user's queue and wakes its poll. The objects map is locked on
 * its own. Handlers may take a user's lock while they hold the server's, but the server's lock is
 * never taken while a user's is held. call checks uk and token, runs the handler, records the
 * caller's address and adds err_code 0; poll hands back what push queued.
 */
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * <li>GET /audio/?url=..&pf=mp3: the audio conversion service, as a pass-through.</li>
 * </ul>
 * Users are kept by uk, a stable number from the passport uid; login creates them, named by uid.
 * Each keeps its friends (a directed relation, with the friend group it files each in), the friend
 * requests it has not confirmed, and its friend groups (53, 54, 58, 68, 120-125).
 * Groups (59-66, 72, 75) keep their members and messages; member changes reach the members as
 * group notices (category 1, type -1, cmd 10 joined / 11 left).
 * Single chats (51, 55-57, 67) keep their messages, with ids from the one sequence; a message to a
 * logged-out user waits for its login sync (51) instead of its poll.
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
        /** 0 anonymous, 1 a passport account (all that log in here). */
        public int accountType = 1;
        /** The address of the user's last request (method 91). */
        String ip;
        /** Single-chat messages that came while logged out, for the login sync (51). */
        final List<JSONObject> missed = new ArrayList<JSONObject>();
        /** Peer uk -> the msgid up to which the user deleted the conversation (57). */
        final Map<Long, Long> cleared = new HashMap<Long, Long>();
        /** Friends by uk, each with this account's friend group for it (0: the default group). */
        final Map<Long, Long> friends = new LinkedHashMap<Long, Long>();
        /** The uks whose friend request this account has not confirmed. */
        final Set<Long> requests = new LinkedHashSet<Long>();
        /** This account's friend groups, id to name; group 0 is implicit. */
        final Map<Long, String> friendGroups = new LinkedHashMap<Long, String>();
        long lastFriendGroup;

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
        handlers.put(53, this::addFriend);
        handlers.put(68, this::confirmFriend);
        handlers.put(54, this::friendList);
        handlers.put(58, this::delFriend);
        handlers.put(120, this::createFriendGroup);
        handlers.put(121, this::dropFriendGroup);
        handlers.put(122, this::renameFriendGroup);
        handlers.put(123, this::friendGroups);
        handlers.put(124, this::friendGroupMembers);
        handlers.put(125, this::assignFriendGroup);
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
        handlers.put(51, this::syncMessages);
        handlers.put(55, this::sendMessage);
        handlers.put(56, this::fetchMessages);
        handlers.put(57, this::deleteConversation);
        handlers.put(67, this::markRead);
        handlers.put(70, (caller, req) -> new JSONObject().put("user", profile(caller, known(req.getLong("uid")))));
        handlers.put(71, this::profiles);
        handlers.put(73, this::onlineUsers);
        handlers.put(91, this::ipInfos);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/im/poll", this::poll);
        http.createContext("/im", this::call);
        http.createContext("/bcs/", this::object);
        http.createContext("/audio/", this::audio);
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

    private final List<JSONObject> chats = new ArrayList<JSONObject>();
    private static final int SYNC_COUNT = 20;

    /** The user uk names, else 1005. */
    private User known(long uk) throws ImError {
        User user = user(uk);
        if (null == user) {
            throw new ImError(1005, "no such user: " + uk);
        }
        return user;
    }

    /**
     * A user's profile for caller, under the client's userinfo column names: status is caller's
     * side and status_reverse user's (0 friend, 1 asked and not yet confirmed, 2 neither);
     * friend_group is caller's group for user.
     */
    synchronized JSONObject profile(User caller, User user) throws JSONException {
        Long group = caller.friends.get(user.uk);
        int reverse = !user.friends.containsKey(caller.uk) ? 2 : caller.requests.contains(user.uk) ? 1 : 0;
        return new JSONObject().put("uid", user.uk).put("username", user.name).put("account_type", user.accountType)
                .put("status", null == group ? 2 : 0).put("status_reverse", reverse)
                .put("friend_group", null == group ? 0 : group);
    }

    /** The peer of a single-chat message for uk, or -1 if uk is not in it. */
    private static long peer(JSONObject msg, long uk) {
        long from = msg.optLong("from_user");
        long to = msg.optLong("contacter");
        return uk == from ? to : uk == to ? from : -1;
    }

    /**
     * 55: msg {type, contacter, content} gets an id and a time, is kept, and goes to the peer's
     * poll, or to its login sync while it is logged out.
     */
    private synchronized JSONObject sendMessage(User caller, JSONObject req) throws Exception {
        JSONObject sent = req.getJSONObject("msg");
        User peer = known(sent.getLong("contacter"));
        JSONObject msg = new JSONObject().put("msgid", nextMsgId()).put("category", 0).put("type", sent.optInt("type"))
                .put("contacter", peer.uk).put("from_user", caller.uk).put("content", sent.optString("content"))
                .put("time", System.currentTimeMillis() / 1000).put("status", 0).put("is_read", 0);
        chats.add(msg);
        if (null != peer.token) {
            push(peer.uk, new JSONObject(msg.toString()));
        } else {
            peer.missed.add(msg);
        }
        return new JSONObject().put("msgid", msg.getLong("msgid")).put("time", msg.getLong("time"));
    }

    /** 56: the newest |count| messages with contacter older than msgid (0: the newest), newest first. */
    private synchronized JSONObject fetchMessages(User caller, JSONObject req) throws Exception {
        long peer = req.getLong("contacter");
        long before = req.optLong("msgid");
        long cleared = caller.cleared.containsKey(peer) ? caller.cleared.get(peer) : 0;
        JSONArray msgs = new JSONArray();
        for (int i = chats.size() - 1; i >= 0 && msgs.length() < Math.abs(req.optInt("count")); i--) {
            JSONObject msg = chats.get(i);
            long msgid = msg.getLong("msgid");
            if (peer == peer(msg, caller.uk) && msgid > cleared && (0 == before || msgid < before)) {
                msgs.put(new JSONObject(msg.toString()));
            }
        }
        return new JSONObject().put("msgs", msgs);
    }

    /** 51: what came while logged out, per peer the newest SYNC_COUNT: convs [{category, contacter, msgs}]. */
    private synchronized JSONObject syncMessages(User caller, JSONObject req) throws Exception {
        Map<Long, JSONArray> convs = new LinkedHashMap<Long, JSONArray>();
        for (int i = caller.missed.size() - 1; i >= 0; i--) {
            JSONObject msg = caller.missed.get(i);
            Long peer = peer(msg, caller.uk);
            if (!convs.containsKey(peer)) {
                convs.put(peer, new JSONArray());
            }
            if (convs.get(peer).length() < SYNC_COUNT) {
                convs.get(peer).put(new JSONObject(msg.toString()));
            }
        }
        caller.missed.clear();
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, JSONArray> conv : convs.entrySet()) {
            list.put(new JSONObject().put("category", 0).put("contacter", conv.getKey()).put("msgs", conv.getValue()));
        }
        return new JSONObject().put("convs", list);
    }

    /** 57: the caller's conversation with contacter ends here; the peer keeps its side. */
    private synchronized JSONObject deleteConversation(User caller, JSONObject req) throws Exception {
        caller.cleared.put(req.getLong("contacter"), lastMsgId);
        return new JSONObject();
    }

    /** 67: the messages to the caller from contacter, or the one msgid, are read. */
    private synchronized JSONObject markRead(User caller, JSONObject req) throws Exception {
        long peer = req.optLong("contacter", -1);
        long msgid = req.optLong("msgid", -1);
        for (JSONObject msg : chats) {
            if (caller.uk == msg.getLong("contacter") && (peer == msg.getLong("from_user") || msgid == msg.getLong("msgid"))) {
                msg.put("is_read", 1);
            }
        }
        return new JSONObject();
    }

    /** 71: the profiles of the known users_id. */
    private synchronized JSONObject profiles(User caller, JSONObject req) throws Exception {
        JSONArray uks = req.getJSONArray("users_id");
        JSONArray list = new JSONArray();
        for (int i = 0; i < uks.length(); i++) {
            if (null != users.get(uks.getLong(i))) {
                list.put(profile(caller, users.get(uks.getLong(i))));
            }
        }
        return new JSONObject().put("users", list);
    }

    /** 73: the profiles of the other users logged in. */
    private synchronized JSONObject onlineUsers(User caller, JSONObject req) throws Exception {
        JSONArray list = new JSONArray();
        for (User user : users.values()) {
            if (null != user.token && user != caller) {
                list.put(profile(caller, user));
            }
        }
        return new JSONObject().put("users", list);
    }

    /** 91: {uid, ip} of the known users_id, from where they last called; no location is known here. */
    private synchronized JSONObject ipInfos(User caller, JSONObject req) throws Exception {
        JSONArray uks = req.getJSONArray("users_id");
        JSONArray list = new JSONArray();
        for (int i = 0; i < uks.length(); i++) {
            User user = users.get(uks.getLong(i));
            if (null != user && null != user.ip) {
                list.put(new JSONObject().put("uid", user.uk).put("ip", user.ip));
            }
        }
        return new JSONObject().put("ipinfos", list);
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

    /**
     * /audio/?url=..&pf=mp3: stands in for the audio conversion service the app plays voice through.
     * No transcoder can be had here, so it fetches url and answers its bytes unchanged (the status
     * of a refused fetch, 502 when the fetch fails).
     */
    private void audio(HttpExchange ex) throws IOException {
        String url = null;
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            if (pair.startsWith("url=")) {
                url = java.net.URLDecoder.decode(pair.substring(4), "UTF-8");
            }
        }
        byte[] data = null;
        int status = 404;
        if (null != url) {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                status = conn.getResponseCode();
                if (200 == status) {
                    data = readAll(conn.getInputStream());
                }
                conn.disconnect();
            } catch (IOException e) {
                status = 502;
            }
        }
        ex.sendResponseHeaders(status, null == data || 0 == data.length ? -1 : data.length);
        if (null != data && data.length > 0) {
            ex.getResponseBody().write(data);
        }
        ex.close();
    }

    /** A category-2 notice: cmd 0 a friend request with its note as text, cmd 1 a request accepted. */
    private void notice(User from, User to, int cmd, String text) throws Exception {
        push(to.uk, new JSONObject().put("msgid", nextMsgId()).put("category", 2).put("type", 0)
                .put("contacter", to.uk).put("from_user", from.uk).put("cmd", cmd)
                .put("time", System.currentTimeMillis() / 1000).put("status", 0).put("is_read", 0)
                .put("content", new JSONObject().put("text", text).toString()));
    }

    /** 53: caller asks target_user; caller's side is a friend at once, target gets a cmd-0 notice. */
    private synchronized JSONObject addFriend(User caller, JSONObject req) throws Exception {
        User target = known(req.optLong("target_user", -1));
        if (target == caller) {
            throw new ImError(1005, "no friend of oneself");
        }
        if (!caller.friends.containsKey(target.uk)) {
            caller.friends.put(target.uk, 0L);
        }
        if (!target.friends.containsKey(caller.uk)) {
            target.requests.add(caller.uk);
            notice(caller, target, 0, req.optString("description"));
        }
        return new JSONObject().put("user", profile(caller, target));
    }

    /** 68: caller accepts target_user's request: friends both ways; the requester gets a cmd-1 notice. */
    private synchronized JSONObject confirmFriend(User caller, JSONObject req) throws Exception {
        User target = known(req.optLong("target_user", -1));
        if (!caller.requests.remove(target.uk)) {
            throw new ImError(1005, "no friend request from " + target.uk);
        }
        if (!caller.friends.containsKey(target.uk)) {
            caller.friends.put(target.uk, 0L);
        }
        notice(caller, target, 1, "");
        return new JSONObject().put("user", profile(caller, target));
    }

    /** 54: caller's friends as profiles. */
    private synchronized JSONObject friendList(User caller, JSONObject req) throws Exception {
        JSONArray friends = new JSONArray();
        for (long uk : caller.friends.keySet()) {
            friends.put(profile(caller, users.get(uk)));
        }
        return new JSONObject().put("friends", friends);
    }

    /** 58: caller drops uid from its friends; the other side keeps its own. */
    private synchronized JSONObject delFriend(User caller, JSONObject req) throws Exception {
        caller.friends.remove(req.getLong("uid"));
        return new JSONObject();
    }

    /** The friend_group of req, one of caller's groups, or 0 where the default group will do. */
    private long friendGroup(User caller, JSONObject req, boolean orDefault) throws ImError {
        long id = req.optLong("friend_group", -1);
        if (!caller.friendGroups.containsKey(id) && !(orDefault && 0 == id)) {
            throw new ImError(1005, "no such friend group: " + id);
        }
        return id;
    }

    /** Moves those of uks that are caller's friends into friend group id: {moved, failed}. */
    private static JSONArray[] move(User caller, JSONArray uks, long id) {
        JSONArray[] result = {new JSONArray(), new JSONArray()};
        for (int i = 0; null != uks && i < uks.length(); i++) {
            long uk = uks.optLong(i);
            boolean friend = caller.friends.containsKey(uk);
            if (friend) {
                caller.friends.put(uk, id);
            }
            result[friend ? 0 : 1].put(uk);
        }
        return result;
    }

    /** 120: a new friend group of caller's with those of group_members that are friends. */
    private synchronized JSONObject createFriendGroup(User caller, JSONObject req) throws Exception {
        String name = req.getString("friend_group_name");
        long id = ++caller.lastFriendGroup;
        caller.friendGroups.put(id, name);
        JSONArray[] moved = move(caller, req.optJSONArray("group_members"), id);
        return new JSONObject().put("friend_group", id).put("friend_group_name", name)
                .put("group_members", moved[0]).put("fail_friends", moved[1]);
    }

    /** 121: drops a friend group of caller's; its friends go back to group 0. */
    private synchronized JSONObject dropFriendGroup(User caller, JSONObject req) throws Exception {
        long id = friendGroup(caller, req, false);
        caller.friendGroups.remove(id);
        for (Map.Entry<Long, Long> friend : caller.friends.entrySet()) {
            if (id == friend.getValue()) {
                friend.setValue(0L);
            }
        }
        return new JSONObject();
    }

    /** 122 */
    private synchronized JSONObject renameFriendGroup(User caller, JSONObject req) throws Exception {
        caller.friendGroups.put(friendGroup(caller, req, false), req.getString("friend_group_name"));
        return new JSONObject();
    }

    /** 123: caller's friend groups, without group 0. */
    private synchronized JSONObject friendGroups(User caller, JSONObject req) throws Exception {
        JSONArray groups = new JSONArray();
        for (Map.Entry<Long, String> group : caller.friendGroups.entrySet()) {
            groups.put(new JSONObject().put("friend_group", group.getKey()).put("friend_group_name", group.getValue()));
        }
        return new JSONObject().put("friend_groups", groups);
    }

    /** 124: the friends in one of caller's friend groups (0 too). */
    private synchronized JSONObject friendGroupMembers(User caller, JSONObject req) throws Exception {
        long id = friendGroup(caller, req, true);
        JSONArray uks = new JSONArray();
        for (Map.Entry<Long, Long> friend : caller.friends.entrySet()) {
            if (id == friend.getValue()) {
                uks.put(friend.getKey());
            }
        }
        return new JSONObject().put("group_members", uks);
    }

    /** 125: moves those of group_members that are friends into friend_group (0 too); answers them. */
    private synchronized JSONObject assignFriendGroup(User caller, JSONObject req) throws Exception {
        long id = friendGroup(caller, req, true);
        return new JSONObject().put("group_members", move(caller, req.optJSONArray("group_members"), id)[0]);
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
            User self = 50 == method ? user(answer.getLong("uk")) : caller;
            self.ip = ex.getRemoteAddress().getAddress().getHostAddress();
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
