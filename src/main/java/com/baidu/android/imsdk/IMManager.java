/*
 * Static facade for apps. Every call resolves the IMManagerImpl singleton from the application
 * context and forwards its arguments unchanged. Asynchronous results come back through the
 * listener passed in, and the methods that return a value return what the impl returns
 * synchronously. setAppid is the one call that writes to two places, and enableDebugMode the one
 * that skips the impl. No state is held here.
 */
package com.baidu.android.imsdk;

import android.content.Context;

import com.baidu.android.imsdk.internal.Constants;
import com.baidu.android.imsdk.internal.IMManagerImpl;
import com.baidu.android.imsdk.utils.Utility;

import java.util.ArrayList;

/**
 * The SDK's entry point for apps: static calls that take any Context and go to IMManagerImpl,
 * which results reach through the listeners given.
 */
public class IMManager {

    /**
     * Always passes the application context, so the singleton never keeps a reference to an
     * Activity or another short-lived context the caller hands in.
     */
    private static IMManagerImpl impl(Context context) {
        return IMManagerImpl.getInstance(context.getApplicationContext());
    }

    public static void enableDebugMode(Context context, boolean enable) {
        // Sets a global debug flag; the context argument is unused and no impl instance is
        // created.
        Constants.setDebugMode(enable);
    }

    public static void setEnv(Context context, int env) {
        impl(context).setEnv(env);
    }

    public static void setUid(Context context, String uid) {
        impl(context).setUid(uid);
    }

    /** Also kept for the next start, when IMManagerImpl reads it back. */
    public static void setAppid(Context context, long appid) {
        // The impl receives the id in memory first, then Utility stores it using the application
        // context rather than the caller's.
        impl(context).setAppid(appid);
        Utility.setAppId(context.getApplicationContext(), appid);
    }

    public static void login(Context context, String token, ILoginListener listener) {
        impl(context).login(token, listener);
    }

    public static void logout(Context context, ILoginListener listener) {
        impl(context).logout(listener);
    }

    public static boolean isLogin(Context context) {
        return impl(context).isLogin();
    }

    public static long getUK(Context context) {
        return impl(context).getUK();
    }

    public static void clear(Context context) {
        impl(context).clear();
    }

    public static void registerMessageReceiveListener(Context context, IMessageReceiveListener listener) {
        // Unlike the impl lookup, this passes through the caller's own context, not its
        // application context.
        impl(context).registerMessageReceiveListener(context, listener);
    }

    public static void unregisterMessageReceiveListener(Context context, IMessageReceiveListener listener) {
        impl(context).unregisterMessageReceiveListener(context, listener);
    }

    public static void registerRecordListener(Context context, IChatRecordChangeListener listener) {
        // Chat-record listeners go through the same registration call as message listeners.
        impl(context).registerMessageReceiveListener(context, listener);
    }

    public static void unregisterRecordListener(Context context, IChatRecordChangeListener listener) {
        impl(context).unregisterMessageReceiveListener(context, listener);
    }

    public static void registerFriendListener(Context context, IFriendChangeListener listener) {
        impl(context).registerFriendListener(context, listener);
    }

    public static void unregisterFriendListener(Context context, IFriendChangeListener listener) {
        impl(context).unregisterFriendListener(context, listener);
    }

    public static void sendMessage(Context context, ChatMsg msg) {
        // Passes no listener; the single-argument impl overload handles the send.
        impl(context).sendMessage(msg);
    }

    public static void sendMessage(Context context, ChatMsg msg, ISendMessageListener listener) {
        impl(context).sendMessage(msg, listener);
    }

    public static void sendGroupMessage(Context context, ChatMsg msg, ISendGroupMessageListener listener) {
        impl(context).sendGroupMessage(msg, listener);
    }

    public static void fetchMessage(Context context, int category, long contacter, long msgId, int count,
            IFetchMessageListener listener) {
        // msgId and count are passed on as given; the impl decides which stored messages they
        // select.
        impl(context).fetchMessage(category, contacter, msgId, count, listener);
    }

    public static void deleteMsg(Context context, int type, int category, long contacter, IDelMsgListener listener) {
        impl(context).deleteMsg(type, category, contacter, listener);
    }

    public static ArrayList<ChatRecord> getChatRecords(Context context, long offset, long count) {
        // Synchronous: the list the impl builds for this offset and count is returned directly.
        return impl(context).getChatRecords(offset, count);
    }

    public static boolean updateChatRecord(Context context, ChatRecord record) {
        return impl(context).updateChatRecord(record);
    }

    public static boolean setNewMsgReaded(Context context, int category, long contacter) {
        return impl(context).setNewMsgReaded(category, contacter);
    }

    public static void updateMsgReadStatus(Context context, long msgId, int isRead) {
        // isRead is an int flag, like the read value that ChatMsg treats as read only when it is
        // 1.
        impl(context).updateMsgReadStatus(msgId, isRead);
    }

    public static void getUser(Context context, long uk, IGetUserListener listener) {
        impl(context).getUser(uk, listener);
    }

    public static boolean isUserExist(Context context, long uid) {
        // Synchronous check answered by the impl, with no listener involved.
        return impl(context).isUserExist(uid);
    }

    public static void getUsersProfileBatch(Context context, ArrayList<Long> uids,
            IGetUsersProfileBatchListener listener) {
        impl(context).getUsersProfileBatch(uids, listener);
    }

    public static void addFriend(Context context, ChatUser user, String description, IAddFriendListener listener) {
        impl(context).addFriend(user, description, listener);
    }

    public static void delFriend(Context context, long uid, long friendGroupId, IDelFriendListener listener) {
        impl(context).delFriend(uid, friendGroupId, listener);
    }

    public static void getFriendList(Context context, IGetFriendListListener listener) {
        impl(context).getFriendList(listener);
    }

    public static void createFriendGroup(Context context, String name, ArrayList<Long> uids,
            ICreateFriendGroupListener listener) {
        impl(context).createFriendGroup(name, uids, listener);
    }

    public static void dropFriendGroup(Context context, long friendGroupId, IDropFriendGroupListener listener) {
        impl(context).dropFriendGroup(friendGroupId, listener);
    }

    public static void modifyFriendGroup(Context context, long friendGroupId, String name,
            IMModifyFriendGroupListener listener) {
        impl(context).modifyFriendGroup(friendGroupId, name, listener);
    }

    public static void queryFriendGroup(Context context, IQueryFriendGroupListener listener) {
        impl(context).queryFriendGroup(listener);
    }

    public static void assignFriendGroup(Context context, long friendGroupId, ArrayList<Long> uids,
            IAssignFriendGroupListener listener) {
        impl(context).assignFriendGroup(friendGroupId, uids, listener);
    }

    public static void genBcsObjectUrl(Context context, String formatType, IGenBcsObjectUrlListener listener) {
        impl(context).genBcsObjectUrl(formatType, listener);
    }

    public static void uploadFile(Context context, String putUrl, int type, String filePath,
            IUploadTransferListener listener) {
        // Forwards the target url, a type code and a local path; progress and the final result
        // come back through the listener.
        impl(context).uploadFile(putUrl, type, filePath, listener);
    }

    public static void downloadFile(Context context, String url, String localFileName,
            IDownLoadTransferListener listener) {
        // localFileName reaches the impl unchanged, and the finished path comes back through
        // onFinished.
        impl(context).downloadFile(url, localFileName, listener);
    }
}
