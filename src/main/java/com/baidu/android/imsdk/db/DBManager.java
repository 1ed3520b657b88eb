/*
 * Keeps the local SQLite store for a messaging client: user profiles, conversation summaries
 * (chatrecord), messages, groups and their members, friend groups, and message-id sync intervals
 * (messagesync). One instance is reached through getInstance, and init must first supply a
 * Context. Each open asks IMDatabase for the writable database that matches the uid and appid
 * IMManagerImpl reports at that moment. Most public operations wrap their work in openDatabase and
 * closeDatabase, and a shared counter keeps one handle alive until the outermost call releases it,
 * so methods can call one another while holding the instance lock. Incoming batches enter through
 * addMsgs, which stores each message, adjusts friend-state columns for category 2 notices, and
 * then rewrites each touched conversation's last message and unread count. Most failures are
 * logged in debug mode and reported as -1, 0, false or null rather than thrown.
 */
package com.baidu.android.imsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatRecord;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.FriendGroupInfo;
import com.baidu.android.imsdk.GroupInfo;
import com.baidu.android.imsdk.GroupMember;
import com.baidu.android.imsdk.IGetUserIpForShowMessageLsitener;
import com.baidu.android.imsdk.IMConstants;
import com.baidu.android.imsdk.IpInfo;
import com.baidu.android.imsdk.internal.Constants;
import com.baidu.android.imsdk.internal.IMManagerImpl;
import com.baidu.android.imsdk.utils.MessageInterval;
import com.baidu.android.imsdk.utils.PinyinUtils;
import com.baidu.android.imsdk.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single process-wide instance. Nearly every method is synchronized on it, and Java monitors are
 * reentrant, so a method can call others here without blocking itself. For example, addMsgs calls
 * addMsg, delSysMsg and recordLastMsg, and all of them run under the same lock.
 */
public class DBManager {
    private static final String TAG = "DBManager";
    /**
     * Set by init. While it is null, openDatabase refuses to open, and every method that depends
     * on the database returns its failure value.
     */
    private Context  mContext;

    /**
     * mUK, appid and mUid are re-read on every openDatabase call, so they always hold the values
     * from the latest open. addMsgs compares message senders against mUK right after addMsg has
     * opened the database, which keeps that comparison current.
     */
    private long mUK = -1;
    private long appid = -1;
    private String mUid = null;
    /**
     * The shared handle. It is assigned only when the open counter moves from 0 to 1, and closed
     * only when the counter falls back to 0. Every nested open in between gets this same object.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Counts the openDatabase calls that have not yet been released. Each successful open must be
     * matched by exactly one closeDatabase, or the handle is closed while still in use or is never
     * closed.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * Holder-class idiom: INSTANCE is created the first time getInstance touches this class. JVM
     * class initialization makes sure only one DBManager is ever built this way.
     */
    private static class SingletonHolder {
        static final DBManager INSTANCE = new DBManager();
    }

    public static DBManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 初始化
     * 
     * @param context
     */
    public void init(Context context) {
        // Only stores the context; nothing is opened here. The uid and appid are read later, on
        // each openDatabase call.
        mContext = context;
    }

