/*
 * Turns each method intent into one blocking server exchange on a single daemon worker, so
 * requests run strictly in arrival order and a slow one delays the rest. handle() copies the
 * extras into a JSON body, lets the method's request() extend it and sends it. It runs store()
 * only on err_code 0 and always posts answer() to the main thread, so callbacks read a store
 * already updated. The static helpers turn answers into ChatUser, GroupInfo, GroupMember,
 * FriendGroupInfo and IpInfo, merging with stored rows where the answer is partial. Login (50)
 * starts the push loop and queues the sync request 51.
 */
package com.baidu.android.imsdk.internal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.FriendGroupInfo;
import com.baidu.android.imsdk.GroupInfo;
import com.baidu.android.imsdk.GroupMember;
import com.baidu.android.imsdk.IMConstants;
import com.baidu.android.imsdk.IFetchLoginMessageListener;
import com.baidu.android.imsdk.IpInfo;
import com.baidu.android.imsdk.db.DBManager;
import com.baidu.android.imsdk.db.IMUserManager;
import com.baidu.android.imsdk.utils.FriendListUtils;
import com.baidu.android.imsdk.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the requests IMManagerImpl starts (Utility.creatMethodIntent: the int extra "method" and
 * the request's extras). Each request goes to the server through IMConnection on a worker thread,
 * one at a time; its METHODS entry stores what the callback reads back, then calls IMManagerImpl's
 * on*Result on the main thread. Started without a method, it resumes the push loop of a
 * logged-in account.
 */
public class IMService extends Service {
    private static final String TAG = "IMService";

    /**
     * One daemon thread: each request waits for all earlier ones, including their profile fetches
     * and timeouts.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "imsdk-service");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * One method id. The request's body holds the intent's extras that JSON can carry (not
     * listener_id); request() adds the others. store() runs on the worker thread after an answer
     * with err_code 0, answer() on the main thread for every outcome.
     */
    public interface Method {
        /**
         * Runs after the extras are copied, so it may overwrite them; a throw ends the request as
         * error 6.
         */
        default void request(Context context, Intent intent, JSONObject body) throws Exception {
        }

        /**
         * Runs on the worker before answer() is posted. A throw turns a server success into error
         * 6 for the callback, and anything stored before the throw stays stored.
         */
        default void store(Context context, Intent intent, JSONObject answer) throws Exception {
        }

        /**
         * The only abstract member, so a lambda can serve as a Method that stores nothing, as 67
         * and 73 do.
         */
        void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer);
    }

    /**
     * The two static blocks fill this during class initialization, which completes before any
     * handle() lookup. An id absent here gets no callback at all.
     */
    static final SparseArray<Method> METHODS = new SparseArray<Method>();

    static {
        // 50 login: keep the account's uk for Utility.getUK, then listen for pushed messages.
        METHODS.put(50, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                // getLong throws when the answer has no uk; then neither the poll nor the sync
                // starts, and the callback gets 6.
                Utility.setUK(context, answer.getLong("uk"));
                // Called after setUK, because the poll URL carries the uk.
                IMConnection.getInstance(context).startPoll();
                // Queued on the same single worker, so 51 is sent only after this login's callback
                // has been posted.
                context.startService(Utility.creatMethodIntent(context, 51));
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onLoginResult(key(intent), errorCode, msg);
            }
        });
        // 52 logout: the server ends the session, and the push loop stops.
        METHODS.put(52, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) {
                // Runs only on success; a failed logout leaves the push loop running.
                IMConnection.getInstance(context).stop();
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onLogoutResult(key(intent), errorCode, msg);
            }
        });
        // 69 media object: the server's put_url (upload target) and get_url (download) of a new object.
        METHODS.put(69, new Method() {
            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // Null on error; on success a missing field maps to an empty string.
                java.util.HashMap<String, String> urls = null;
                if (0 == errorCode) {
                    urls = new java.util.HashMap<String, String>();
                    urls.put("put_url", answer.optString("put_url"));
                    urls.put("get_url", answer.optString("get_url"));
                }
                impl.onGenBcsObjUrlResult(errorCode, key(intent), urls);
            }
        });
        // 59 create group: the members go as {uid, role}; the new group and its members are stored.
        METHODS.put(59, new Method() {
            @Override
            public void request(Context context, Intent intent, JSONObject body) throws JSONException {
                // The result replaces the group_members value that handle copied from the extras
                // with {uid, role} objects; a null list sends an empty array.
                ArrayList<GroupMember> members = intent.getParcelableArrayListExtra("group_members");
                JSONArray list = new JSONArray();
                for (int i = 0; null != members && i < members.size(); i++) {
                    // Sends only uid and role for each member; the username is not sent.
                    list.put(new JSONObject().put("uid", members.get(i).getUid()).put("role", members.get(i).getRole()));
                }
                body.put("group_members", list);
            }

            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                // Stores the group row first, then its members, which are added or updated without
                // dropping any stored ones.
                storeGroups(new JSONArray().put(answer.getJSONObject("group")));
                storeMembers(answer.getLong("group_id"), answer.getJSONArray("members"), false);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // -1 when the answer has no group_id, as on every error.
                impl.onCreateGroupResult(key(intent), errorCode, msg, answer.optLong("group_id", -1));
            }
        });
        // 60 drop group (quit, or dissolve by its owner): the group leaves the local store.
        METHODS.put(60, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) {
                // Category 1 is the group conversation here. Its messages, group row, members and
                // record all go, each keyed by this id, which is -1 if the extra is missing.
                long groupId = intent.getLongExtra("group_id", -1);
                DBManager.getInstance().delMsg(1, groupId);
                DBManager.getInstance().delGroup(groupId);
                DBManager.getInstance().delGroupMember(groupId);
                DBManager.getInstance().delChatRecord(1, groupId);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onDropGroupResult(key(intent), errorCode, msg);
            }
        });
        // 61 group info: stored, as the callback reads the stored row.
        METHODS.put(61, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                storeGroups(new JSONArray().put(answer.getJSONObject("group")));
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onGetGroupInfoResult(key(intent), errorCode, msg, intent.getLongExtra("group_id", -1));
            }
        });
        // 72 groups' info in a batch.
        METHODS.put(72, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                storeGroups(answer.getJSONArray("groups"));
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // groups() gives null on error, else the parsed list; the callback uses the
                // answer, not the store.
                impl.onGetGroupsInfoBatchResult(key(intent), errorCode, msg, groups(errorCode, answer));
            }
        });
        // 66 the account's groups.
        METHODS.put(66, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                storeGroups(answer.getJSONArray("groups"));
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onGetGroupListResult(key(intent), errorCode, msg, groups(errorCode, answer));
            }
        });
        // 63 remove a member.
        METHODS.put(63, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) {
                // Deletes only this member's row; both ids default to -1.
                DBManager.getInstance().delGroupMember(intent.getLongExtra("group_id", -1),
                        intent.getLongExtra("uid", -1));
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onDelGroupMemberResult(key(intent), errorCode, msg, intent.getLongExtra("uid", -1));
            }
        });
        // 64 list members: the stored members become the server's list.
        METHODS.put(64, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                // With all set to true, the stored member list is deleted first, so members the
                // server no longer lists leave the store.
                storeMembers(intent.getLongExtra("group_id", -1), answer.getJSONArray("members"), true);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // Null on error, else the members as the answer lists them, without reading the
                // store.
                ArrayList<GroupMember> members = 0 == errorCode ? new ArrayList<GroupMember>() : null;
                JSONArray list = answer.optJSONArray("members");
                for (int i = 0; null != members && null != list && i < list.length(); i++) {
                    JSONObject member = list.optJSONObject(i);
                    members.add(new GroupMember(member.optLong("uid"), member.optString("username"),
                            member.optInt("role")));
                }
                impl.onListGroupMemberResult(key(intent), errorCode, msg, members);
            }
        });
        // 75 add members: the callback gets the uids the server added (else the requested ones).
        METHODS.put(75, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                // Stores the answer's members, which may differ from the uids requested.
                storeMembers(intent.getLongExtra("group_id", -1), answer.getJSONArray("members"), false);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // On error, or when the answer has no users_id, the callback gets the uids
                // requested.
                ArrayList<Long> users = (ArrayList<Long>) intent.getSerializableExtra("users_id");
                JSONArray added = answer.optJSONArray("users_id");
                if (0 == errorCode && null != added) {
                    users = new ArrayList<Long>();
                    for (int i = 0; i < added.length(); i++) {
                        // A non-number entry becomes 0.
                        users.add(added.optLong(i));
                    }
                }
                impl.onAddGroupMembersBatchResult(key(intent), errorCode, msg, users);
            }
        });
        // 65 group message: the server's msgid and time go on the message the callback gets.
        METHODS.put(65, new Method() {
            @Override
            public void request(Context context, Intent intent, JSONObject body) throws JSONException {
                // Read from the extra; its fields replace whatever handle copied under
                // send_group_msg.
                ChatMsg msg = intent.getParcelableExtra("send_group_msg");
                body.put("send_group_msg", new JSONObject().put("category", msg.getCategory())
                        .put("type", msg.getMsgType()).put("contacter", msg.getContacter())
                        .put("content", msg.getMsgContent()).put("time", msg.getMsgTime()));
            }

            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                ChatMsg msg = intent.getParcelableExtra("send_group_msg");
                // Set only on success; on error the message keeps its local id and time. answer()
                // reads the message again from the same extra.
                msg.setMsgId(answer.getLong("msgid"));
                msg.setMsgTime(answer.getLong("time"));
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onSendGroupMessageResult(errorCode, msg,
                        intent.getParcelableExtra("send_group_msg"), key(intent));
            }
        });
        // 51 login sync (started by 50): the messages that came while logged out, stored with their
        // senders' profiles; each conversation then reaches the receive listeners with status 1.
        METHODS.put(51, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                // A success without convs, or a conversation without msgs, throws, and the whole
                // sync then reports 6.
                JSONArray convs = answer.getJSONArray("convs");
                for (int i = 0; i < convs.length(); i++) {
                    JSONObject conv = convs.getJSONObject(i);
                    JSONArray msgs = conv.getJSONArray("msgs");
                    // Fetches profiles first, so the stored messages find their partners.
                    fetchUsers(context, msgs);
                    // Example: a conversation returned with exactly 20 messages, the last with
                    // msgid 1234, gets addInterval(category, contacter, 1234); one returned with
                    // 19 records nothing.
                    if (20 == msgs.length()) {
                        // Older ones may be missing below these: a gap to fill when paging back.
                        DBManager.getInstance().addInterval(conv.getInt("category"), conv.getLong("contacter"),
                                msgs.getJSONObject(msgs.length() - 1).getLong("msgid"));
                    }
                    // Passes true here; history (56) passes false.
                    DBManager.getInstance().addMsgs(MessageParser.parserMessage(context, msgs), true);
                }
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // On error convs is absent, and no listener hears anything.
                JSONArray convs = answer.optJSONArray("convs");
                for (int i = 0; null != convs && i < convs.length(); i++) {
                    JSONObject conv = convs.optJSONObject(i);
                    // Each conversation gets its own key, from a new listener that has no methods.
                    String key = ListenerManager.getInstance().addListener(new IFetchLoginMessageListener() {
                    });
                    // msgid 0 and the number of messages fill the places that 56 fills with the
                    // request's msgid and count.
                    impl.onFetchMessageResult(errorCode, conv.optInt("category"), conv.optLong("contacter"), 0,
                            conv.optJSONArray("msgs").length(), key);
                }
            }
        });
        // 55 single-chat message: the server's msgid goes on the message the callback stores.
        METHODS.put(55, new Method() {
            @Override
            public void request(Context context, Intent intent, JSONObject body) throws JSONException {
                ChatMsg msg = intent.getParcelableExtra("send_msg");
                // Sends type, contacter and content only; unlike 65, there is no time or category.
                body.put("msg", new JSONObject().put("type", msg.getMsgType()).put("contacter", msg.getContacter())
                        .put("content", msg.getMsgContent()));
            }

            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                ((ChatMsg) intent.getParcelableExtra("send_msg")).setMsgId(answer.getLong("msgid"));
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onSendMessageResult(errorCode, intent.getParcelableExtra("send_msg"), key(intent));
            }
        });
        // 56 history: the older messages are stored (unread counts kept), and the range fetched is
        // no longer a gap in messagesync; the callback reads the store.
        METHODS.put(56, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                JSONArray msgs = answer.getJSONArray("msgs");
                // 0 means the page started at the newest message.
                long msgid = intent.getLongExtra("msgid", 0);
                DBManager.getInstance().addMsgs(MessageParser.parserMessage(context, msgs), false);
                // Example: msgid 500 and count 20 with 20 messages back, ending at 480, pass 500
                // and 480. With only 7 back they pass 500 and 0. With msgid 0 and the first
                // message at 900, 900 is the top. With msgid 0 and none back, nothing is recorded.
                // A count of -20 counts as 20 here.
                if (0 != msgid || msgs.length() > 0) {
                    // Fewer than asked for: nothing older is left on the server.
                    long min = msgs.length() < Math.abs(intent.getIntExtra("count", 0)) ? 0
                            : msgs.getJSONObject(msgs.length() - 1).getLong("msgid");
                    DBManager.getInstance().updateMessageSync(intent.getIntExtra("category", 0),
                            intent.getLongExtra("contacter", 0), 0 != msgid ? msgid
                                    : msgs.getJSONObject(0).getLong("msgid"), min);
                }
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // Every argument comes from the request, so the callback reads what store() saved.
                impl.onFetchMessageResult(errorCode, intent.getIntExtra("category", 0),
                        intent.getLongExtra("contacter", 0), intent.getLongExtra("msgid", 0),
                        intent.getIntExtra("count", 0), key(intent));
            }
        });
        // 57 delete a conversation: its messages, record and sync ranges leave the local store.
        METHODS.put(57, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) {
                // Both default to 0 when the extras are missing; all three deletions use this
                // pair.
                int category = intent.getIntExtra("category", 0);
                long contacter = intent.getLongExtra("contacter", 0);
                DBManager.getInstance().delMsg(category, contacter);
                DBManager.getInstance().delChatRecord(category, contacter);
                DBManager.getInstance().delMessageSync(category, contacter);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onDelMsgResult(key(intent), errorCode, msg, intent.getIntExtra("category", 0),
                        intent.getLongExtra("contacter", 0));
            }
        });
        // 67 read marks, {category, contacter} or {msgid}: only the server is told; no callback.
        METHODS.put(67, (impl, intent, errorCode, msg, answer) -> {
        });
        // 70 a user's profile (Utility.getUserProfile): stored, as the callback reads it back.
        METHODS.put(70, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                // user() keeps the stored friend state wherever the profile lacks it.
                DBManager.getInstance().updateUser(user(answer.getJSONObject("user")));
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onGetUserResult(key(intent), errorCode, intent.getLongExtra("uid", -1));
            }
        });
        // 71 profiles in a batch, stored for the local answer.
        METHODS.put(71, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                // A success without users makes users() return null and this loop throw, so the
                // callback gets 6.
                for (ChatUser user : users(answer)) {
                    DBManager.getInstance().updateUser(user);
                }
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // Parsed again on the main thread, where user() also reads the store; null on
                // error.
                impl.onGetUsersProfileBatchResult(key(intent), errorCode, msg, users(answer));
            }
        });
        // 73 the users online.
        METHODS.put(73, (impl, intent, errorCode, msg, answer) ->
                impl.onQueryOnlineUserResult(key(intent), errorCode, msg, users(answer)));
        // 91 users' IP information, stored in userinfo.
        METHODS.put(91, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) {
                // An answer without ipinfos passes an empty list.
                IMUserManager.getInstance().updateUserIpInfo(ipInfos(answer));
            }

            @SuppressWarnings("unchecked")
            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // Passes the uids requested, with the infos only on success.
                impl.onGetUserIpResult(key(intent), errorCode, msg,
                        (ArrayList<Long>) intent.getSerializableExtra("users_id"), 0 == errorCode ? ipInfos(answer) : null);
            }
        });
    }

    static {
        // 53 add friend: the target's row must be there, IMManagerImpl makes it a friend in group 0.
        METHODS.put(53, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                // keepUser only inserts: an existing row, with its friend state, is left as
                // stored.
                keepUser(answer);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // -1 when the request had no target_user.
                impl.onAddFriendResult(errorCode, intent.getLongExtra("target_user", -1), key(intent));
            }
        });
        // 68 confirm a request: the requester's row must be there, IMManagerImpl makes it a friend both ways.
        METHODS.put(68, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                keepUser(answer);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onConfirmFriendRequestResult(errorCode, intent.getLongExtra("target_user", -1), key(intent));
            }
        });
        // 54 friend list: the friends' rows as the server has them; a stored friend not listed is one no more.
        METHODS.put(54, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                // Example: stored friends 1, 2 and 3 and an answer listing 2, 3 and 4. All three
                // listed rows are written, then the friend list is read again, and 1, no longer
                // listed, gets status 2.
                JSONArray friends = answer.getJSONArray("friends");
                ArrayList<Long> uks = new ArrayList<Long>();
                for (int i = 0; i < friends.length(); i++) {
                    ChatUser user = user(friends.getJSONObject(i));
                    // user() keeps the stored friend group and status when the entry omits them.
                    DBManager.getInstance().updateUser(user);
                    uks.add(user.getUserId());
                }
                // Read after the updates, so a listed user whose status the answer sets to 0 is in
                // uks and is kept.
                for (long uk : IMUserManager.getInstance().getFriendList()) {
                    if (!uks.contains(uk)) {
                        IMUserManager.getInstance().updateUserStatus(uk, 2);
                    }
                }
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // Null on error; the uids come from the answer, not the store.
                ArrayList<Long> uks = 0 == errorCode ? new ArrayList<Long>() : null;
                JSONArray friends = answer.optJSONArray("friends");
                for (int i = 0; null != uks && null != friends && i < friends.length(); i++) {
                    uks.add(friends.optJSONObject(i).optLong("uid"));
                }
                impl.onGetFriendListResult(key(intent), errorCode, msg, uks);
            }
        });
        // 58 delete friend: the row stays, no longer a friend, in the default group.
        METHODS.put(58, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) {
                // Runs only on success; uid defaults to -1.
                IMUserManager.getInstance().updateUserStatusAndGroupid(intent.getLongExtra("uid", -1), 2,
                        IMConstants.DEFAULT_FRIEND_GROUP_ID);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // friend_group is passed through from the request, -1 if absent.
                impl.onDelFriendResult(key(intent), errorCode, msg, intent.getLongExtra("uid", -1),
                        intent.getLongExtra("friend_group", -1));
            }
        });
        // 120 create friend group: the group and the friends moved into it; the rest failed.
        METHODS.put(120, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                long id = answer.getLong("friend_group");
                // Added or renamed under the id the server assigned.
                DBManager.getInstance().updateFriendGroup(new FriendGroupInfo(id, answer.getString("friend_group_name")));
                // Only the uids the server returns in group_members move; the rest are the
                // fail_friends the callback reports.
                DBManager.getInstance().updateUsersGroup(uks(answer.getJSONArray("group_members")), id);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                FriendGroupInfo group = 0 != errorCode ? null
                        : new FriendGroupInfo(answer.optLong("friend_group"), answer.optString("friend_group_name"));
                // uks() gives null when fail_friends is absent.
                impl.onCeateFriendGroupResult(errorCode, msg, group, uks(answer.optJSONArray("fail_friends")), key(intent));
            }
        });
        // 121 drop friend group: its friends go back to the default group, as on the server.
        METHODS.put(121, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) {
                // The group row goes first, then its users' group id is reset.
                long id = intent.getLongExtra("friend_group", -1);
                DBManager.getInstance().dropFriendGroup(id);
                DBManager.getInstance().resetUserFriendGroupId(id);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onDropFriendGroupResult(key(intent), errorCode, msg, intent.getLongExtra("friend_group", -1));
            }
        });
        // 122 rename friend group.
        METHODS.put(122, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) {
                // The new name comes from the request, not the answer.
                DBManager.getInstance().modifyFriendGroup(new FriendGroupInfo(intent.getLongExtra("friend_group", -1),
                        intent.getStringExtra("friend_group_name")));
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                FriendGroupInfo group = 0 != errorCode ? null : new FriendGroupInfo(
                        intent.getLongExtra("friend_group", -1), intent.getStringExtra("friend_group_name"));
                impl.onModifyFriendGroupResult(key(intent), errorCode, msg, group);
            }
        });
        // 123 friend groups (group 0 is the app's own): stored, and with the friends stored by 54
        // the friend data of this login is fetched, so 123 and 71 answer from the store from now on.
        METHODS.put(123, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                DBManager.getInstance().updateFriendGroupInfoBatch(friendGroups(answer));
                // Cleared only after the batch is stored; a failed or throwing 123 leaves the flag
                // set for the next try.
                FriendListUtils.setNeedGetInfo(context, false);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onQueryFriendGroupResult(key(intent), errorCode, msg, 0 != errorCode ? null : friendGroups(answer));
            }
        });
        // 124 the friends in a friend group.
        METHODS.put(124, new Method() {
            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // Nothing is stored; uks() gives null when the answer has no group_members.
                impl.onQueryFriendGroupMemberResult(key(intent), errorCode, msg, intent.getLongExtra("friend_group", -1),
                        uks(answer.optJSONArray("group_members")));
            }
        });
        // 125 assign friends to a friend group: the callback gets those moved (else the requested ones).
        METHODS.put(125, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                // Only the uids the server confirms move locally.
                DBManager.getInstance().updateUsersGroup(uks(answer.getJSONArray("group_members")),
                        intent.getLongExtra("friend_group", -1));
            }

            @SuppressWarnings("unchecked")
            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                // On error the requested uids go back instead.
                ArrayList<Long> friends = 0 == errorCode ? uks(answer.optJSONArray("group_members"))
                        : (ArrayList<Long>) intent.getSerializableExtra("group_members");
                impl.onAssignFriendGroupResult(key(intent), errorCode, msg, intent.getLongExtra("friend_group", -1), friends);
            }
        });
    }

    /** The friend groups of a 123 answer. */
    static ArrayList<FriendGroupInfo> friendGroups(JSONObject answer) {
        // Missing fields give id 0 and an empty name; an absent list gives an empty result, never
        // null.
        ArrayList<FriendGroupInfo> groups = new ArrayList<FriendGroupInfo>();
        JSONArray list = answer.optJSONArray("friend_groups");
        for (int i = 0; null != list && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            groups.add(new FriendGroupInfo(json.optLong("friend_group"), json.optString("friend_group_name")));
        }
        return groups;
    }

    static String key(Intent intent) {
        // Null when the request carried no listener_id.
        return intent.getStringExtra("listener_id");
    }

    /** The uks of a JSON array, or null without one. */
    static ArrayList<Long> uks(JSONArray list) {
        // Null versus empty tells an absent array from an empty one; a non-number entry becomes 0.
        ArrayList<Long> uks = null == list ? null : new ArrayList<Long>();
        for (int i = 0; null != list && i < list.length(); i++) {
            uks.add(list.optLong(i));
        }
        return uks;
    }

    /** Stores the user of an answer unless its row is there. */
    static void keepUser(JSONObject answer) throws JSONException {
        // Throws when the answer has no user, which handle() reports as 6.
        ChatUser user = user(answer.getJSONObject("user"));
        if (!IMUserManager.getInstance().isUserExist(user.getUserId())) {
            DBManager.getInstance().updateUser(user);
        }
    }

    /**
     * A user from a profile (userinfo column names), its info fetched; the friend state the
     * profile leaves out is kept from the store, or a stranger's (2: neither friend nor request).
     */
    static ChatUser user(JSONObject json) {
        // Read first, so fields the profile omits fall back to the stored row. Example: a stored
        // friend with status 0 and a profile without status stays at 0; an unknown uid gets 2 and
        // the default friend group.
        ChatUser local = IMUserManager.getInstance().getChatUser(json.optLong("uid"));
        // A missing username gives an empty string; a missing head_url gives null.
        ChatUser user = new ChatUser(json.optLong("uid"), json.optString("username"), json.optString("head_url", null));
        user.setTinyUrl(json.optString("tiny_url", null));
        // account_type is not merged: when absent it is 0, even for a stored user.
        user.setAccountType(json.optInt("account_type"));
        user.setStatus(json.optInt("status", null == local ? 2 : local.getStatus()));
        user.setStatusReverse(json.optInt("status_reverse", null == local ? 2 : local.getStatusReverse()));
        user.setFriendGroup(json.optLong("friend_group", null == local ? IMConstants.DEFAULT_FRIEND_GROUP_ID : local.getFriendGroup()));
        // Marks the profile as fetched, so fetchUsers skips this user afterwards.
        user.setUserInfoFetchState(1);
        return user;
    }

    /** The users of an answer's "users", or null without them (an error). */
    static ArrayList<ChatUser> users(JSONObject answer) {
        JSONArray list = answer.optJSONArray("users");
        // Null marks an answer without users, and the callbacks pass that on.
        ArrayList<ChatUser> users = null == list ? null : new ArrayList<ChatUser>();
        for (int i = 0; null != list && i < list.length(); i++) {
            users.add(user(list.optJSONObject(i)));
        }
        return users;
    }

    static ArrayList<IpInfo> ipInfos(JSONObject answer) {
        JSONArray list = answer.optJSONArray("ipinfos");
        // Never null; an absent ipinfos gives an empty list.
        ArrayList<IpInfo> infos = new ArrayList<IpInfo>();
        for (int i = 0; null != list && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            IpInfo info = new IpInfo();
            info.setUid(json.optLong("uid"));
            // The null defaults keep absent fields null, rather than the empty string
            // optString(name) returns.
            info.setIp(json.optString("ip", null));
            info.setIsp(json.optString("isp", null));
            info.setCountry(json.optString("country", null));
            info.setProv(json.optString("prov", null));
            info.setCity(json.optString("city", null));
            info.setCounty(json.optString("county", null));
            infos.add(info);
        }
        return infos;
    }

    /**
     * Fetches and stores (70) the profile of each single-chat partner and friend-notice sender in
     * msgs not stored yet, as the local store shows no message of an unknown partner and keeps the
     * friend state of stored users only.
     */
    static void fetchUsers(Context context, JSONArray msgs) {
        // -1 when no uk is stored, as onStartCommand checks.
        long me = Utility.getUK(context);
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject msg = msgs.optJSONObject(i);
            // Parsed as null || (not 0 and not 2), so only categories 0 and 2 go on.
            if (null == msg || 0 != msg.optInt("category") && 2 != msg.optInt("category")) {
                continue;
            }
            // Example: with me as 10, a message from 10 to contacter 20 gives peer 20, and one
            // from 30 gives 30.
            long peer = me == msg.optLong("from_user") ? msg.optLong("contacter") : msg.optLong("from_user");
            ChatUser known = IMUserManager.getInstance().getChatUser(peer);
            // A peer repeated in the batch is requested only once, if the first fetch stores it as
            // fetched; a failed fetch is tried again for that peer's next message.
            if (null == known || !known.isUserInfoFetched()) {
                // Synchronous, on the caller's thread (worker or poll). The body's own uid stays,
                // as IMConnection keeps it.
                JSONObject user = IMConnection.getInstance(context).request(70,
                        new JSONObject(Collections.singletonMap("uid", peer))).optJSONObject("user");
                // On any failure nothing is stored, and the loop goes on.
                if (null != user) {
                    DBManager.getInstance().updateUser(user(user));
                }
            }
        }
    }

    /** The groups of a group answer (groupinfo column names), or null after an error. */
    static ArrayList<GroupInfo> groups(int errorCode, JSONObject answer) {
        JSONArray list = answer.optJSONArray("groups");
        // Null on error or without groups; storeGroups passes code 0, so there only a missing list
        // gives null.
        if (0 != errorCode || null == list) {
            return null;
        }
        ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            // Missing fields become 0 or empty strings.
            GroupInfo group = new GroupInfo(json.optLong("group_id"));
            group.setGroupName(json.optString("group_name"));
            group.setGroupCreateTime(json.optLong("create_time"));
            group.setType(json.optInt("group_type"));
            group.setDescription(json.optString("description"));
            group.setMemberLimitation(json.optInt("member_limitation"));
            group.setAnnouncement(json.optString("announcement"));
            group.setIsReceiveMessage(json.optInt("is_receive_message"));
            group.setIsNeedRemind(json.optInt("is_need_remind"));
            group.setTinyUrl(json.optString("tiny_url"));
            group.setStatus(json.optInt("status"));
            groups.add(group);
        }
        return groups;
    }

    /** Adds the groups, or updates those already stored. */
    static void storeGroups(JSONArray list) throws JSONException {
        for (GroupInfo group : groups(0, new JSONObject().put("groups", list))) {
            // A 0 from addGroup takes the update path.
            if (0 == DBManager.getInstance().addGroup(group)) {
                DBManager.getInstance().updateGroup(group);
            }
        }
    }

    /**
     * Stores members {uid, username, role} of a group (replacing the stored ones if all), each
     * with a userinfo row, which the local member queries join: a new row is a stranger's (status
     * 2 both ways: neither friend nor request).
     */
    static void storeMembers(long groupId, JSONArray list, boolean all) {
        // With all set, the group's stored members are deleted first, so members not listed do not
        // remain.
        if (all) {
            DBManager.getInstance().delGroupMember(groupId);
        }
        // list must be non-null; callers pass getJSONArray results.
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            GroupMember member = new GroupMember(json.optLong("uid"), json.optString("username"), json.optInt("role"));
            // Only absent users get a row; an existing row keeps its name and friend state.
            if (!IMUserManager.getInstance().isUserExist(member.getUid())) {
                // The name comes from the member entry and head_url stays null; unlike user(), no
                // fetch state is set here.
                ChatUser user = new ChatUser(member.getUid(), json.optString("username"), null);
                user.setStatus(2);
                user.setStatusReverse(2);
                DBManager.getInstance().updateUser(user);
            }
            // A 0 from addGroupMember takes the update path for the same group and uid.
            if (0 == DBManager.getInstance().addGroupMember(groupId, member)) {
                DBManager.getInstance().updateGroupMember(groupId, member);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so the work goes to WORKER; the application
        // context outlives the service.
        final Context context = getApplicationContext();
        // A null intent, or one without method, only resumes the push.
        if (null != intent && intent.hasExtra("method")) {
            WORKER.execute(new Runnable() {
                @Override
                public void run() {
                    handle(context, intent);
                }
            });
        } else if (IMManagerImpl.getInstance(context).isLogin() && -1 != Utility.getUK(context)) {
            // Runs only with a login and a stored uk, since the poll URL needs the uk; startPoll
            // ignores a loop that is already running.
            IMConnection.getInstance(context).startPoll();
        }
        // The system does not recreate the service after killing its process.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void handle(final Context context, final Intent intent) {
        // -1 when the extra is missing, and no entry has that id.
        int id = intent.getIntExtra("method", -1);
        final Method method = METHODS.get(id);
        // No callback is posted, so the caller's listener never hears of this request.
        if (null == method) {
            Log.w(TAG, "method not supported yet: " + id);
            return;
        }
        JSONObject result;
        try {
            JSONObject body = new JSONObject();
            // Non-null here, since the intent carries method.
            Bundle extras = intent.getExtras();
            for (String name : extras.keySet()) {
                // IMConnection sets method itself; listener_id is a local key the server never
                // sees.
                if (!"method".equals(name) && !"listener_id".equals(name)) {
                    body.put(name, JSONObject.wrap(extras.get(name)));
                }
            }
            // Runs after the copy, so the method's fields replace the copied ones.
            method.request(context, intent, body);
            result = IMConnection.getInstance(context).request(id, body);
            // The default is 1001 when err_code is missing, so such an answer skips store() and
            // reaches the callback as a network error.
            if (0 == result.optInt("err_code", 1001)) {
                // Runs before the answer is posted, so the callback finds the store updated.
                method.store(context, intent, result);
            }
        } catch (Exception e) {
            Log.e(TAG, "method " + id, e);
            // Any throw from copying, request(), sending or store() becomes 6, with the exception
            // text as the message.
            result = IMConnection.error(6, e.toString());
        }
        final JSONObject answer = result;
        // answer() always runs exactly once, on the main thread, after this worker step.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without err_code the code is 1001; without err_msg the message is an empty
                // string.
                method.answer(IMManagerImpl.getInstance(context), intent, answer.optInt("err_code", 1001),
                        answer.optString("err_msg"), answer);
            }
        });
    }
}
