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
import com.baidu.android.imsdk.GroupInfo;
import com.baidu.android.imsdk.GroupMember;
import com.baidu.android.imsdk.db.DBManager;
import com.baidu.android.imsdk.db.IMUserManager;
import com.baidu.android.imsdk.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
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
        default void request(Context context, Intent intent, JSONObject body) throws Exception {
        }

        default void store(Context context, Intent intent, JSONObject answer) throws Exception {
        }

        void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer);
    }

    static final SparseArray<Method> METHODS = new SparseArray<Method>();

    static {
        // 50 login: keep the account's uk for Utility.getUK, then listen for pushed messages.
        METHODS.put(50, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                Utility.setUK(context, answer.getLong("uk"));
                IMConnection.getInstance(context).startPoll();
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
                ArrayList<GroupMember> members = intent.getParcelableArrayListExtra("group_members");
                JSONArray list = new JSONArray();
                for (int i = 0; null != members && i < members.size(); i++) {
                    list.put(new JSONObject().put("uid", members.get(i).getUid()).put("role", members.get(i).getRole()));
                }
                body.put("group_members", list);
            }

            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                storeGroups(new JSONArray().put(answer.getJSONObject("group")));
                storeMembers(answer.getLong("group_id"), answer.getJSONArray("members"), false);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onCreateGroupResult(key(intent), errorCode, msg, answer.optLong("group_id", -1));
            }
        });
        // 60 drop group (quit, or dissolve by its owner): the group leaves the local store.
        METHODS.put(60, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) {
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
                storeMembers(intent.getLongExtra("group_id", -1), answer.getJSONArray("members"), true);
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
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
                storeMembers(intent.getLongExtra("group_id", -1), answer.getJSONArray("members"), false);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                ArrayList<Long> users = (ArrayList<Long>) intent.getSerializableExtra("users_id");
                JSONArray added = answer.optJSONArray("users_id");
                if (0 == errorCode && null != added) {
                    users = new ArrayList<Long>();
                    for (int i = 0; i < added.length(); i++) {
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
                ChatMsg msg = intent.getParcelableExtra("send_group_msg");
                body.put("send_group_msg", new JSONObject().put("category", msg.getCategory())
                        .put("type", msg.getMsgType()).put("contacter", msg.getContacter())
                        .put("content", msg.getMsgContent()).put("time", msg.getMsgTime()));
            }

            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                ChatMsg msg = intent.getParcelableExtra("send_group_msg");
                msg.setMsgId(answer.getLong("msgid"));
                msg.setMsgTime(answer.getLong("time"));
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onSendGroupMessageResult(errorCode, msg,
                        (ChatMsg) intent.getParcelableExtra("send_group_msg"), key(intent));
            }
        });
    }

    static String key(Intent intent) {
        return intent.getStringExtra("listener_id");
    }

    /** The groups of a group answer (groupinfo column names), or null after an error. */
    static ArrayList<GroupInfo> groups(int errorCode, JSONObject answer) {
        JSONArray list = answer.optJSONArray("groups");
        if (0 != errorCode || null == list) {
            return null;
        }
        ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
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
        if (all) {
            DBManager.getInstance().delGroupMember(groupId);
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            GroupMember member = new GroupMember(json.optLong("uid"), json.optString("username"), json.optInt("role"));
            if (!IMUserManager.getInstance().isUserExist(member.getUid())) {
                ChatUser user = new ChatUser(member.getUid(), json.optString("username"), null);
                user.setStatus(2);
                user.setStatusReverse(2);
                DBManager.getInstance().updateUser(user);
            }
            if (0 == DBManager.getInstance().addGroupMember(groupId, member)) {
                DBManager.getInstance().updateGroupMember(groupId, member);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final Context context = getApplicationContext();
        if (null != intent && intent.hasExtra("method")) {
            WORKER.execute(new Runnable() {
                @Override
                public void run() {
                    handle(context, intent);
                }
            });
        } else if (IMManagerImpl.getInstance(context).isLogin() && -1 != Utility.getUK(context)) {
            IMConnection.getInstance(context).startPoll();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void handle(final Context context, final Intent intent) {
        int id = intent.getIntExtra("method", -1);
        final Method method = METHODS.get(id);
        if (null == method) {
            Log.w(TAG, "method not supported yet: " + id);
            return;
        }
        JSONObject result;
        try {
            JSONObject body = new JSONObject();
            Bundle extras = intent.getExtras();
            for (String name : extras.keySet()) {
                if (!"method".equals(name) && !"listener_id".equals(name)) {
                    body.put(name, JSONObject.wrap(extras.get(name)));
                }
            }
            method.request(context, intent, body);
            result = IMConnection.getInstance(context).request(id, body);
            if (0 == result.optInt("err_code", 1001)) {
                method.store(context, intent, result);
            }
        } catch (Exception e) {
            Log.e(TAG, "method " + id, e);
            result = IMConnection.error(6, e.toString());
        }
        final JSONObject answer = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                method.answer(IMManagerImpl.getInstance(context), intent, answer.optInt("err_code", 1001),
                        answer.optString("err_msg"), answer);
            }
        });
    }
}