    /**
     * 打开数据库
     */
    private synchronized SQLiteDatabase openDatabase() {
        // Without a context there is nothing to build the database from. Returning null before the
        // counter is touched keeps opens and closes paired, because callers only call
        // closeDatabase after receiving a non-null handle.
        if (null == mContext) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "pls call init method first!");
            }
            return null;
        }
        // The account identity is refreshed on each open. IMDatabase picks the file by uid and
        // appid, and mUK feeds the own-user checks in addMsgs.
        mUK = Utility.getUK(mContext);
        mUid = IMManagerImpl.getInstance(mContext).getUid();
        appid = IMManagerImpl.getInstance(mContext).getAppid();

        // A null uid or an appid still at -1 means no database can be chosen. The counter is left
        // unchanged, so the caller owes no close.
        if (mUid == null || -1 == appid) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "UK OR appid Not initialize!");
            }
            return null;
        }
        // Reference counting. Only the first of a set of nested opens asks IMDatabase for a
        // handle, and later ones reuse it. Example: updateChatRecord opens (count 1), getGroup
        // opens (2) and closes (1), and the handle stays live until updateChatRecord's own close
        // brings the count to 0.
        if (mOpenCounter.incrementAndGet() == 1) {
            // 打开一个可以写的数据库
            mDatabase = IMDatabase.getWritableDb(mContext, mUid, appid);
        }
        return mDatabase;
    }

    /**
     * 关闭数据库
     */
    public synchronized void closeDatabase() {
        // The handle is closed only when the last outstanding open is released. Callers skip this
        // call whenever openDatabase returned null, because such an open never incremented the
        // counter.
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    /**
     * 更新好友资料
     * 
     * @param chatUser
     */
    public synchronized int updateUser(ArrayList<ChatUser> chatUser) {
        // A null list returns 0 without opening the database. A return of -1 means either the
        // database could not be opened or an update threw partway through the list.
        if (chatUser == null) {
            return 0;
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        try {
            // Only the name, the two image URLs and the pinyin form of the name are rewritten.
            // Uids with no userinfo row are not inserted. Once the loop ends the method returns 1,
            // whatever the per-row update counts were.
            for (int i = 0; i < chatUser.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("username", chatUser.get(i).getUserName());
                values.put("head_url", chatUser.get(i).getIconUrl());
                values.put("tiny_url", chatUser.get(i).getTinyUrl());
                values.put("username_py", PinyinUtils.getPingYin(chatUser.get(i).getUserName()));
                int result = db.update("userinfo", values,
                        "uid = ? ", new String[] {
                                String.valueOf(chatUser.get(i).getUserId())
                });
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "update user friend status: " + result);
                }
            }
            return 1;
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateUser:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return -1;
    }

    /**
     * 更新好友资料，如果在数据库中不存在，则将其插入数据库
     * 
     * @param user
     */
    public synchronized long updateUser(ChatUser user) {
        // Insert-or-update keyed by uid. Returns the new row id from addUser or the updated row
        // count from the private updateUser. Returns 0 for a null user, and -1 when the database
        // is unavailable or a call throws.
        if (null == user) {
            return 0;
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        long result = -1;
        try {
            // The existence check and the write both use this method's handle; the private helpers
            // neither open nor close it. If isUserExist fails with an error, it reports false, so
            // this path then tries an insert.
            if (!isUserExist(db, user.getUserId())) {
                result = addUser(db, user);
            } else {
                result = updateUser(db, user);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateUser:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * 增加好友
     * 
     * @param db
     * @param user
     */
    private long addUser(SQLiteDatabase db, ChatUser user) {
        // Writes every column produced by constructChatUserContentValues. The row id from insert
        // is -1 when SQLite rejects the row.
        if (Constants.isDebugMode()) {
            Log.d(TAG, "user not exist!!");
        }
        long result = db.insert("userinfo", null,
                constructChatUserContentValues(user));
        if (Constants.isDebugMode()) {
            Log.d(TAG, "add userinfo result: " + result);
        }
        return result;
    }

    /**
     * 更新好友资料
     * 
     * @param db
     * @param user
     */
    private long updateUser(SQLiteDatabase db, ChatUser user) {
        // Overwrites the whole profile row for this uid with what the ChatUser holds, including
        // status, status_reverse and friend_group. The result is the number of rows changed.
        long result = db.update("userinfo",
                constructChatUserContentValues(user), "uid = ? ",
                new String[] {
                    String.valueOf(user.getUserId())
        });
        if (Constants.isDebugMode()) {
            Log.d(TAG, "update user friend status: " + result);
        }
        return result;
    }

    /**
     * Maps a ChatUser onto userinfo columns for both the insert and the full update, deriving
     * username_py from the name with PinyinUtils. The ip columns and ip_exsit are not included, so
     * a full update keeps any IP data already stored for the user.
     */
    public ContentValues constructChatUserContentValues(ChatUser user) {
        ContentValues value = new ContentValues();
        value.put("uid", user.getUserId());
        value.put("username", user.getUserName());
        value.put("head_url", user.getIconUrl());
        value.put("tiny_url", user.getTinyUrl());
        value.put("city", user.getCity());
        value.put("provice", user.getProvince());
        value.put("sex", user.getSex());
        value.put("user_detail", user.getUserDetail());
        value.put("phone", user.getPhone());
        value.put("status", user.getStatus());
        value.put("status_reverse", user.getStatusReverse());
        value.put("username_py", PinyinUtils.getPingYin(user.getUserName()));
        value.put("alias", user.getAlias());
        value.put("signature", user.getSignature());
        value.put("tag", user.getTag());
        value.put("friend_group", user.getFriendGroup());
        value.put("account_type", user.getAccountType());
        value.put("is_info_fetch", user.getUserInfoFetchState());
        return value;
    }

    /**
     * 更新好友状态
     * 
     * @param uid
     * @param friendStatus
     */
    public synchronized int updateUserStatus(long uid, int friendStatus) {

        // A uid of -1 is treated as unset and returns 0 without opening the database. Otherwise
        // the result is the number of userinfo rows whose status changed, or -1 on failure.
        if (-1 == uid) {
            return 0;
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        int result = -1;
        try {
            ContentValues value = new ContentValues();
            value.put("status", friendStatus);
            result = db.update("userinfo", value, "uid = ? ",
                    new String[] {
                            String.valueOf(uid)
            });
            if (Constants.isDebugMode()) {
                Log.d(TAG, "update user friend status: " + result);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateUserStatus:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * 更新好友状态，更新好友组
     * 
     * @param uid
     * @param friendStatus
     * @param friendGroupId
     */
    public synchronized int updateUserStatusAndFgroupId(
            long uid, int friendStatus, long friendGroupId) {
        // Same contract as updateUserStatus. The only difference is that status and friend_group
        // are written in one update statement for the matching uid.
        if (-1 == uid) {
            return 0;
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        int result = -1;
        try {
            ContentValues value = new ContentValues();
            value.put("status", friendStatus);
            value.put("friend_group", friendGroupId);
            result = db.update("userinfo", value, "uid = ? ",
                    new String[] {
                            String.valueOf(uid)
            });
            if (Constants.isDebugMode()) {
                Log.d(TAG, "update user friend status: " + result);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateUserStatusAndFgroupId:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * 更新反向状态
     * 
     * @param uid
     * @param status
     */
    public synchronized int updateUserStatusReverse(long uid, int status) {
        // Writes only status_reverse. getFriendRequestList selects rows where status or
        // status_reverse is 1, so setting this column to 1 is enough to list the user there.
        if (-1 == uid) {
            return 0;
        }

        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        int result = -1;
        try {
            ContentValues value = new ContentValues();
            value.put("status_reverse", status);
            result = db.update(
                    "userinfo", value, "uid = ? ",
                    new String[] {
                            String.valueOf(uid)
                    });
            if (Constants.isDebugMode()) {
                Log.d(TAG, "update user friend status: " + result);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateUserStatusReverse:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * 判断好友是否存在
     * 
     * @param uid
     */
    private synchronized boolean isUserExist(SQLiteDatabase db, long uid) {
        // Runs on the caller's open handle and never closes it. A query error is logged and
        // reported as false, exactly like a missing row.
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = db.query("userinfo", null, "uid=?",
                    new String[] {
                            String.valueOf(uid)
                    }, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "user info exist! userid: " + uid);
                }
                result = true;
            } else {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "user info not found! userid: " + uid);
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "isUserExist:", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 获取聊天用户资料
     * 
     * @param uid
     */
    public synchronized ChatUser getChatUser(long uid) {
        // Returns null when the database cannot be opened, when no userinfo row has this uid, or
        // when reading the row fails.
        ChatUser user = null;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return user;
        }
        try {
            user = getChatUser(db, uid);
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getChatUser:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return user;
    }

    /**
     * 获取好友资料
     * 
     * @param db
     * @param uid
     */
    private ChatUser getChatUser(SQLiteDatabase db, long uid) {

        // Reads the first matching userinfo row with the caller's handle. constructChatUser also
        // attaches an IpInfo when that row's ip_exsit is 0.
        if (null == db) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("userinfo", null, "uid =? ",
                    new String[] {
                            String.valueOf(uid)
                    }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return constructChatUser(cursor);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getChatUser:", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Unread count stored in this conversation's chatrecord row. It is 0 when no row exists, and
     * -1 only when the database cannot be opened.
     */
    public synchronized int getNewMsgNum(int category, long contacter) {
        int result = 0;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        try {
            result = getNewMsgNum(db, category, contacter);
            if (Constants.isDebugMode()) {
                Log.d(TAG, "getNewMsgNum: " + result);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getNewMsgNum:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * Clears the unread count and sets show back to 1, so a conversation hidden by hideRecord
     * appears again in getChatRecords. Returns true only when at least one row matched the
     * category and contacter.
     */
    public synchronized boolean setNewMsgReaded(int category, long id) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return result;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("new_msg_sum", 0);
            values.put("show", 1);
            int ret = db.update("chatrecord", values,
                    "category =? AND contacter = ?", new String[] {
                            String.valueOf(category), String.valueOf(id)
                    });
            if (ret > 0) {
                result = true;
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "setNewMsgReaded:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * Reads new_msg_sum from the first chatrecord row for the pair using the given handle. Returns
     * 0 when no row exists or the query fails, and -1 only for a null handle.
     */
    private synchronized int getNewMsgNum(SQLiteDatabase db, int category,
            long contacter) {
        int result = 0;
        if (db == null) {
            return -1;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("chatrecord", new String[] {
                "new_msg_sum"
            },
                    "category =? AND contacter =?", new String[] {
                            String.valueOf(category), String.valueOf(contacter)
                    }, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG,
                            "get new msg num for category : " + category
                                    + " contacter:" + contacter);
                }
                result = cursor.getInt(cursor
                        .getColumnIndex("new_msg_sum"));
            } else {
                if (Constants.isDebugMode()) {
                    Log.d(TAG,
                            "getNewMsgNum record not found!"
                                    + " category : " + category
                                    + " contacter:" + contacter);
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getNewMsgNum:", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 收到消息后更新最新一条消息到chatrecord表中
     * 
     * @param msgMap
     */
    public synchronized void recordLastMsg(HashMap<Pair<Integer, Long>, Integer> msgMap) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "recordReceiveLastMsg");
        }
        // For each conversation touched by a batch, the newest stored message becomes the record's
        // last message, and the batch count is added to the unread total already stored. Example:
        // key (0, 42) with value 3 and a stored new_msg_sum of 2 writes 5.
        for (Map.Entry<Pair<Integer, Long>, Integer> entry : msgMap.entrySet()) {
            Pair<Integer, Long> pair = entry.getKey();
            int category = pair.first;
            long id = pair.second;
            int newMsgNum = entry.getValue();

            // fetchMsg with msgid 0, count 1 and descending order returns the single highest-msgid
            // message of the conversation. If that conversation has no stored message, it is
            // skipped and its record is left as it was.
            ArrayList<ChatMsg> msgs = fetchMsg(category, id, 0, 1, false);
            if (msgs.size() > 0) {
                ChatMsg lastMsg = msgs.get(0);
                String content = Utility.getContent(lastMsg);
                long time = lastMsg.getMsgTime();
                long dbNewMsg = getNewMsgNum(category, id);
                newMsgNum += dbNewMsg;
                // The five-argument overload writes through updateChatRecord with caller 1, so the
                // weight column keeps its stored value.
                recordLastMsg(category, id, content, time, newMsgNum);
            }
        }
    }

    /**
     * Renames only a conversation that already exists. If no chatrecord row matches, nothing is
     * inserted and nothing is returned to signal it.
     */
    public synchronized void updateChatRecordUserName(int category, long id, String name) {
        SQLiteDatabase db = openDatabase();
        if (null == db) {
            return;
        }
        try {
            if (isRecordExist(db, category, id)) {
                ContentValues value = new ContentValues();
                value.put("name", name);
                int result = db.update("chatrecord", value,
                        "category =? AND contacter =? ",
                        new String[] {
                                String.valueOf(category), String.valueOf(id)
                        });
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "update chat record result: " + result);
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateChatRecordUserName:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
    }

    /**
     * 发送回话一条文本消息成功后更新到chatrecord表中
     * 
     * @param category
     * @param id
     * @param msg
     * @param time
     * @param newMsgNum
     */
    public synchronized void recordLastMsg(int category, long id, String msg, long time,
            int newMsgNum) {
        // The ChatRecord is built without a name, so contructChatRecordValues leaves the name
        // column out. For an existing row, updateChatRecord then derives the name from the user or
        // group tables. last_open_time is set to the message time as well.
        if (Constants.isDebugMode()) {
            Log.d(TAG, "recordSendLastMsg");
        }
        ChatRecord record = new ChatRecord(category, id, null);
        record.setNewMsgSum(newMsgNum);
        record.setLastMsgTime(time);
        record.setLastOpenTime(time);
        record.setLastMsg(msg);

        updateChatRecord(1, record);
    }

    /**
     * Inserts a chatrecord row for a new (category, contacter) pair, or updates the existing one.
     * A caller value of 0 also writes weight; any other value leaves weight alone. Returns the
     * insert row id, the updated row count, or -1 for a null record, an unavailable database or a
     * thrown error.
     */
    public synchronized long updateChatRecord(int caller, ChatRecord record) {
        if (null == record) {
            return -1;
        }
        long result = -1;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return result;
        }
        try {

            // isRecordExist, addChatRecord and the private getChatUser all run on this method's
            // handle. getGroup below opens the database itself, and the counter keeps this handle
            // alive across that nested call.
            if (!isRecordExist(db, record.getCategory(), record.getContacter())) {
                result = addChatRecord(caller, db, record);
            } else {
                ContentValues value = new ContentValues();
                contructChatRecordValues(caller, record, value);

                // For an existing record, the display name is refreshed from the contact's own
                // data when that data is available. The refreshed name overrides any name the
                // ChatRecord carried into the values.
                switch (record.getCategory()) {
                    case 0:
                        ChatUser user = getChatUser(db, record.getContacter());
                        if (null != user && user.isUserInfoFetched()) {
                            // Accounts with a non-zero type take the stored username. Type 0 with
                            // IP data takes a name that Utility builds from the user's IpInfo.
                            if (user.getAccountType() != 0) {
                                value.put("name", user.getUserName());
                            } else {
                                if (user.getAccountType() == 0 &&
                                        user.isIpLocationExist()) {
                                    value.put("name", Utility.createAnonyMousUserName(user
                                            .getIpInfo()));
                                } else {
                                    // Account type 0 without IP data leaves the name column as
                                    // stored and starts an IP lookup. The callback saves the
                                    // returned IpInfo list through IMUserManager, or, when the
                                    // error code is ERROR_USER_NOT_EXSIT, updates the IP state of
                                    // IMConstants.UNKOWN_USER.
                                    if (!user.isIpLocationExist()) {
                                        ArrayList<Long> uids = new ArrayList<Long>();
                                        uids.add(user.getUserId());
                                        Utility.createGetIpForMessgae(
                                                mContext, uids,
                                                new IGetUserIpForShowMessageLsitener() {

                                                    @Override
                                                    public void onResult(int errCode, String uidstr,
                                                            ArrayList<IpInfo> infos,
                                                            String errorDesc) {
                                                        if (IMConstants.ERROR_USER_EXSIT == errCode) {
                                                            if (null != infos && infos.size() > 0) {
                                                                IMUserManager.getInstance()
                                                                        .updateUserIpInfo(infos);
                                                            }
                                                        } else {
                                                            if (IMConstants.ERROR_USER_NOT_EXSIT == errCode) {
                                                                IMUserManager.getInstance()
                                                                        .updateUserIp(
                                                                                IMConstants.UNKOWN_USER,
                                                                                0);
                                                            }
                                                        }

                                                    }
                                                });
                                    }
                                }
                            }
                        } else {
                            // The profile has not been fetched yet, so Utility.getNameForRecord is
                            // asked about this contact. This update does not change the row's
                            // name.
                            Utility.getNameForRecord(
                                    mContext, record.getCategory(), record.getContacter());
                        }
                        break;
                    case 1:
                        // A group name is used only when the group is stored and its name is
                        // non-empty. Otherwise the name lookup runs and the column keeps its
                        // value.
                        GroupInfo groupInfo = getGroup(record.getContacter());
                        if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupName())) {
                            value.put("name", groupInfo.getGroupName());
                        } else {
                            Utility.getNameForRecord(mContext,
                                    record.getCategory(), record.getContacter());
                        }
                        break;
                }

                int ret = db.update("chatrecord", value,
                        "category =? AND contacter = ?",
                        new String[] {
                                String.valueOf(record.getCategory()),
                                String.valueOf(record.getContacter())
                        });
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "update chat record result: " + ret);
                }
                result = ret;
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateChatRecord:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * 增加会话记录
     * 
     * @param caller
     * @param db
     * @param record
     */
    private synchronized long addChatRecord(int caller, SQLiteDatabase db, ChatRecord record) {
        // A null record or handle gives -1. The handle belongs to updateChatRecord and is not
        // closed here.
        if (null == record) {
            return -1;
        }
        if (null == db) {
            return -1;
        }
        long result = -1;
        try {
            ContentValues value = new ContentValues();
            // The key columns are set first. contructChatRecordValues then adds only the fields
            // the record actually carries.
            value.put("category", record.getCategory());
            value.put("contacter", record.getContacter());
            contructChatRecordValues(caller, record, value);

            int category = record.getCategory();
            long id = record.getContacter();
            // The name is taken from the userinfo row whose uid equals the contacter, if that
            // profile is marked as fetched. Otherwise a name lookup is started, and the row is
            // inserted without a name unless the record carried one.
            ChatUser user = getChatUser(db, id);
            if (null != user && user.isUserInfoFetched()) {
                value.put("name", user.getUserName());
            } else {
                Utility.getNameForRecord(mContext, category, id);
            }

            result = db.insert("chatrecord", null, value);
            if (Constants.isDebugMode()) {
                Log.d(TAG, "add chat record result: " + result);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "addChatRecord:", e);
            }
            result = -1;
        }
        return result;
    }

    /**
     * Fields still at their unset markers (null text, -1 numbers) are left out, so an update does
     * not clear stored values. show is always written, and weight only when caller is 0. Example:
     * a record from recordLastMsg sets last_msg, both times and new_msg_sum, while name stays out
     * because it is null.
     */
    private void contructChatRecordValues(int caller, ChatRecord record, ContentValues value) {
        if (null != record.getName()) {
            value.put("name", record.getName());
        }
        if (null != record.getLastMsg()) {
            value.put("last_msg", record.getLastMsg());
        }
        if (-1 != record.getLastMsgTime()) {
            value.put("last_msg_time", record.getLastMsgTime());
        }
        if (-1 != record.getLastOpenTime()) {
            value.put("last_open_time", record.getLastOpenTime());
        }
        if (-1 != record.getNewMsgSum()) {
            value.put("new_msg_sum", record.getNewMsgSum());
        }
        value.put("show", record.getShow());
        if (caller == 0) {
            value.put("weight", record.getWeight());
        }
    }

    /**
     * Uses the caller's handle and never closes it. A null handle or a query error returns false.
     */
    public synchronized boolean isRecordExist(SQLiteDatabase db, int category, long id) {
        boolean result = false;
        Cursor cursor = null;
        if (db == null) {
            return result;
        }
        try {
            String where = "category = ? AND contacter = ?";
            String[] args = new String[] {
                    String.valueOf(category),
                    String.valueOf(id)
            };
            cursor = db.query("chatrecord", new String[] {
                "contacter"
            }, where, args, null,
                    null, null);
            if (cursor != null && cursor.moveToNext()) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "chat record exist! category: " + category + " contacer:" + id);
                }
                result = true;
            } else {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "chat record not found! category: " + category + " contacer:" + id);
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "isRecordExist:", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 获取聊天记录
     * 
     * @param offset
     * @param msgNum
     */
    public synchronized ArrayList<ChatRecord> getChatRecords(long offset, long msgNum) {
        // Returns null when the database cannot be opened. Otherwise it returns a list, which is
        // empty when nothing matches or reading fails.
        ArrayList<ChatRecord> records = new ArrayList<ChatRecord>();
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // 按消息时间降序排列
            long limit = offset + msgNum;
            // Rows are limited to offset + msgNum, and the first offset rows are skipped, giving
            // one page of visible (show 1) conversations ordered by newest last_msg_time. Example:
            // offset 20 and msgNum 10 give LIMIT 30; moveToPosition(19) followed by moveToNext
            // reads rows 20 to 29. A sum of 0 or less drops the LIMIT.
            cursor = db.query("chatrecord", null, "show= ?", new String[] {
                    String.valueOf(1)
            }, null, null,
                    "last_msg_time desc ", limit > 0 ? String.valueOf(limit) : null);
            if (cursor == null) {
                return null;
            }
            // For offset 0 this moves to position -1, before the first row, so the first
            // moveToNext lands on row 0.
            cursor.moveToPosition((int) offset - 1);
            while (cursor.moveToNext()) {
                ChatRecord record = constructChatRecord(db, cursor);
                // constructChatRecord returns null for contacts whose profile or IP data is still
                // missing, and for rows without a last message. Those conversations are left out,
                // so a page can hold fewer than msgNum entries.
                if (null != record) {
                    records.add(record);
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getChatRecords:", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                closeDatabase();
            }
        }
        return records;
    }

    /**
     * Turns a chatrecord row into a ChatRecord. When the user or group tables give a better name,
     * it is written back into chatrecord as well as placed in the record.
     */
    private ChatRecord constructChatRecord(SQLiteDatabase db, Cursor cursor) {
        ChatRecord record = null;
        int category = cursor.getInt(cursor.getColumnIndex("category"));
        long id = cursor.getLong(cursor.getColumnIndex("contacter"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String lastMsg = cursor.getString(cursor.getColumnIndex("last_msg"));

        long lastMsgTime = cursor.getLong(cursor.getColumnIndex("last_msg_time"));
        long lastOpenTime = cursor.getLong(cursor.getColumnIndex("last_open_time"));
        long newMsgSum = cursor.getInt(cursor.getColumnIndex("new_msg_sum"));
        int weigth = cursor.getInt(cursor.getColumnIndex("weight"));
        int show = cursor.getInt(cursor.getColumnIndex("show"));

        // A contacter of 0 skips every lookup and yields a record with only category, id and name
        // set.
        if (0 != id) {
            switch (category) {
                case 0:
                    ChatUser user = getChatUser(db, id);
                    // Category 0 has four outcomes. A fetched, non-anonymous user renames the row.
                    // An anonymous user with IP data keeps the stored name. An anonymous user
                    // without IP data starts a lookup and returns null. An unfetched user starts a
                    // name lookup and returns null. In both null cases the caller skips the row
                    // for now.
                    if ((null != user) && user.isUserInfoFetched()) {

                        if (!user.isAnonymousUser()) {
                            ContentValues value = new ContentValues();
                            name = user.getUserName();
                            value.put("name", name);
                            db.update(
                                    "chatrecord",
                                    value,
                                    "category =? AND contacter =? ",
                                    new String[] {
                                            String.valueOf(category),
                                            String.valueOf(id)
                            });
                        } else if (!user.isIpLocationExist()) {

                            ArrayList<Long> uids = new ArrayList<Long>();
                            uids.add(user.getUserId());
                            Utility.createGetIpForMessgae(
                                    mContext, uids,
                                    new IGetUserIpForShowMessageLsitener() {

                                        @Override
                                        public void onResult(int errCode, String uidstr,
                                                ArrayList<IpInfo> infos, String errorDesc) {
                                            if (IMConstants.ERROR_USER_EXSIT == errCode) {
                                                if (null != infos && infos.size() > 0) {
                                                    IMUserManager.getInstance()
                                                            .updateUserIpInfo(infos);
                                                }
                                            } else {
                                                if (IMConstants.ERROR_USER_NOT_EXSIT == errCode) {
                                                    IMUserManager.getInstance()
                                                            .updateUserIp(IMConstants.UNKOWN_USER, 0);
                                                }
                                            }

                                        }
                                    });
                            return null;
                        }
                    } else {
                        Utility.getNameForRecord(mContext, category, id);
                        return null;
                    }
                    break;
                case 1:
                    // Category 1 refreshes the stored name from a known group with a non-empty
                    // name. Otherwise it calls Utility.getNameForRecord, and unlike category 0 it
                    // still returns the record.
                    GroupInfo groupInfo = getGroup(id);
                    if ((null != groupInfo) && !TextUtils.isEmpty(groupInfo.getGroupName())) {
                        ContentValues value = new ContentValues();
                        name = groupInfo.getGroupName();
                        value.put("name", name);
                        db.update("chatrecord", value, "category =? AND contacter =? ",
                                new String[] {
                                        String.valueOf(category),
                                        String.valueOf(id)
                        });
                    } else {
                        Utility.getNameForRecord(mContext, category, id);
                    }
                    break;

            }

            // A conversation with an empty or null last_msg yields null, even after the name
            // refresh above.
            if (!TextUtils.isEmpty(lastMsg)) {
                record = new ChatRecord(category, id, name);
                record.setLastMsg(lastMsg);
                record.setLastMsgTime(lastMsgTime);
                record.setLastOpenTime(lastOpenTime);
                record.setNewMsgSum(newMsgSum);
                record.setWeight(weigth);
                record.setShow(show);

                // Category 0 records carry their ChatUser, which is read from userinfo a second
                // time.
                if (0 == category) {
                    ChatUser user = getChatUser(db, id);
                    record.setUser(user);
                }
            }
        } else {
            record = new ChatRecord(category, id, name);
        }
        return record;
    }

    /**
     * 插入聊天信息
     * 
     * @param msg
     */
    public synchronized long addMsg(ChatMsg msg) {
        SQLiteDatabase db = null;
        long result = -1;
        // Only categories 0, 1 and 2 are stored. Any other category returns -1 without opening the
        // database.
        if ((msg.getCategory() != 2 &&
                msg.getCategory() != 1 &&
                msg.getCategory() != 0)) {
            return result;
        }
        db = openDatabase();
        try {
            if (db == null) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "getWritableDb fail!");
                }
                return result;
            }

            // A status 1 message that already has a row id (anything other than -1) is not
            // inserted, and -1 is returned.
            if (msg.getStatus() == 1
                    && msg.getRowId() != -1) {
                return result;
            } else {
                // For any other status, a message whose msgid already exists in a status 0 row is
                // not stored again. A status 1 message whose row id is -1 skips this check and is
                // always inserted.
                if (msg.getStatus() != 1
                        && isMsgExist(db, msg.getMsgId())) {
                    return result;
                }
                ContentValues value = new ContentValues();
                value.put("msgid", msg.getMsgId());
                value.put("content", msg.getMsgContent());
                value.put("type", msg.getMsgType());
                value.put("from_user", msg.getFromUser());
                value.put("time", msg.getMsgTime());
                value.put("status", msg.getStatus());
                value.put("group_msgid", msg.getGroupMsgId());
                value.put("category", msg.getCategory());
                value.put("contacter", msg.getContacter());
                value.put("is_read", msg.isMsgRead() ? 1 : 0);
                value.put("cmd", msg.getNotifyCmd());
                value.put("local_url", msg.getLocalUrl());
                // Returns the new _id, or -1 when SQLite rejects the insert.
                result = db.insert("message", null, value);
                return result;
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "addMsg:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * Looks for a status 0 row with this msgid using the caller's handle, with LIMIT 1. Query
     * exceptions are not caught here and reach the caller; in addMsg they are caught and logged.
     */
    public synchronized boolean isMsgExist(SQLiteDatabase db, long msgid) {
        Cursor cursor = null;
        try {
            cursor = db.query("message", null, "msgid = ? AND status = ?",
                    new String[] {
                            String.valueOf(msgid),
                            String.valueOf(0)
                    }, null, null, null, String.valueOf(1));

            if (cursor != null && cursor.moveToNext()) {
                return true;
            } else {
                Log.d(TAG, "not exist");
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 更新信息状态
     */
    public synchronized void updateMsgStatus(long rowid, long msgid, int status) {
        SQLiteDatabase db = null;
        db = openDatabase();
        try {
            if (db == null) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "getWritableDb fail!");
                }
                return;
            }
            ContentValues value = new ContentValues();
            value.put("msgid", msgid);
            value.put("status", status);
            // Finds the row by its local _id and rewrites both its msgid and its status.
            db.update("message", value, "_id = ?", new String[] {
                    String.valueOf(rowid)
            });

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateMsgStatus:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
    }

    /**
     * Sets is_read on every message row carrying this msgid. A missing row changes nothing, and
     * nothing reports it.
     */
    public synchronized void updateMsgReadStatus(long msgid, int isMsgRead) {
        SQLiteDatabase db = null;
        db = openDatabase();
        try {
            if (db == null) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "getWritableDb fail!");
                }
                return;
            }
            ContentValues value = new ContentValues();
            value.put("msgid", msgid);
            value.put("is_read", isMsgRead);
            db.update("message", value, "msgid = ?", new String[] {
                String.valueOf(msgid)
            });

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateMsgReadStatus:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
    }

    /**
     * 插入信息
     * <p>
     * 失败查看返回值
     * 
     * @param msgs
     * @param status true 计入未读消息数
     */
    public synchronized ArrayList<ChatMsg> addMsgs(ArrayList<ChatMsg> msgs, boolean status) {
        // Stores a batch and updates the conversation list. Returns the new group and system
        // messages and the category-0 messages that can be shown right away; returns null only for
        // a null list.
        if (null != msgs) {
            // arrayList collects the messages to hand back. msgMap holds, for each conversation
            // key, how much this batch adds to the unread total.
            ArrayList<ChatMsg> arrayList = new ArrayList<ChatMsg>();
            HashMap<Pair<Integer, Long>, Integer> msgMap = new HashMap<Pair<Integer, Long>, Integer>();
            for (int i = 0; i < msgs.size(); i++) {
                ChatMsg msg = msgs.get(i);
                // Category 2 notices act on the sender's userinfo row before the notice is stored.
                // Notify cmd 0 removes earlier cmd 0 notices involving that user and sets
                // status_reverse to 1, which lists the user in getFriendRequestList. Cmd 1 removes
                // the same notices and sets status and status_reverse to 0, which moves the user
                // into getLocalFriendList.
                if (2 == msg.getCategory()) {
                    switch (msg.getNotifyCmd()) {
                        case 0:
                            // delSysMsg runs before addMsg below, so the current notice is
                            // inserted after the deletion and survives even when its cmd is 0.
                            getInstance().delSysMsg(msg.getCategory(), msg.getFromUser(), 0);

                            IMUserManager.getInstance().updateUserStatusReverse(
                                    msg.getFromUser(), 1);
                            break;
                        case 1:
                            getInstance().delSysMsg(msg.getCategory(), msg.getFromUser(), 0);

                            IMUserManager.getInstance().updateUserStatus(
                                    msg.getFromUser(), 0);
                            IMUserManager.getInstance().updateUserStatusReverse(
                                    msg.getFromUser(), 0);
                            break;
                        default:
                            break;
                    }
                }
                // Only messages that addMsg actually inserted reach the result list and the
                // counts. Duplicates, skipped status 1 messages and unknown categories come back
                // as -1 and are passed over.
                long result = addMsg(msg);
                if (-1 != result && -2 != result) {
                    switch (msg.getCategory()) {
                        case 0:
                            long userID;
                            // mUK was refreshed by the openDatabase inside addMsg just above. For
                            // a message this user sent, the other party is the contacter;
                            // otherwise it is the sender. Example: with mUK 100, a message from
                            // 100 to 42 and a message from 42 both resolve to 42.
                            if (mUK == msg.getFromUser()) {
                                userID = msg.getContacter();
                            } else {
                                userID = msg.getFromUser();
                            }
                            ChatUser chatUser = IMUserManager.getInstance().getChatUser(userID);
                            // A one-to-one message is returned only when the other party's profile
                            // is fetched and the user is either not anonymous or anonymous with IP
                            // data. The message is stored and counted either way.
                            if (null != chatUser && chatUser.isUserInfoFetched()) {
                                if (!chatUser.isAnonymousUser() || (chatUser.isAnonymousUser() &&
                                        chatUser.isIpLocationExist())) {
                                    arrayList.add(msg);
                                }
                            }
                            break;
                        case 1:
                        case 2:
                            arrayList.add(msg);
                            break;
                        default:
                            break;
                    }

                    // Group and category 2 messages key on (category, contacter). One-to-one
                    // messages key on (0, other party), so both directions of a chat share one
                    // entry.
                    Pair<Integer, Long> pair = null;
                    switch (msg.getCategory()) {
                        case 1:
                            pair = new Pair<Integer, Long>(msg.getCategory(),
                                    msg.getContacter());
                            break;
                        case 0:
                            long userID;
                            if (mUK == msg.getFromUser()) {
                                userID = msg.getContacter();
                            } else {
                                userID = msg.getFromUser();
                            }
                            pair = new Pair<Integer, Long>(msg.getCategory(), userID);
                            break;
                        case 2:
                            pair = new Pair<Integer, Long>(msg.getCategory(), msg.getContacter());
                            break;
                        default:
                            break;
                    }
                    if (null != pair) {
                        // With status true, each stored message adds 1. With false, the key is
                        // still entered with 0, so the conversation's last message is refreshed
                        // without raising the unread count. Example: three stored messages from 42
                        // with status true give (0, 42) -> 3.
                        if (msgMap.containsKey(pair)) {
                            if (status) {
                                int num = msgMap.get(pair);
                                num++;
                                msgMap.put(pair, num);
                            }
                        } else {
                            if (status) {
                                msgMap.put(pair, 1);
                            } else {
                                msgMap.put(pair, 0);
                            }
                        }
                    }
                }
            }
            // Runs once after the whole batch, so each touched conversation is rewritten a single
            // time with its highest-msgid stored message.
            recordLastMsg(msgMap);
            return arrayList;
        }
        return null;
    }

    /**
     * 删除指定系统消息
     * 
     * @param category
     * @param uid
     * @param cmd
     * @return 删除的条数，失败返回-1
     */
    public synchronized long delSysMsg(int category, long uid, int cmd) {
        // Deletes messages of the category where uid is either the contacter or the sender and cmd
        // matches. Returns the deleted count, or -1 when the database cannot be opened or the
        // delete throws.
        long result = -1;
        SQLiteDatabase db = openDatabase();
        try {
            if (db == null) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "getWritableDb fail!");
                }
                return result;
            }
            String whereclause = "category = ?  AND (contacter = ? OR from_user = ? ) AND cmd = ? ";
            String[] whereargs = {
                    String.valueOf(category), String.valueOf(uid),
                    String.valueOf(uid), String.valueOf(cmd)
            };
            if (whereclause == null || whereargs == null) {
                return result;
            }
            result = db.delete("message", whereclause, whereargs);
            return result;
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "delSysMsg:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * 获取本地消息表中最新的msgid
     */
    public synchronized long getMaxMsgid() {
        // The highest msgid across every conversation and category in the message table. Returns
        // -1 when the table is empty or the database is unavailable.
        long msgId = -1;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("message", new String[] {
                "msgid"
            }, null, null, null,
                    null, "msgid desc ", String.valueOf(1));
            if (cursor != null && cursor.moveToNext()) {
                msgId = cursor.getLong(cursor.getColumnIndex("msgid"));
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getMaxMsgid:", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return msgId;
    }

    /**
     * 获取指定消息表数据
     * 
     * @param category
     * @param toId
     * @param msgid
     * @param nCount
     */
    public synchronized ArrayList<ChatMsg> fetchMsg(int category, long toId, long msgid,
            long nCount) {
        // The public form always reads newest first, in descending msgid order.
        return fetchMsg(category, toId, msgid, nCount, false);
    }

    /**
     * 获取指定消息表数据
     * 
     * @param category
     * @param toId
     * @param msgid
     * @param nCount
     * @param order true升序，false降序
     */
    private synchronized ArrayList<ChatMsg> fetchMsg(int category, long toId, long msgid,
            long nCount,
            boolean order) {
        // Returns null when the database cannot be opened or the query throws. Returns an empty
        // list when nothing matches.
        ArrayList<ChatMsg> msgs = new ArrayList<ChatMsg>();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            if (db == null) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "getReadableDb fail!");
                }
                return null;
            }
            String where = null;
            String[] whereArgs = null;
            // msgid 0 asks for the latest messages (msgid >= 0); a non-zero msgid pages backward
            // to messages strictly below it. Example: fetchMsg(0, 42, 0, 20) gives the 20 newest
            // rows where 42 is the contacter or sender, and passing the lowest msgid seen instead
            // of 0 gives the next 20 older ones.
            if (0 == msgid) {
                // One-to-one rows match when the id is either the contacter or the sender.
                // Category 1 and 2 rows match on contacter only.
                if (category == 0) {
                    where = "(contacter = ? OR from_user = ?) AND msgid >= ? AND category = ? ";
                    whereArgs = new String[] {
                            String.valueOf(toId), String.valueOf(toId),
                            String.valueOf(msgid),
                            String.valueOf(category)
                    };
                } else if (1 == category
                        || 2 == category) {
                    where = "contacter = ? AND msgid >= ? AND category = ? ";
                    whereArgs = new String[] {
                            String.valueOf(toId),
                            String.valueOf(msgid),
                            String.valueOf(category)
                    };
                }
            } else {
                if (category == 0) {
                    where = "(contacter = ? OR from_user = ? ) AND msgid < ? AND category = ? ";

                    whereArgs = new String[] {
                            String.valueOf(toId), String.valueOf(toId),
                            String.valueOf(msgid),
                            String.valueOf(category)
                    };
                } else if (1 == category
                        || 2 == category) {
                    where = "contacter = ? AND msgid < ? AND category = ? ";
                    whereArgs = new String[] {
                            String.valueOf(toId),
                            String.valueOf(msgid),
                            String.valueOf(category)
                    };
                }
            }
            // _id breaks ties between rows that share a msgid. The limit uses the absolute value
            // of nCount, so a negative count reads the same number of rows.
            if (order) {
                cursor = db.query("message", null, where, whereArgs, null, null,
                        "msgid asc ,_id ",
                        String.valueOf(Math.abs(nCount)));
            } else {
                cursor = db.query("message", null, where, whereArgs, null, null,
                        "msgid desc ,_id desc",
                        String.valueOf(Math.abs(nCount)));
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    long fromUid = cursor.getLong(cursor.getColumnIndex("from_user"));
                    long time = cursor.getLong(cursor.getColumnIndex("time"));
                    long msgId = cursor.getLong(cursor.getColumnIndex("msgid"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    int isRead = cursor.getInt(cursor.getColumnIndex("is_read"));
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    int rowCategory = cursor.getInt(cursor.getColumnIndex("category"));
                    long contacter = cursor.getLong(cursor.getColumnIndex("contacter"));
                    int cmd = cursor.getInt(cursor.getColumnIndex("cmd"));
                    String localUrl = cursor.getString(cursor.getColumnIndex("local_url"));
                    // The category read from the row replaces the requested one through
                    // setCategory right after construction.
                    ChatMsg msg = new ChatMsg(category, type, contacter, fromUid, content);
                    msg.setRowId(id);
                    msg.setMsgId(msgId);
                    msg.setMsgTime(time);
                    msg.setMsgReaded(isRead);
                    msg.setStatus(status);
                    msg.setCategory(rowCategory);
                    msg.setContacter(contacter);
                    msg.setNotifyCmd(cmd);
                    msg.setLocalUrl(localUrl);
                    msgs.add(msg);
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "fetchMsg:", e);
            }
            return null;
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return msgs;
    }

    /**
     * 删除对话
     * <p>
     * 失败查看返回值
     * 
     * @param category
     * @param contacter
     */
    public synchronized long delChatRecord(int category, long contacter) {
        // Removes only the conversation summary. Its messages stay in the message table until
        // delMsg is called.
        long result = -1;
        SQLiteDatabase db = openDatabase();
        try {
            if (db == null) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "getWritableDb fail!");
                }
                return result;
            }
            String where = "category = ? AND contacter = ?";
            String[] whereArgs = new String[] {
                    String.valueOf(category),
                    String.valueOf(contacter)
            };
            result = db.delete("chatrecord", where, whereArgs);
            return result;
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "delChatRecord:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }

        }
        return result;
    }

    /**
     * 由会话id、类别获取会话
     * 
     * @param category
     * @param contacter
     */
    public synchronized ChatRecord getChatRecord(int category, long contacter) {
        // Unlike getChatRecords, this does not filter on show, so hidden conversations are found
        // too. The row goes through constructChatRecord, so the result can be null for the same
        // reasons listed there.
        ChatRecord record = null;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return record;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("chatrecord", null,
                    "category = ? AND contacter=?", new String[] {
                            String.valueOf(category), String.valueOf(contacter)
                    }, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    record = constructChatRecord(db, cursor);
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getChatRecord:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }

    /**
     * 删除信息
     * 
     * @param category
     * @param contacter
     */
    public synchronized long delMsg(int category, long contacter) {
        // Category 1 deletes by contacter, and category 0 deletes rows where the id is either
        // party. Any other category leaves the where clause null and returns -1 without deleting.
        long result = -1;
        SQLiteDatabase db = openDatabase();
        try {
            if (db == null) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "getWritableDb fail!");
                }
                return result;
            }
            String where = null;
            String[] whereArgs = null;
            switch (category) {
                case 1:
                    where = "contacter = ?  AND category = ?";
                    whereArgs = new String[] {
                            String.valueOf(contacter),
                            String.valueOf(category)
                    };
                    break;
                case 0:
                    where = "(from_user = ? OR contacter = ? ) AND category = ? ";
                    whereArgs = new String[] {
                            String.valueOf(contacter), String.valueOf(contacter), String.valueOf(category)
                    };
                    break;

                default:
                    break;
            }
            if (where == null || whereArgs == null) {
                return result;
            }
            result = db.delete("message", where, whereArgs);
            return result;
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "delMsg:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * 获取联系人总未读消息数
     */
    public synchronized int getTotalNewMsgNum() {
        // Sums the unread counts of every chatrecord row whose contacter is not 0, hidden rows
        // included. The aggregate yields a single row, which the loop reads.
        int result = 0;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(
                            "Select SUM(new_msg_sum) FROM chatrecord "
                                    + "where contacter != ?",
                            new String[] {
                                String.valueOf(0)
                            });
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result = cursor.getInt(0);
                }
            }
            if (Constants.isDebugMode()) {
                Log.d(TAG, "getTotalNewMsgNum: " + result);
            }

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getTotalNewMsgNum:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 清除所有数据
     * 
     */
    public synchronized void cleanAllData() {
        // Empties chatrecord, message, userinfo, groupinfo and groupmember; friendgroup and
        // messagesync keep their rows. There is no catch, so a failing delete propagates after the
        // finally block releases the handle.
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                db.delete("chatrecord", null, null);
                db.delete("message", null, null);
                db.delete("userinfo", null, null);
                db.delete("groupinfo", null, null);
                db.delete("groupmember", null, null);
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Every userinfo row, including the current user's own row if one is stored. Returns null when
     * the database is unavailable or reading fails.
     */
    public synchronized ArrayList<ChatUser> getChatUser() {

        ArrayList<ChatUser> userList = new ArrayList<ChatUser>();

        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // 读取所有用户
            cursor = db.query("userinfo", null, null, null, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                ChatUser user = constructChatUser(cursor);
                userList.add(user);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getChatUser:", e);
            }
            return null;
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return userList;
    }

    /**
     * Not declared synchronized, so only its open and close steps take the instance lock. Returns
     * the deleted count, or -1.
     */
    public int deleteChatUser(long uid) {
        int result = -1;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "getWritableDb fail!");
            }
            return -1;
        }
        try {
            String where = "uid = ? ";
            String[] params = new String[] {
                String.valueOf(uid)
            };
            result = db.delete("userinfo",
                    where, params);

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "deleteChatUser:" + uid, e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * 获取好友申请列表
     */
    public ArrayList<ChatUser> getFriendRequestList() {

        // Users whose status or status_reverse is 1. These columns are written by
        // updateUserStatus, updateUserStatusReverse and the notice handling in addMsgs.
        ArrayList<ChatUser> userList = new ArrayList<ChatUser>();

        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            String where = "status = ? OR status_reverse =?";
            String[] whereArgs = new String[] {
                    String.valueOf(1),
                    String.valueOf(1)
            };
            // 读取好友申请列表
            cursor = db.query(
                    "userinfo", null, where, whereArgs, null, null,
                    null);

            while (cursor != null && cursor.moveToNext()) {
                ChatUser user = constructChatUser(cursor);
                userList.add(user);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getFriendRequestList:", e);
            }
            return null;
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return userList;
    }

    /**
     * Builds a ChatUser from a full userinfo row, so the query must select every column read here,
     * ip_exsit included. The ip columns are read only when ip_exsit is 0, which is the value
     * constructIpInfoContentValue writes.
     */
    private ChatUser constructChatUser(Cursor cursor) {
        long uid = cursor.getLong(cursor.getColumnIndex("uid"));
        String username = cursor.getString(cursor.getColumnIndex("username"));
        String headurl = cursor.getString(cursor.getColumnIndex("head_url"));
        String tinyUrl = cursor.getString(cursor.getColumnIndex("tiny_url"));
        String userDetail = cursor.getString(cursor.getColumnIndex("user_detail"));
        long phone = cursor.getLong(cursor.getColumnIndex("phone"));
        int sex = cursor.getInt(cursor.getColumnIndex("sex"));
        String province = cursor.getString(cursor.getColumnIndex("provice"));
        String city = cursor.getString(cursor.getColumnIndex("city"));
        String userNamePy = cursor.getString(cursor.getColumnIndex("username_py"));
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        String signature = cursor.getString(cursor.getColumnIndex("signature"));
        String tag = cursor.getString(cursor.getColumnIndex("tag"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));

        int statusReverse = cursor.getInt(cursor.getColumnIndex("status_reverse"));
        int friendGroupId = cursor.getInt(cursor.getColumnIndex("friend_group"));
        int accountType = cursor.getInt(cursor.getColumnIndex("account_type"));
        int isIpLocationExist = cursor.getInt(cursor.getColumnIndex("ip_exsit"));
        int userInfoFetchState = cursor.getInt(cursor.getColumnIndex("is_info_fetch"));
        ChatUser user = new ChatUser(uid, username, headurl);
        if (0 == isIpLocationExist) {
            IpInfo info = new IpInfo();
            info.setUid(uid);
            String ip = cursor.getString(cursor.getColumnIndex("ip"));
            String isp = cursor.getString(cursor.getColumnIndex("ip_isp"));
            String country = cursor.getString(cursor.getColumnIndex("ip_country"));
            String ipProvince = cursor.getString(cursor.getColumnIndex("ip_province"));
            String ipCity = cursor.getString(cursor.getColumnIndex("ip_city"));
            String county = cursor.getString(cursor.getColumnIndex("ip_county"));
            info.setCity(ipCity);
            info.setProv(ipProvince);
            info.setIp(ip);
            info.setCountry(country);
            info.setCounty(county);
            info.setIsp(isp);
            user.setIpInfo(info);
        }
        user.setIsIpLocationExist(isIpLocationExist);
        user.setTinyUrl(tinyUrl);
        user.setUserDetail(userDetail);
        user.setSex(sex);
        user.setPhone(phone);
        user.setUserNamePy(userNamePy);
        user.setSignature(signature);
        user.setAlias(alias);
        user.setProvince(province);
        user.setCity(city);
        user.setTag(tag);
        user.setStatus(status);
        user.setStatusReverse(statusReverse);
        user.setFriendGroup(friendGroupId);
        user.setAccountType(accountType);
        user.setUserInfoFetchState(userInfoFetchState);

        return user;
    }

    /**
     * 添加群信息
     * 
     * @param arrayList
     */
    public synchronized void addGroups(ArrayList<GroupInfo> arrayList) {
        // Each addGroup call opens and closes the database on its own and skips groups that are
        // already stored.
        for (int i = 0; i < arrayList.size(); i++) {
            addGroup(arrayList.get(i));
        }
    }

    /**
     * 判断群是否存在
     * 
     * @param groupId
     */
    public synchronized boolean isGroupExist(long groupId) {
        // Opens its own handle. Callers such as addGroup call it before opening theirs, so the
        // counter goes up and down between the two steps.
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String where = "group_id = ? ";
            String[] whereArgs = new String[] {
                String.valueOf(groupId)
            };
            cursor = db.query(
                    "groupinfo", null, where, whereArgs, null, null,
                    null);

            if (cursor != null && cursor.moveToNext()) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "group info exist! groupId: " + groupId);
                }
                return true;
            } else {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "group info not found! groupId:  " + groupId);
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "isGroupExist:" + groupId, e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public synchronized int getGroupStatus(long groupId) {
        // Returns -1 for a groupId of -1 or a failure, 0 when no groupinfo row exists, and the
        // stored status otherwise.
        if (-1 == groupId) {
            return -1;
        }
        boolean exist = isGroupExist(groupId);
        if (!exist) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Group is not exist, ignore!!");
            }
            return 0;
        }

        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "groupinfo", new String[] {
                        "status"
                    }, "group_id = ? ", new String[] {
                        String.valueOf(groupId)
                    }, null, null,
                    null);

            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("status"));
            }
            return 0;
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getGroupStatus:" + groupId, e);
            }
        } finally {
            if (db != null) {
                closeDatabase();

            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return -1;
    }

    /**
     * 添加一个群
     * 
     * @param group
     */
    public synchronized long addGroup(GroupInfo group) {
        // Returns 0 when the group is already stored, so this method never overwrites an existing
        // row; updateGroup changes such rows. Otherwise returns the insert's row id, or -1.
        long result = -1;
        if (null == group) {
            return -1;
        }
        boolean exist = isGroupExist(group.getGroupId());
        if (exist) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "group exist, ignore!!");
            }
            return 0;
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        try {
            result = db.insert("groupinfo",
                    null, constructGroupContentValue(group));
            if (Constants.isDebugMode()) {
                Log.d(TAG, "addGroup result: " + result);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "addGroup:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * 更新群资料
     * 
     * @param group
     */
    public synchronized long updateGroup(GroupInfo group) {
        // Returns 0 for unknown groups instead of inserting them. Otherwise returns the updated
        // row count.
        long result = -1;
        if (null == group) {
            return -1;
        }
        boolean exist = isGroupExist(group.getGroupId());
        if (!exist) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "group not exist, ignore!!");
            }
            return 0;
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        try {
            int ret = db.update("groupinfo",
                    constructGroupContentValue(group), "group_id = ? ",
                    new String[] {
                        String.valueOf(group.getGroupId())
            });
            if (Constants.isDebugMode()) {
                Log.d(TAG, "update Group info status: ret:" + ret);
            }
            result = ret;
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateGroup:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * Column mapping shared by addGroup and updateGroup, so an update rewrites every group field,
     * status included.
     */
    private ContentValues constructGroupContentValue(GroupInfo group) {
        ContentValues values = new ContentValues();
        values.put("group_id", group.getGroupId());
        values.put("group_name", group.getGroupName());
        values.put("create_time",
                group.getGroupCreateTime());
        values.put("group_type", group.getType());
        values.put("description", group.getDescription());
        values.put("member_limitation",
                group.getMemberLimitation());
        values.put("announcement", group.getAnnouncement());
        values.put("is_receive_message",
                group.getIsReceiveMessage());
        values.put("is_need_remind", group.getIsNeedRemind());
        values.put("tiny_url", group.getTinyUrl());
        values.put("status", group.getStatus());
        return values;
    }

    /**
     * Returns 0 for a -1 id or an unknown group, like updateGroup. Only the status column changes.
     */
    public synchronized long updateGroupStatus(long groupId, int status) {
        if (-1 == groupId) {
            return 0;
        }
        boolean exist = isGroupExist(groupId);
        if (!exist) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Group is not exist, ignore!!");
            }
            return 0;
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        long result = -1;
        try {
            ContentValues value = new ContentValues();
            value.put("status", status);
            int ret = db.update("groupinfo", value, "group_id = ? ",
                    new String[] {
                        String.valueOf(groupId)
            });
            if (Constants.isDebugMode()) {
                Log.d(TAG, "update user friend status: " + ret);
            }

            result = ret;
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateGroupStatus:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * Removes every member row of the group and returns the count, or -1.
     */
    public synchronized long delGroupMember(long gid) {
        long ret = -1;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "getWritableDb fail!");
            }
            return ret;
        }
        try {
            ret = db.delete("groupmember",
                    "group_id = ? ", new String[] {
                        String.valueOf(gid)
            });

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "delGroupMember:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return ret;
    }

    /**
     * Removes one member's row and returns the count, or -1.
     */
    public synchronized long delGroupMember(long gid, long uid) {
        long ret = -1;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "getWritableDb fail!");
            }
            return ret;
        }
        try {
            ret = db.delete("groupmember",
                    "group_id = ? AND uid = ?", new String[] {
                            String.valueOf(gid), String.valueOf(uid)
                    });

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "delGroupMember:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return ret;
    }

    /**
     * Removes only the groupinfo row. Groupmember rows and messages for the group are left in
     * place.
     */
    public synchronized long delGroup(long groupid) {
        long ret = -1;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "getWritableDb fail!");
            }
            return ret;
        }
        try {
            ret = db.delete("groupinfo",
                    "group_id = ? ", new String[] {
                        String.valueOf(groupid)
            });

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "delGroup:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return ret;
    }

    /**
     * 增加群成员
     * 
     * @param gid
     * @param groupMember
     */
    public synchronized long addGroupMember(long gid,
            GroupMember groupMember) {

        // A null member gives 0. An existing (gid, uid) pair is not inserted again and also
        // returns 0, so 0 does not tell the two cases apart.
        if (null == groupMember) {
            return 0;
        }
        boolean exist = isGroupMemberExist(gid, groupMember.getUid());
        if (exist) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "addGroupMember exist, ignore!!");
            }
            return 0;
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        long result = -1;

        try {
            ContentValues values = new ContentValues();
            values.put("group_id", gid);
            values.put("uid", groupMember.getUid());
            values.put("role", groupMember.getRole());
            result = db.insert("groupmember",
                    null, values);
            if (Constants.isDebugMode()) {
                Log.d(TAG, "addGroupMember result: " + result);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "addGroupMember:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }

        return result;
    }

    /**
     * 更新群成员信息
     * 
     * @param gid
     * @param groupMember
     */
    public synchronized long updateGroupMember(long gid, GroupMember groupMember) {

        // Only existing (gid, uid) rows are updated, taking the role from groupMember. An absent
        // member gives 0.
        if (null == groupMember) {
            return 0;
        }
        boolean exist = isGroupMemberExist(gid, groupMember.getUid());
        if (!exist) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "member not exist, ignore!!");
            }
            return 0;
        }

        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        long result = -1;

        try {
            ContentValues values = new ContentValues();
            values.put("group_id", gid);
            values.put("uid", groupMember.getUid());
            values.put("role", groupMember.getRole());
            int ret = db.update("groupmember", values,
                    "group_id = ? AND uid = ? ", new String[] {
                            String.valueOf(gid), String.valueOf(groupMember.getUid())
                    });
            if (Constants.isDebugMode()) {
                Log.d(TAG, "update user friend status: " + ret);
            }
            result = ret;
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateGroupMember:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * Like removeAllGroupMember, it is not declared synchronized. It deletes one (groupId, uid)
     * row and returns the count, or -1.
     */
    public long removeGroupMember(long groupId, long uid) {
        long ret = -1;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "getWritableDb fail!");
            }
            return ret;
        }
        try {
            ret = db.delete("groupmember",
                    "group_id = ? AND uid = ? ", new String[] {
                            String.valueOf(groupId), String.valueOf(uid)
                    });

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "removeGroupMember:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return ret;

    }

    public long removeAllGroupMember(long groupId) {
        long ret = -1;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "getWritableDb fail!");
            }
            return ret;
        }
        try {
            ret = db.delete("groupmember",
                    "group_id = ? ", new String[] {
                        String.valueOf(groupId)
            });

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "removeAllGroupMember:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return ret;
    }

    /**
     * 判断群成员是否存在
     * 
     * @param gid
     * @param uid
     */
    public synchronized boolean isGroupMemberExist(long gid, long uid) {
        // Opens its own handle. addGroupMember and updateGroupMember call it before they open
        // theirs.
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String where = "group_id = ? AND uid = ? ";
            String[] whereArgs = new String[] {
                    String.valueOf(gid), String.valueOf(uid)
            };
            cursor = db.query(
                    "groupmember", null, where, whereArgs, null, null,
                    null);

            if (cursor != null && cursor.moveToNext()) {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "groupMember info exist! groupId: " + gid + " uid:" + uid);
                }
                return true;
            } else {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "groupMember info not found! groupId:  " + gid + " uid:" + uid);
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "isGroupMemberExist:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();

            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns every stored group, an empty list when there are none, and null on failure.
     */
    public synchronized ArrayList<GroupInfo> getGroupList() {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("groupinfo", null, null, null, null, null,
                    null);
            if (cursor != null) {
                ArrayList<GroupInfo> arrayList = new ArrayList<GroupInfo>();
                while (cursor.moveToNext()) {
                    arrayList.add(constructGroupInfo(cursor));

                }
                return arrayList;

            } else {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "not add or create group");
                }
                return null;
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getGroupList:", e);
            }
            return null;
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first groupinfo row for the id, or null when none exists or the database cannot
     * be opened.
     */
    public synchronized GroupInfo getGroup(long gid) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("groupinfo", null, "group_id =? ",
                    new String[] {
                        String.valueOf(gid)
                    }, null,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    return constructGroupInfo(cursor);
                }
            } else {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "not add or create group");
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getGroup:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reads one groupinfo row in the column layout written by constructGroupContentValue.
     * getGroupList and getGroup both pass cursors over full rows.
     */
    private GroupInfo constructGroupInfo(Cursor cursor) {
        long groupId = cursor.getLong(cursor.getColumnIndex("group_id"));
        String groupName = cursor.getString(cursor.getColumnIndex("group_name"));
        long createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
        int groupType = cursor.getInt(cursor.getColumnIndex("group_type"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        int memberLimitation = cursor.getInt(cursor.getColumnIndex("member_limitation"));
        String announcement = cursor.getString(cursor.getColumnIndex("announcement"));
        int isReceiveMessage = cursor.getInt(cursor.getColumnIndex("is_receive_message"));
        int isNeedRemind = cursor.getInt(cursor.getColumnIndex("is_need_remind"));
        String tinyUrl = cursor.getString(cursor.getColumnIndex("tiny_url"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        GroupInfo groupInfo = new GroupInfo(groupId);
        groupInfo.setGroupName(groupName);
        groupInfo.setGroupCreateTime(createTime);
        groupInfo.setType(groupType);
        groupInfo.setDescription(description);
        groupInfo.setMemberLimitation(memberLimitation);
        groupInfo.setAnnouncement(announcement);
        groupInfo.setIsNeedRemind(isNeedRemind);
        groupInfo.setIsReceiveMessage(isReceiveMessage);
        groupInfo.setTinyUrl(tinyUrl);
        groupInfo.setStatus(status);
        return groupInfo;
    }

    public synchronized ArrayList<GroupMember> getGroupMembers(long gid) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // The inner join leaves out members that have no userinfo row for their uid, since the
            // username comes from userinfo.
            cursor = db
                    .rawQuery(
                            "select groupmember.uid AS uid,role,username,tiny_url,head_url from groupmember"
                                    +
                                    " join userinfo on group_id= ? AND groupmember.uid = userinfo.uid",
                            new String[] {
                                String.valueOf(gid)
                            });
            if (cursor != null) {
                ArrayList<GroupMember> arrayList = new ArrayList<GroupMember>();
                while (cursor.moveToNext()) {
                    arrayList.add(constructGroupMember(cursor));
                }
                return arrayList;

            } else {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "not add or create group");
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getGroupMembers:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();

            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public synchronized GroupMember getGroupMember(long gid, long uid) {
        GroupMember member = null;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return member;
        }
        Cursor cursor = null;
        try {
            // The same join as getGroupMembers, narrowed to one uid. Returns null when either the
            // membership row or the member's userinfo row is missing.
            cursor = db
                    .rawQuery(
                            "select groupmember.uid AS uid,role,username,tiny_url,head_url from groupmember"
                                    +
                                    " join userinfo on group_id= ? AND groupmember.uid = ? AND groupmember.uid = userinfo.uid",
                            new String[] {
                                    String.valueOf(gid), String.valueOf(uid)
                            });
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    return constructGroupMember(cursor);
                }
            } else {
                if (Constants.isDebugMode()) {
                    Log.d(TAG, "not add or create group");
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getGroupMember:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return member;
    }

    /**
     * Reads only uid, role and username. The URLs selected by the queries are not placed in the
     * GroupMember.
     */
    private GroupMember constructGroupMember(Cursor cursor) {
        long uid = cursor.getLong(cursor.getColumnIndex("uid"));
        int role = cursor.getInt(cursor.getColumnIndex("role"));
        String username = cursor.getString(cursor.getColumnIndex("username"));
        GroupMember groupMember = new GroupMember(uid, username, role);
        return groupMember;
    }

    /**
     * 获取本地非好友列表
     */
    public synchronized ArrayList<ChatUser> getLocalUnFriendList() {
        ArrayList<ChatUser> userList = new ArrayList<ChatUser>();
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Non-friends are userinfo rows whose status is not 0, excluding the current user's
            // own uid taken from Utility.getUK.
            cursor = db.query("userinfo", null, "status != ? AND uid != ?", new String[] {
                    String.valueOf(0),
                    String.valueOf(Utility.getUK(mContext))
            }, null, null, null);
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                ChatUser user = constructChatUser(cursor);
                userList.add(user);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getLocalUnFriendList:", e);
            }
            return null;
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null)
                cursor.close();
        }
        return userList;
    }

    /**
     * 获取本地好友列表
     */
    public synchronized ArrayList<ChatUser> getLocalFriendList() {
        ArrayList<ChatUser> userList = new ArrayList<ChatUser>();
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Friends are rows with status 0, again excluding the current user's own uid.
            cursor = db.query(
                    "userinfo", null, "status = ? AND uid != ?",
                    new String[] {
                            String.valueOf(0),
                            String.valueOf(Utility.getUK(mContext))
            }, null, null, null);
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                ChatUser user = constructChatUser(cursor);
                userList.add(user);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getLocalFriendList:", e);
            }
            return null;
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return userList;
    }

    /**
     * 获取check sum 校验码
     */
    public synchronized SparseArray<ArrayList<Long>> getCheckSumData() {
        SparseArray<ArrayList<Long>> checkSumData = new SparseArray<ArrayList<Long>>();
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Groups friend uids (status 0) by friend_group. Example: rows (uid 1, group 5), (uid
            // 2, group 5), (uid 3, group 0) give {5: [1, 2], 0: [3]}. Unlike the friend lists, the
            // current user's own row is not excluded.
            cursor = db.query("userinfo", new String[] {
                    "uid", "friend_group"
            }, "status = ?", new String[] {
                String.valueOf(0)
            }, null, null, null);
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                int friendgroupId = cursor.getInt(cursor.getColumnIndex("friend_group"));
                long uid = cursor.getLong(cursor.getColumnIndex("uid"));
                // A list is created for the first uid seen in each group and is put back after
                // every addition.
                ArrayList<Long> array = checkSumData.get(friendgroupId);
                if (null == array) {
                    array = new ArrayList<Long>();
                }
                array.add(uid);
                checkSumData.put(friendgroupId, array);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getCheckSumData:", e);
            }
            return null;
        } finally {
            if (db != null) {
                closeDatabase();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return checkSumData;
    }

    /**
     * Insert-or-update keyed by friend_group_id. Returns the row id or the updated count, and 0
     * rather than -1 when a call throws.
     */
    public synchronized long updateFriendGroup(FriendGroupInfo fgInfo) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        long result = -1;
        try {
            if (!isFriendGroupExist(db, fgInfo.getFriendGroupId())) {
                result = addFriendGroup(db, fgInfo);
            } else {
                result = updateFriendGroupInfo(db, fgInfo);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateFriendGroup:", e);
            }
            result = 0;
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * friend group 是否存在
     * 
     * @param db
     * @param friendGroupId
     */
    private synchronized boolean isFriendGroupExist(SQLiteDatabase db, long friendGroupId) {
        // Uses the caller's handle. Returns false for a null handle, no match, or a query error.
        if (null == db) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db
                    .query("friendgroup", new String[] {
                        "friend_group_id"
                    },
                            "friend_group_id = ?",
                            new String[] {
                                String.valueOf(friendGroupId)
                            }, null, null, null);
            if ((null != cursor) && cursor.moveToNext()) {

                return true;
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "isFriendGroupExist:", e);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Inserts id and name with the caller's handle and returns the row id, or -1.
     */
    private synchronized long addFriendGroup(SQLiteDatabase db, FriendGroupInfo fgInfo) {
        long result = -1;
        try {
            result = db.insert("friendgroup", null, contructFriendGroupContentValues(fgInfo));
            if (Constants.isDebugMode()) {
                Log.d(TAG, "add userinfo result: " + result);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "addFriendGroup:", e);
            }
            result = -1;
        }
        return result;
    }

    /**
     * Only the name changes; the id serves as the match key. Returns the updated count, or -1.
     */
    private synchronized long updateFriendGroupInfo(SQLiteDatabase db, FriendGroupInfo fgInfo) {
        long result = -1;
        try {
            ContentValues value = new ContentValues();
            value.put("friend_group_name", fgInfo.getFriendGroupName());
            result = db.update("friendgroup", value, "friend_group_id= ?", new String[] {
                    String.valueOf(fgInfo.getFriendGroupId())
            });
            if (Constants.isDebugMode()) {
                Log.d(TAG, "add userinfo result: " + result);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateFriendGroupInfo:", e);
            }
            result = -1;
        }
        return result;
    }

    private ContentValues contructFriendGroupContentValues(FriendGroupInfo fgInfo) {
        ContentValues value = new ContentValues();
        value.put("friend_group_id", fgInfo.getFriendGroupId());
        value.put("friend_group_name", fgInfo.getFriendGroupName());
        return value;
    }

    /**
     * Moves each listed uid that has a userinfo row into friendGroupId; unknown uids are skipped,
     * not inserted. The return stays 0 unless the database cannot be opened.
     */
    public synchronized int updateUsersGroup(List<Long> members, long friendGroupId) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        int result = 0;
        try {
            for (long uid : members) {
                if (isUserExist(db, uid)) {
                    ContentValues value = new ContentValues();
                    value.put("friend_group", friendGroupId);
                    db.update("userinfo", value, "uid= ?", new String[] {
                            String.valueOf(uid)
                    });
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateUsersGroup:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * Deletes only the friendgroup row. Users still pointing at it keep their friend_group value
     * until resetUserFriendGroupId runs.
     */
    public synchronized int dropFriendGroup(long friendGroupId) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        int result = 0;
        try {
            db.delete("friendgroup",
                    "friend_group_id = ?", new String[] {
                        String.valueOf(friendGroupId)
            });
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "dropFriendGroup:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * Renames the friend group and returns 0 whether or not a row matched.
     */
    public synchronized int modifyFriendGroup(FriendGroupInfo fgInfo) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        int result = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("friend_group_name", fgInfo.getFriendGroupName());
            db.update("friendgroup", values, "friend_group_id = ?",
                    new String[] {
                        String.valueOf(fgInfo.getFriendGroupId())
            });
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "modifyFriendGroup:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();

            }
        }

        return result;
    }

    /**
     * 更新好友分组信息
     * 
     * @param fgInfoList
     */
    public synchronized void updateFriendGroupInfoBatch(ArrayList<FriendGroupInfo> fgInfoList) {
        // Applies insert-or-update to each item on one handle. An exception stops processing of
        // the rest of the list.
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        try {
            for (FriendGroupInfo fgInfo : fgInfoList) {
                if (!isFriendGroupExist(db, fgInfo.getFriendGroupId())) {
                    addFriendGroup(db, fgInfo);
                } else {
                    updateFriendGroupInfo(db, fgInfo);
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateFriendGroupInfoBatch:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
    }

    /**
     * Moves every user in the given friend group to IMConstants.DEFAULT_FRIEND_GROUP_ID and
     * returns 0 unless the database cannot be opened.
     */
    public synchronized int resetUserFriendGroupId(long friendGroupId) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        int result = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("friend_group", IMConstants.DEFAULT_FRIEND_GROUP_ID);
            db.update("userinfo", values, "friend_group= ?",
                    new String[] {
                        String.valueOf(friendGroupId)
            });
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "resetUserFriendGroupId:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * Every friendgroup row as a FriendGroupInfo. Returns an empty list when the table is empty or
     * reading fails after opening, and null only when the database cannot be opened.
     */
    public synchronized ArrayList<FriendGroupInfo> getFriendGroups() {
        Cursor cursor = null;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        ArrayList<FriendGroupInfo> fgInfos = new ArrayList<FriendGroupInfo>();
        try {
            cursor = db.query("friendgroup", null, null, null, null, null, null);
            if (cursor == null) {
                return fgInfos;
            }
            while (cursor.moveToNext()) {
                long fgid = cursor.getLong(cursor.getColumnIndex("friend_group_id"));
                String fgName = cursor.getString(cursor.getColumnIndex("friend_group_name"));
                FriendGroupInfo info = new FriendGroupInfo(fgid, fgName);
                fgInfos.add(info);
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getFriendGroups:", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                closeDatabase();
            }
        }
        return fgInfos;
    }

    /**
     * 仅隐藏对话
     * 
     * @param category
     * @param contacter
     */
    public synchronized int hideRecord(int category, long contacter) {
        // Sets show to 0 so getChatRecords skips the conversation, while its messages and counts
        // stay. Returns 1 even when no row matched; setNewMsgReaded shows the conversation again.
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("show", 0);
            int ret = db.update("chatrecord", values,
                    "category = ? AND contacter = ?", new String[] {
                            String.valueOf(category), String.valueOf(contacter)
                    });
            if (Constants.isDebugMode()) {
                Log.d(TAG, "update user friend status: " + ret);
            }

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "hideRecord:", e);
            }
            return -1;
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return 1;
    }

    /**
     * 添加一条message同步间隔
     * 
     * @param category
     * @param id
     * @param maxMsgid
     */
    public synchronized long addInterval(int category, long id, long maxMsgid) {
        // Records a message-id gap from the newest local message up to maxMsgid. fetchMsg opens
        // and closes its own handle before this method opens one. Example: newest local msgid 500
        // and maxMsgid 800 insert min 500 and max 800; with no local messages, min is 0.
        ArrayList<ChatMsg> msgs = fetchMsg(category, id, 0, 1, false);
        if (msgs == null) {
            return -1;
        }
        long ret;
        MessageInterval interval = new MessageInterval();
        interval.mCategory = category;
        interval.mContacter = id;
        interval.mMaxMsgid = maxMsgid;
        if (msgs.size() == 0) {
            interval.mMinMsgid = 0;
        } else {
            // When the newest local message already has msgid maxMsgid there is no gap, and 0 is
            // returned without inserting anything.
            if (msgs.get(0).getMsgId() == maxMsgid) {
                return 0;
            }
            interval.mMinMsgid = msgs.get(0).getMsgId();
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("category", interval.mCategory);
            values.put("contacter",
                    interval.mContacter);
            values.put("max_message_id", interval.mMaxMsgid);
            values.put("min_message_id", interval.mMinMsgid);
            ret = db.insert("messagesync",
                    null, values);
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "addInterval:", e);
            }
            return -1;
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return ret;
    }

    /**
     * 删除message同步间隔的一条记录
     * 
     * @param db
     * @param rowId
     */
    public synchronized int delete(SQLiteDatabase db, long rowId) {
        // Deletes a messagesync row by _id with the caller's handle. A throw from the delete is
        // not caught here.
        if (null == db) {
            return -1;
        }
        int result = db.delete("messagesync", "_id= ?",
                new String[] {
                    String.valueOf(rowId)
                });
        return result;
    }

    /**
     * 获取max_message_id不大于msgid的最大一条同步间隔记录
     * 
     * @param db
     * @param category
     * @param id
     * @param msgid 为0时取本地最新消息的msgid
     */
    public synchronized MessageInterval
            maxInterval(SQLiteDatabase db, int category, long id, long msgid) {
        if (null == db) {
            return null;
        }
        Cursor cursor = null;
        MessageInterval interval = null;
        try {
            // A msgid of 0 stands for the newest local message. With no local messages there is
            // nothing to compare against, so null is returned.
            if (0 == msgid) {
                ArrayList<ChatMsg> msgs = fetchMsg(category, id, 0, 1);
                if (msgs != null && msgs.size() > 0) {
                    msgid = msgs.get(0).getMsgId();
                } else {
                    return null;
                }

            }

            // Picks the interval with the largest max_message_id not above msgid. Example: stored
            // intervals [100, 200] and [300, 400] with msgid 350 give [100, 200], since 400
            // exceeds 350.
            cursor = db
                    .query("messagesync", null,
                            "category = ? AND contacter= ? AND max_message_id<= ?",
                            new String[] {
                                    String.valueOf(category),
                                    String.valueOf(id),
                                    String.valueOf(msgid)
                            }, null, null, "max_message_id desc ",
                            String.valueOf(1));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    interval = new MessageInterval();
                    interval.mCategory = category;
                    interval.mContacter = id;
                    interval.mMaxMsgid = cursor.getLong(cursor
                            .getColumnIndex("max_message_id"));
                    interval.mMinMsgid = cursor.getLong(cursor
                            .getColumnIndex("min_message_id"));
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "maxInterval:", e);
            }
            interval = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return interval;
    }

    /**
     * 更新间隔记录表
     * 
     * @param category
     * @param id
     * @param maxMsgid
     * @param minMsgid
     */
    public synchronized int
            updateMessageSync(int category, long id, long maxMsgid, long minMsgid) {
        SQLiteDatabase db = openDatabase();
        if (null == db) {
            return -1;
        }

        Cursor cursor = null;
        try {
            ArrayList<Integer> idsDel = new ArrayList<Integer>();
            ArrayList<Integer> idsUpdate = new ArrayList<Integer>();
            ArrayList<MessageInterval> intervals = new ArrayList<MessageInterval>();
            StringBuilder sb = new StringBuilder();
            sb.append("category = ? AND contacter = ? AND ");
            // Selects this conversation's intervals that touch the new range [minMsgid, maxMsgid]:
            // those containing maxMsgid, those lying strictly inside the range, and those
            // containing minMsgid.
            sb.append("( ").append("(max_message_id >= ? AND min_message_id <= ?) ")
                    .append(" OR ")
                    .append("(max_message_id < ? AND min_message_id > ?) ").append(" OR ")
                    .append("(max_message_id >= ? AND min_message_id <= ?) ").append(" )");
            cursor = db.query("messagesync", null, sb.toString(),
                    new String[] {
                            String.valueOf(category), String.valueOf(id),
                            String.valueOf(maxMsgid),
                            String.valueOf(maxMsgid), String.valueOf(maxMsgid),
                            String.valueOf(minMsgid),
                            String.valueOf(minMsgid),
                            String.valueOf(minMsgid)
                    }, null, null, "max_message_id desc ");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MessageInterval interval = contructMessageInterval(cursor);
                    // Intervals wholly inside the new range are deleted; all others are trimmed
                    // below. Example with a new range of min 50 and max 100: [60, 90] is deleted.
                    if (interval.mMaxMsgid <= maxMsgid && interval.mMinMsgid >= minMsgid) {
                        idsDel.add(cursor.getInt(cursor
                                .getColumnIndex("_id")));
                    } else {

                        idsUpdate.add(cursor.getInt(cursor
                                .getColumnIndex("_id")));
                        intervals.add(contructMessageInterval(cursor));
                    }
                }
                // All deletes run before any update, and both use this method's handle.
                for (Integer delId : idsDel) {
                    deleteMessageSyncItem(db, delId);
                }
                for (int k = 0; k < idsUpdate.size(); k++) {
                    MessageInterval interval = intervals.get(k);
                    Integer rowId = idsUpdate.get(k);
                    ContentValues values = new ContentValues();
                    // An interval reaching below minMsgid keeps its lower part, ending at
                    // minMsgid. One reaching above maxMsgid keeps its upper part, starting at
                    // maxMsgid. Example with min 50 and max 100: [30, 60] becomes [30, 50], and
                    // [80, 120] becomes [100, 120]. The first test runs first and may change
                    // mMaxMsgid before the second test reads it.
                    if (interval.mMinMsgid < minMsgid) {
                        interval.mMaxMsgid = minMsgid;
                    }
                    if (interval.mMaxMsgid > maxMsgid) {
                        interval.mMinMsgid = maxMsgid;

                    }
                    values.put("max_message_id", interval.mMaxMsgid);
                    values.put("min_message_id", interval.mMinMsgid);
                    db.update("messagesync", values, "_id = ?",
                            new String[] {
                                String.valueOf(rowId)
                    });
                }
            }
        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "updateMessageSync:", e);
            }
            return -1;
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null) {
                closeDatabase();
            }

        }
        return 1;
    }

    /**
     * 删除message同步间隔表的一条记录
     * 
     * @param rowId
     */
    private synchronized int deleteMessageSyncItem(SQLiteDatabase db, int rowId) {
        // Returns the deleted count, or -1 when no handle is given.
        if (db != null) {
            return db.delete("messagesync", "_id = ?",
                    new String[] {
                            String.valueOf(rowId)
                    });
        }
        return -1;
    }

    /**
     * Reads the four interval columns, so the query must select all of them; the null projection
     * in updateMessageSync does.
     */
    private MessageInterval contructMessageInterval(Cursor cursor) {
        MessageInterval interval = new MessageInterval();
        interval.mCategory = cursor.getInt(cursor
                .getColumnIndex("category"));
        interval.mContacter = cursor.getLong(cursor
                .getColumnIndex("contacter"));
        interval.mMaxMsgid = cursor.getLong(cursor
                .getColumnIndex("max_message_id"));
        interval.mMinMsgid = cursor.getLong(cursor
                .getColumnIndex("min_message_id"));

        return interval;
    }

    /**
     * 删除间隔表包含id记录
     * 
     * @param category
     * @param id
     */
    public synchronized int delMessageSync(int category, long id) {
        // Drops every interval for the conversation and returns the count, or -1.
        int ret = -1;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        try {
            ret = db.delete("messagesync",
                    "category = ? AND contacter = ?",
                    new String[] {
                            String.valueOf(category), String.valueOf(id)
                    });

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "delMessageSync:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return ret;
    }

    /**
     * 获取msgid与最近一条同步间隔之间的消息条数
     * 
     * @param category
     * @param id
     * @param msgid
     */
    public synchronized Pair<Integer, Long> getMsgNumBeforeInterval(int category, long id,
            long msgid) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        Pair<Integer, Long> pair = null;
        try {
            // The lower bound is the max_message_id of the nearest interval at or below msgid, or
            // 0 when there is none. The upper bound is msgid itself, or the newest local msgid
            // when msgid is 0. Example: msgid 350 with interval [100, 200] counts messages with
            // msgid 200 to 350, both ends included.
            MessageInterval interval = maxInterval(db, category, id, msgid);
            long maxid = 0;
            long minid = 0;
            if (null != interval) {
                minid = interval.mMaxMsgid;
            }
            if (0 == msgid) {
                ArrayList<ChatMsg> msgs = fetchMsg(category, id, 0, 1);
                if (msgs != null && msgs.size() > 0) {
                    maxid = msgs.get(0).getMsgId();
                } else {
                    maxid = msgid;
                }
            } else {
                maxid = msgid;
            }

            // A pair of (message count, lowest msgid in range). It is null when the range holds no
            // message or the category is not 0.
            pair = getMsgNum(db, category, id, maxid, minid);

        } catch (Exception e) {
            if (Constants.isDebugMode()) {
                Log.e(TAG, "getMsgNumBeforeInterval:", e);
            }
        } finally {
            if (db != null) {
                closeDatabase();
            }
        }
        return pair;
    }

    private synchronized Pair<Integer, Long> getMsgNum(SQLiteDatabase db, int category,
            long id, long maxid,
            long minid) {
        Cursor cursor = null;
        try {
            String where = "category";
            String and = " AND ";
            String ascend = " asc ";
            String mid = "msgid";
            String cont = "contacter";
            StringBuilder sb = new StringBuilder();
            Pair<Integer, Long> pair = null;
            // Only category 0 builds a query, matching the id as contacter or sender. For other
            // categories the cursor stays null and the method returns null.
            if (category == 0) {
                sb.append("select * FROM ").append("message")
                        .append(" where ").append(where).append(" = ? ")
                        .append(and)
                        .append("(").append(cont).append(" = ? OR ").append("from_user")
                        .append(" = ? ").append(") ")
                        .append(and).append(mid).append(" >=? ")
                        .append(and).append(mid).append(" <= ?").append(" ORDER BY ")
                        .append(mid).append(ascend);

                cursor = db.rawQuery(sb.toString(),
                        new String[] {
                                String.valueOf(category), String.valueOf(id),
                                String.valueOf(id), String.valueOf(minid),
                                String.valueOf(maxid)
                        });
            }
            if (cursor != null) {
                // Rows come in ascending msgid order, so the first row holds the smallest msgid in
                // the inclusive range, and getCount gives the number of messages in it.
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    if (0 != count) {
                        pair = new Pair<Integer, Long>(count,
                                cursor.getLong(cursor.getColumnIndex("msgid")));
                    } else {
                        pair = new Pair<Integer, Long>(0, (long) 0);
                    }
                }
            }
            return pair;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * 根据ipinfolist 更新userinfo
     * 
     * @param list
     */
    public synchronized int updateUserIpInfo(ArrayList<IpInfo> list) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        int result = 0;
        if (null == db) {
            result = -1;
            if (null != cursor) {
                cursor.close();
            }
            return result;
        }
        try {
            // Each pass closes the previous cursor before querying the next uid, so at most one
            // cursor is open at a time. The result is the total number of rows updated, or -1 if
            // any step throws.
            for (IpInfo info : list) {
                if (null != cursor) {
                    cursor.close();
                }
                cursor = db.query("userinfo", new String[] {
                        "account_type", "ip_exsit"
                }, "uid = ?", new String[] {
                    String.valueOf(info.getUid())
                }, null, null, null);
                ContentValues values = new ContentValues();
                // Writes this IpInfo's fields and sets ip_exsit to 0 for its uid. A uid with no
                // userinfo row adds 0 to the total.
                int ret = db.update("userinfo", constructIpInfoContentValue(info, values), "uid= ?",
                        new String[] {
                            String.valueOf(info.getUid())
                        });
                result += ret;
            }
        } catch (Exception e) {
            Log.e(TAG, "updateUserIpInfo:", e);
            result = -1;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            closeDatabase();
        }

        return result;
    }

    /**
     * 更新ip地址归属为无
     * 
     * @param uid
     * @param ipExsit
     */
    public synchronized int updateUserIp(long uid, int ipExsit) {
        int result = -1;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        if (null == db) {
            if (null != cursor) {
                cursor.close();
            }
            return result;
        }
        try {
            ContentValues values = new ContentValues();
            // A null IpInfo makes constructIpInfoContentValue set only ip_exsit to 0, leaving the
            // ip columns as stored. The update matches on the given uid.
            result = db.update("userinfo", constructIpInfoContentValue(null, values), "uid= ?",
                    new String[] {
                        String.valueOf(uid)
                    });
            return result;
        } catch (Exception e) {
            Log.e(TAG, "updateUserIp:", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            closeDatabase();
        }
        return result;
    }

    /**
     * Always puts ip_exsit as the string 0, which constructChatUser reads as the sign that IP data
     * is stored. With a non-null IpInfo it also fills the six ip columns.
     */
    private ContentValues constructIpInfoContentValue(IpInfo info, ContentValues values) {
        values.put("ip_exsit", String.valueOf(0));
        if (null != info) {
            values.put("ip", info.getIp());
            values.put("ip_isp", info.getIsp());
            values.put("ip_country", info.getCountry());
            values.put("ip_province", info.getProv());
            values.put("ip_city", info.getCity());
            values.put("ip_county", info.getCounty());
        }
        return values;
    }
}
