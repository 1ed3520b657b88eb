/*
 * Routes a chat client's requests for login, messages, friends, friend groups, groups, profiles
 * and file transfer. Most requests register their listener with ListenerManager for a key. They
 * then either answer at once through the matching on...Result method, with codes such as 1005,
 * 1000 or 1001 or with locally stored data, or start the IM service with an intent carrying that
 * key as "listener_id". Each on...Result method removes the keyed listener before calling it, so a
 * key is answered at most once. A non-null token counts as logged in, and four listener lists fan
 * out pushed events. getInstance must run first, since it fixes the shared context and app id.
 */
package com.baidu.android.imsdk.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatRecord;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.FriendGroupInfo;
import com.baidu.android.imsdk.GroupInfo;
import com.baidu.android.imsdk.GroupMember;
import com.baidu.android.imsdk.IAddFriendListener;
import com.baidu.android.imsdk.IAddGrouopMembersBatchListener;
import com.baidu.android.imsdk.IAssignFriendGroupListener;
import com.baidu.android.imsdk.IChatRecordChangeListener;
import com.baidu.android.imsdk.IConfirmFriendRequestListener;
import com.baidu.android.imsdk.ICreateFriendGroupListener;
import com.baidu.android.imsdk.ICreateGroupListener;
import com.baidu.android.imsdk.IDelFriendListener;
import com.baidu.android.imsdk.IDelGroupMemberListener;
import com.baidu.android.imsdk.IDelMsgListener;
import com.baidu.android.imsdk.IDownLoadTransferListener;
import com.baidu.android.imsdk.IDropFriendGroupListener;
import com.baidu.android.imsdk.IDropGroupListener;
import com.baidu.android.imsdk.IFetchLoginMessageListener;
import com.baidu.android.imsdk.IFetchMessageListener;
import com.baidu.android.imsdk.IFriendChangeListener;
import com.baidu.android.imsdk.IGenBcsObjectUrlListener;
import com.baidu.android.imsdk.IGetFriendListListener;
import com.baidu.android.imsdk.IGetGroupInfoListener;
import com.baidu.android.imsdk.IGetGroupListListener;
import com.baidu.android.imsdk.IGetGroupsInfoBatchListener;
import com.baidu.android.imsdk.IGetUserIpForShowMessageLsitener;
import com.baidu.android.imsdk.IGetUserIpListener;
import com.baidu.android.imsdk.IGetUserListener;
import com.baidu.android.imsdk.IGetUsersProfileBatchListener;
import com.baidu.android.imsdk.IGroupChangeListener;
import com.baidu.android.imsdk.IListGroupMemberListener;
import com.baidu.android.imsdk.ILoginListener;
import com.baidu.android.imsdk.IMConstants;
import com.baidu.android.imsdk.IMListener;
import com.baidu.android.imsdk.IMModifyFriendGroupListener;
import com.baidu.android.imsdk.IMessageReceiveListener;
import com.baidu.android.imsdk.IQueryFriendGroupListener;
import com.baidu.android.imsdk.IQueryFriendGroupMemberListener;
import com.baidu.android.imsdk.IQueryOnlineUserListener;
import com.baidu.android.imsdk.ISendGroupMessageListener;
import com.baidu.android.imsdk.ISendMessageListener;
import com.baidu.android.imsdk.IUploadTransferListener;
import com.baidu.android.imsdk.IpInfo;
import com.baidu.android.imsdk.db.DBManager;
import com.baidu.android.imsdk.db.IMUserManager;
import com.baidu.android.imsdk.task.TaskManager;
import com.baidu.android.imsdk.utils.FriendListUtils;
import com.baidu.android.imsdk.utils.NotNotifyManager;
import com.baidu.android.imsdk.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only one instance exists, created by getInstance; the token, ids and listener lists below are
 * shared by every caller of that instance.
 */
public class IMManagerImpl {

    private static final String TAG = "IMManagerImpl";
    /**
     * Set only by the first getInstance call and used afterwards for every service start, network
     * check and helper call; contexts passed to later getInstance calls or to the register methods
     * are not stored.
     */
    private static Context mContext;
    /**
     * isLogin treats any non-null value as logged in; login sets it before its network check, and
     * clearToken and clear set it back to null.
     */
    private String mToken;
    /**
     * Volatile so the unsynchronized null check in getInstance sees a fully constructed instance
     * once another thread has published it.
     */
    private static volatile IMManagerImpl mInstance = null;
    /**
     * Guards only the creation of the instance in getInstance.
     */
    private static Object mLock = new Object();
    /**
     * Receivers of new messages; dispatchMessageToListener calls each one, in registration order,
     * for pushed messages and for messages fetched after login.
     */
    private ArrayList<IMessageReceiveListener> mReceiveListeners = new ArrayList<IMessageReceiveListener>();
    /**
     * Notified through onChatRecordUpdateListener when a conversation record changes; it is filled
     * by the registerMessageReceiveListener overload that takes an IChatRecordChangeListener.
     */
    private ArrayList<IChatRecordChangeListener> mChatRecordChangeListener = new ArrayList<IChatRecordChangeListener>();
    /**
     * Notified after friend state changes, from onReceiveMessage and onConfirmFriendRequestResult;
     * unlike the two lists above, it accepts the same listener more than once.
     */
    private ArrayList<IFriendChangeListener> mFriendChangeListeners = new ArrayList<IFriendChangeListener>();
    /**
     * Notified after group changes in onCreateGroupResult, onGetGroupInfoResult and handleSysMsg;
     * like the friend list it accepts duplicates.
     */
    private ArrayList<IGroupChangeListener> mGroupChangeListeners = new ArrayList<IGroupChangeListener>();
    /**
     * Starts at -1, is replaced in the constructor by the value Utility.getAppId reads from the
     * context, and goes back to -1 in clear.
     */
    private long mAppid = -1;
    /**
     * Empty until setUid receives a non-null value; clear resets it to empty.
     */
    private String mUid = "";

    /**
     * Reads mContext, so getInstance must assign the static context before calling this
     * constructor, as it does.
     */
    private IMManagerImpl() {
        mAppid = Utility.getAppId(mContext);
    };

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, the inner
     * one stops two threads that both saw null from building two instances. Only the context of
     * the very first call is kept.
     */
    public static IMManagerImpl getInstance(Context context) {
        if (null == mInstance) {
            synchronized (mLock) {
                if (null == mInstance) {
                    mContext = context;
                    mInstance = new IMManagerImpl();
                }
            }
        }
        return mInstance;
    }

    /**
     * Registering the listener first means even the null-token refusal goes back through
     * onLoginResult by key rather than being called directly.
     */
    public void login(String token, ILoginListener loginlistener) {

        String key = ListenerManager.getInstance().addListener(loginlistener);

        // A null token is refused with 1005; an empty string passes this check and is stored.
        if (null == token) {
            onLoginResult(key, 1005, "Parameter error!");
            return;
        }
        // The token is stored before the network check, so isLogin returns true from here on even
        // when the branch below reports 1001.
        mToken = token;
        Utility.initData(mContext);
        //建立连接前，notNotifyManager要清空
        NotNotifyManager.getInstance().clear();
        if (ConnectManager.isNetworkConnected(mContext)) {
            // The numeric argument selects the service operation; "listener_id" carries the key
            // that the on...Result methods use to find this listener again.
            Intent intent = Utility.creatMethodIntent(mContext, 50);
            intent.putExtra("listener_id", key);
            mContext.startService(intent);
        } else {
            onLoginResult(key, 1001, "Network error!");
        }

    }

    /**
     * Drops only the token; app id, uid and listener lists stay, unlike clear.
     */
    public void clearToken() {
        mToken = null;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Logout is refused with 1000 when no token is held and with 1001 when offline; only otherwise
     * is the service started.
     */
    public void logout(ILoginListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);

        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        52);
                intent.putExtra("listener_id", key);
                mContext.startService(intent);
            } else {
                onLogoutResult(key, 1001, "Network error!");
            }
        } else {
            onLogoutResult(key, 1000, "Account not login! pls login first!");
        }
    }

    /**
     * Same three-way pattern as logout; both refusal paths report a null user list.
     */
    public void queryOnlineUser(IQueryOnlineUserListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);

        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        73);
                intent.putExtra("listener_id", key);
                mContext.startService(intent);
            } else {
                onQueryOnlineUserResult(key, 1001,
                        "Network error!", null);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onQueryOnlineUserResult(key, 1000,
                    "Account not login! pls login first!", null);
        }
    }

    /**
     * Chooses between local and server data. getMsgNumBeforeInterval gives a pair whose first
     * value is compared with 20 and whose second value becomes the fetched_msg_id sent to the
     * service. A bad category or contacter is refused with 1005 before login is checked.
     */
    public void fetchMessage(int categoryType, long contacter, long msgId, int msgCount, IFetchMessageListener fetchMessageListener) {
        String key = ListenerManager.getInstance().addListener(fetchMessageListener);
        if (!Utility.isCategoryCorrect(categoryType) || !Utility.isContacterCorrect(contacter)) {
            onFetchMessageResult(1005, categoryType, contacter, msgId, msgCount, key);
            return;
        }
        if (isLogin()) {

            // May return null; both branches below allow for that.
            Pair<Integer, Long> dbMessageInfo = DBManager.getInstance().getMsgNumBeforeInterval(categoryType,
                    contacter, msgId);

            // Serves from the database when offline or when at least 20 matching messages are
            // stored locally. The listener is removed first so no later keyed result can reach it,
            // then called directly with code 0 and up to |msgCount| messages.
            if (!Utility.isNetConnected(mContext) || (null != dbMessageInfo && dbMessageInfo.first >= 20)) {
                ListenerManager.getInstance().removeListener(key);
                ArrayList<ChatMsg> msgList =
                        DBManager.getInstance().fetchMsg(categoryType, contacter, msgId, Math.abs(msgCount));
                fetchMessageListener.onFetchMessageResult(0, msgList);
            } else if (Utility.isNetConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        56);
                intent.putExtra("category", categoryType);
                intent.putExtra("contacter", contacter);
                // Without a pair, the requested msgId is also sent as fetched_msg_id.
                long fetchedMsgId = msgId;

                if (null != dbMessageInfo) {
                    fetchedMsgId = dbMessageInfo.second;
                }
                intent.putExtra("fetched_msg_id", fetchedMsgId);
                intent.putExtra("msgid", msgId);
                // The count sign flips only when the caller asked from the newest end (msgId 0)
                // and the database supplied a non-zero id. Example: msgId 0, msgCount 20 and pair
                // (5, 900) send fetched_msg_id 900 and count -20; with a null pair they send
                // fetched_msg_id 0 and count 20.
                int count = msgCount;
                if (0 == msgId && 0 != fetchedMsgId) {
                    count = -count;
                }
                intent.putExtra("count", count);
                intent.putExtra("listener_id", key);
                mContext.startService(intent);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onFetchMessageResult(1000,
                    categoryType, contacter, msgId, msgCount, key);
        }
    }

    /**
     * type 1 asks the service to delete the conversation and needs a network; type 2 only hides
     * the chat record locally and reports 0 at once; any other type reaches no branch, so no
     * result is sent for that key.
     */
    public void deleteMsg(int type, int category, long contacter, IDelMsgListener listener) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "deleteMsg contacter: " + contacter + " category:" + category);
        }
        String key = ListenerManager.getInstance().addListener(listener);

        if (isLogin()) {
            if (type == 1 && Utility.isNetConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        57);
                intent.putExtra("listener_id", key);
                intent.putExtra("contacter", contacter);
                intent.putExtra("category", category);
                mContext.startService(intent);
            } else if (type == 1 && !Utility.isNetConnected(mContext)) {
                onDelMsgResult(
                        key,
                        1001, "Network error!",
                        category, contacter);
            } else if (type != 0 && type == 2) {
                // Works offline and reports success with code 0 straight after the local call.
                DBManager.getInstance().hideRecord(category, contacter);
                onDelMsgResult(
                        key,
                        0, "hide sucess",
                        category, contacter);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onDelMsgResult(
                    key,
                    1000, "Account not login! pls login first!",
                    category, contacter);
        }
    }

    /**
     * Removes the keyed listener and reports through IDelMsgListener's onDelGroupMemberResult
     * callback, passing category and contacter back with the code.
     */
    public void onDelMsgResult(String key, int errorCode,
            String strMsg, int category, long contacter) {
        IMListener imListener = ListenerManager.getInstance().removeListener(key);
        if (imListener != null && imListener instanceof IDelMsgListener) {
            IDelMsgListener delListener = (IDelMsgListener) imListener;
            delListener.onDelGroupMemberResult(
                    errorCode, strMsg, category, contacter);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "IDelMsgListener is null");
            }
        }
    }

    /**
     * Negative ids are ignored and zero passes. There is no listener, login check or network
     * check; the service is started with the message id and the same method code that
     * setNewMsgReaded uses with category and contacter instead.
     */
    public void markMessageStatus(long msgId) {

        if (0 > msgId) {
            return;
        }

        Intent intent = Utility.creatMethodIntent(mContext,
                67);
        intent.putExtra("msgid", msgId);
        mContext.startService(intent);
    }

    /**
     * The message is stored and recorded as the conversation's last message before the network is
     * checked, so it is kept locally whatever the send outcome.
     */
    public void sendMessage(ChatMsg chatMsg, ISendMessageListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        // A null message is answered directly with 1005 and a null message, bypassing
        // onSendMessageResult, which reads the message to update its status.
        if (null == chatMsg) {
            ListenerManager.getInstance().removeListener(key);
            if (null != listener) {
                listener.onSendMessageResult(1005, null);
            }
            return;
        }
        if (isLogin()) {
            long rowId;
            // A row id of -1 marks a message not yet stored, so it is inserted; any other id means
            // a resend, and the existing row is reused.
            if (-1 == chatMsg.getRowId()) {
                rowId = DBManager.getInstance().addMsg(chatMsg);
            } else {
                rowId = chatMsg.getRowId();
            }

            // addMsg returning -1 is reported as error 6 through onSendMessageResult.
            if (-1 != rowId) {
                chatMsg.setRowId(rowId);
                // Reads back the newest stored message of the same conversation (msgId 0, count 1)
                // and records its content and time as the conversation's last message.
                ArrayList<ChatMsg> msgList = DBManager.getInstance().fetchMsg(chatMsg.getCategory(),
                        chatMsg.getContacter(), 0, 1);
                ChatMsg msg = msgList.get(0);
                String content = Utility.getContent(msg);

                DBManager.getInstance().recordLastMsg(msg.getCategory(), msg.getContacter(), content,
                        msg.getMsgTime(), 0);
                // Offline, the message gets status 2 in the database and on the object, and the
                // listener receives code 0 together with that message.
                if (ConnectManager.isNetworkConnected(mContext)) {
                    Intent intent = Utility.creatMethodIntent(mContext,
                            55);
                    intent.putExtra("send_msg", chatMsg);
                    intent.putExtra("listener_id", key);
                    mContext.startService(intent);
                } else {
                    DBManager.getInstance().updateMsgStatus(chatMsg.getRowId(),
                            chatMsg.getMsgId(), 2);
                    chatMsg.setStatus(2);
                    listener.onSendMessageResult(0, chatMsg);
                    ListenerManager.getInstance().removeListener(key);
                }
            } else {
                onSendMessageResult(6, chatMsg, key);
            }
        } else {
            onSendMessageResult(1000, chatMsg, key);
        }
    }

    /**
     * Logged in means only that a token is held; no server state is checked.
     */
    public boolean isLogin() {
        if (null != mToken) {
            return true;
        }
        return false;
    }

    /**
     * Only starts the service through Utility; it does not log in.
     */
    public void start(Context context) {
        Utility.startIMService(context);
    }

    public void stop(Context context) {
    }

    /**
     * Null is ignored and a listener already in the list is not added again; the context argument
     * is not used.
     */
    public void registerMessageReceiveListener(Context context, IMessageReceiveListener listener) {
        if (null != listener) {
            if (!mReceiveListeners.contains(listener)) {
                mReceiveListeners.add(listener);
            }
        }
    }

    /**
     * Removing an unregistered or null listener does nothing.
     */
    public void unregisterMessageReceiveListener(Context context,
                                                 IMessageReceiveListener listener) {
        if (null != listener) {
            if (mReceiveListeners.contains(listener)) {
                mReceiveListeners.remove(listener);
            }
        }
    }

    /**
     * uk 0 means the current user, whose id Utility.getUK reads from the context. A cached user is
     * answered at once with 0; otherwise Utility.getUserProfile receives the key, so the answer
     * comes later under that key.
     */
    public void getUser(long uk, IGetUserListener listener) {
        long userId = 0;
        if (0 == uk) {
            userId = Utility.getUK(mContext);
        } else {
            userId = uk;
        }
        String key = ListenerManager.getInstance().addListener(listener);
        // The id check runs after the uk 0 substitution, so it validates the resolved id.
        if (!Utility.isContacterCorrect(userId)) {
            onGetUserResult(key, 1005, userId);
            return;
        }
        if (isLogin()) {
            if (IMUserManager.getInstance().isUserExist(userId)) {
                onGetUserResult(key, 0, userId);
            } else {
                Utility.getUserProfile(key, mContext, userId);
            }
        } else {
            onGetUserResult(key, 1000, userId);
        }
    }

    /**
     * Returns null, not an empty list, when logged out.
     */
    public ArrayList<ChatRecord> getChatRecords(long msgTime, long lastChatRecordUpdateTime) {
        if (isLogin()) {
            return DBManager.getInstance().getChatRecords(msgTime, lastChatRecordUpdateTime);
        } else {
            return null;
        }
    }

    /**
     * Passes category 0 to the database update; true only when logged in and at least one row
     * changed.
     */
    public boolean updateChatRecord(ChatRecord chatRecord) {
        boolean success = false;
        if (isLogin()) {
            long updateCount = DBManager.getInstance().updateChatRecord(0, chatRecord);
            if (0 < updateCount) {
                success = true;
            }
        }
        return success;
    }

    /**
     * The local unread state is updated whatever the network state; the service is told only when
     * online, and the return value reflects the database update alone.
     */
    public boolean setNewMsgReaded(int categoryType, long contacter) {
        boolean success = false;
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        67);
                intent.putExtra("category", categoryType);
                intent.putExtra("contacter", contacter);
                mContext.startService(intent);
            }
            success = DBManager.getInstance().setNewMsgReaded(categoryType, contacter);
        }
        return success;
    }

    /**
     * -1 when logged out, so callers can tell it from a real count of 0.
     */
    public long getNewMsgNum(int categoryType, long contacter) {
        if (isLogin()) {
            return DBManager.getInstance().getNewMsgNum(categoryType, contacter);
        } else {
            return -1;
        }
    }

    /**
     * No login or network check here. A null or empty formatType is sent as an empty string, so
     * the extra is always present.
     */
    public void genBcsObjectUrl(String formatType,
                                IGenBcsObjectUrlListener listener) {

        String key = ListenerManager.getInstance().addListener(listener);

        Intent intent = Utility.creatMethodIntent(mContext,
                69);
        intent.putExtra("listener_id", key);

        if (TextUtils.isEmpty(formatType)) {
            formatType = "";
        }
        intent.putExtra("format_type", formatType);

        mContext.startService(intent);

    }

    /**
     * Hands the transfer straight to TaskManager; this class makes no login or network check for
     * it.
     */
    public void uploadFile(String putUrl, int type,
                           String filePath, IUploadTransferListener listener) {
        TaskManager.getInstance(mContext).uploadFile(putUrl, type,
                filePath, listener);
    }

    /**
     * Same delegation for downloads.
     */
    public void downloadFile(String url, String localFileName,
                             IDownLoadTransferListener listener) {
        TaskManager.getInstance(mContext).downloadFile(url, localFileName,
                listener);

    }

    /**
     * -1 when logged out, otherwise the id Utility reads for the context.
     */
    public long getUK() {
        if (isLogin()) {
            return Utility.getUK(mContext);
        } else {
            return -1;
        }
    }

    /**
     * The cast assumes the key was registered by login with an ILoginListener; the error code is
     * passed on, while the message text only appears in the debug log.
     */
    public void onLoginResult(String key, int errorCode, String msg) {

        if (Constants.isDebugMode()) {
            Log.d(TAG, "onLoginResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        // The key is removed before the branch, so it is dispatched at most once, and only to a
        // registered listener.
        ILoginListener imListener = (ILoginListener) ListenerManager.getInstance().removeListener(key);
        if (imListener != null) {
            imListener.onLoginResult(errorCode, null);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "mLoginListener is null");
            }
        }
    }

    /**
     * Like onLoginResult but forwards the message text, and logs a missing listener even outside
     * debug mode.
     */
    public void onLogoutResult(String key, int errorCode, String msg) {

        if (Constants.isDebugMode()) {
            Log.d(TAG, "onLogoutResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener) {
            ((ILoginListener) listener).onLogoutResult(errorCode, msg);
        } else {
            Log.d(TAG, "mLoginListener is null");
        }
    }

    /**
     * Only an IQueryOnlineUserListener is called; any other listener type stored under the key is
     * removed and dropped.
     */
    public void onQueryOnlineUserResult(String key, int errorCode, String msg,
            ArrayList<ChatUser> online) {

        if (Constants.isDebugMode()) {
            Log.d(TAG, "onQueryOnlineUserResult----errorCode: " + errorCode
                    + " msg: " + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IQueryOnlineUserListener) {
            IQueryOnlineUserListener l = (IQueryOnlineUserListener) listener;
            l.onQueryOnlineUserResult(errorCode, msg, online);
        } else {
            Log.d(TAG, "mIQueryOnlineUserListener is null");
        }
    }

    /**
     * Updates the stored status before notifying: 0 for error code 0, 2 for any other code,
     * including 1000 and 6 from sendMessage. Every caller in this class passes a non-null message.
     */
    public void onSendMessageResult(int errorCode, ChatMsg msg, String key) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "onSendMessageResult----errorCode: " + errorCode);
        }
        if (0 == errorCode) {
            DBManager.getInstance().updateMsgStatus(msg.getRowId(), msg.getMsgId(), 0);
            msg.setStatus(0);
        } else {
            DBManager.getInstance().updateMsgStatus(msg.getRowId(), msg.getMsgId(), 2);
            msg.setStatus(2);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof ISendMessageListener) {
            ISendMessageListener l = (ISendMessageListener) listener;
            l.onSendMessageResult(errorCode, msg);
        } else {
            Log.d(TAG, "mSendMessageListener is null");
        }
    }

    /**
     * Parses the pushed array, stores the messages, applies friend-state effects and then hands
     * the stored list to the receive listeners with status 0.
     */
    public void onReceiveMessage(int errorCode, JSONArray msgArray) {
        if (Constants.isDebugMode() && null != msgArray) {
            Log.d(TAG, "onReceiveMessage----: " + msgArray.toString());
        }
        ArrayList<ChatMsg> msgList = MessageParser.parserMessage(mContext, msgArray);

        // addMsgs is called with true, and the list it returns is both checked for system commands
        // and dispatched below.
        ArrayList<ChatMsg> notSysMsgList = DBManager.getInstance().addMsgs(msgList, true);
        int result = 0;
        // OR-ing keeps a 1 from any message. Example: three messages whose handleSysMsg results
        // are 0, 1, 0 give 1, so friend listeners are notified once, not once per friend change.
        for (int index = 0; index < notSysMsgList.size(); index++) {
            ChatMsg msg = notSysMsgList.get(index);
            result |= handleSysMsg(msg);
        }

        if (0 != result) {
            if (mFriendChangeListeners.size() > 0) {
                for (IFriendChangeListener listener : mFriendChangeListeners) {
                    if (null != listener) {
                        listener.onFriendChangeResult();
                    }
                }
            }
        }

        // Runs even when the list is empty, in which case receive listeners get an empty list.
        dispatchMessageToListener(0, notSysMsgList);
    }

    /**
     * Always passes error 0; status marks the source: 0 from onReceiveMessage, 1 from the login
     * fetch in onFetchMessageResult.
     */
    private void dispatchMessageToListener(int status, ArrayList<ChatMsg> notSysMsgList) {
        if (mReceiveListeners.size() > 0) {
            for (IMessageReceiveListener listener : mReceiveListeners) {
                if (null != listener) {
                    listener.onReceiveMessage(0, status, notSysMsgList);
                }
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onReceiveMessage not found");
            }
        }
    }

    /**
     * Handles two listener kinds under one key. A login fetch listener is never called back
     * itself; instead its conversation goes to the receive listeners, and only for known contacts.
     */
    public void onFetchMessageResult(int errorCode, int category, long contacter, long msgId, int count, String key) {

        if (Constants.isDebugMode()) {
            Log.d(TAG, "---- onFetchMessageResult ----");
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        boolean isContact = false;
        if (null != listener && listener instanceof IFetchMessageListener) {
            // This listener type gets whatever is stored locally, read with the absolute count,
            // with code 0, or with fetchMessage's own refusal (1005 bad arguments, 1000 not logged
            // in). A failed server fetch still gets code 0, so a chat shows what is stored.
            IFetchMessageListener l = (IFetchMessageListener) listener;
            ArrayList<ChatMsg> msgList =
                    DBManager.getInstance().fetchMsg(category, contacter, msgId, Math.abs(count));
            l.onFetchMessageResult(1005 == errorCode || 1000 == errorCode ? errorCode : 0, msgList);
        } else if (null != listener && listener instanceof IFetchLoginMessageListener) {
            // Any non-zero code leaves isContact false, so nothing is dispatched.
            if (0 == errorCode) {
                switch (category) {
                // For a user conversation the user must be cached with fetched profile data;
                // account types 1 to 3 always count, type 0 counts only when an IP location
                // exists, and other types never count.
                case 0:
                    ChatUser user = IMUserManager.getInstance().getChatUser(contacter);
                    isContact = false;
                    if (null != user && user.isUserInfoFetched()) {
                        switch (user.getAccountType()) {
                        case 0:
                            if (user.isIpLocationExist()) {
                                isContact = true;
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            isContact = true;
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                // For a group conversation the group must already be stored locally.
                case 1:
                    boolean isExist = DBManager.getInstance().isGroupExist(contacter);
                    if (isExist) {
                        isContact = true;
                    }
                    break;
                default:
                    break;
                }
            }

            // Reads from the newest message (msgId 0) rather than the requested msgId, with the
            // absolute count. Example: count -20 reads up to 20 messages, which are dispatched
            // with status 1.
            if (isContact) {

                ArrayList<ChatMsg> msgList =
                        DBManager.getInstance().fetchMsg(category, contacter, 0,
                                Math.abs(count));
                dispatchMessageToListener(1, msgList);
            }
        } else {
            Log.d(TAG, "mFetchMessageListener Or IFetchLoginMessageListener is null");
        }
    }

    /**
     * An IGetUserListener gets the cached user, which may be null, with the code as given. A chat
     * record listener under the key is not called; on success the record name is refreshed, or an
     * IP lookup starts for anonymous users.
     */
    public void onGetUserResult(String key, int errorCode, long userId) {
        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (listener != null && listener instanceof IGetUserListener) {

            IGetUserListener getUserlistener = (IGetUserListener) listener;
            ChatUser chatUser = IMUserManager.getInstance().getChatUser(userId);

            if (Constants.isDebugMode() && null != chatUser) {
                Log.d(TAG, "onGetUserResult: " + chatUser.getUserName());
            }
            getUserlistener.onGetUserResult(errorCode, chatUser);
        } else if (listener != null && listener instanceof IChatRecordChangeListener) {
            // Only success updates anything; other codes are dropped for this listener type.
            if (0 == errorCode) {
                ChatUser chatUser = IMUserManager.getInstance().getChatUser(userId);
                // For a named user the category 0 record name is updated and the refreshed record
                // goes to every chat record listener.
                if (!chatUser.isAnonymousUser()) {
                    DBManager.getInstance().updateChatRecordUserName(0, userId, chatUser.getUserName());
                    ChatRecord chatRecord = DBManager.getInstance().getChatRecord(0, userId);
                    onChatRecordUpdateListener(chatRecord);
                } else {
                    // An anonymous user's name comes from an IP lookup; the listener passed has
                    // the type that onGetUserIpResult handles in its second branch.
                    ArrayList<Long> userIds = new ArrayList<Long>();
                    userIds.add(userId);
                    Utility.createGetIpForMessgae(mContext, userIds, new IGetUserIpForShowMessageLsitener() {
                    });
                }

            }

        } else {
            Log.d(TAG, "IGetUserListener is null!");
        }
    }

    /**
     * Sends each chat record listener the record with 0 when NotNotifyManager holds its category
     * and contacter, otherwise with 1; the record's fields are read, so it must be non-null.
     */
    public void onChatRecordUpdateListener(ChatRecord record) {
        if (mChatRecordChangeListener != null && mChatRecordChangeListener.size() > 0) {
            for (IChatRecordChangeListener listener : mChatRecordChangeListener) {
                if (listener != null) {
                    if (NotNotifyManager.getInstance().contain(record.getCategory(), record.getContacter())) {
                        listener.onChatRecordUpdate(0, record);
                    } else {
                        listener.onChatRecordUpdate(1, record);
                    }
                }
            }
        }
    }

    /**
     * No log or fallback when the listener is missing or of another type.
     */
    public void onGenBcsObjUrlResult(int errorCode, String key,
                                     HashMap<String, String> urls) {
        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (listener != null && listener instanceof IGenBcsObjectUrlListener) {
            IGenBcsObjectUrlListener l = (IGenBcsObjectUrlListener) listener;
            l.onGenBcsUrlResult(errorCode, urls);
        }
    }

    /**
     * Local read with no login check; count goes through unchanged, unlike fetchMessage, which
     * passes its absolute value.
     */
    public ArrayList<ChatMsg> getHistoryMsg(int categoryType, long contacter, long msgId,
            int count) {
        return DBManager.getInstance().fetchMsg(categoryType, contacter, msgId,
                count);
    }

    /**
     * Writes the read flag directly, with no login check, network check or service call.
     */
    public void updateMsgReadStatus(long msgId, int isMsgReaded) {
        DBManager.getInstance().updateMsgReadStatus(msgId, isMsgReaded);
    }

    /**
     * Local total without a login check, unlike getNewMsgNum, which returns -1 when logged out.
     */
    public long getTotalNewMsgNum() {
        return DBManager.getInstance().getTotalNewMsgNum();
    }

    /**
     * Local read, no login check.
     */
    public ArrayList<ChatUser> getChatUser() {
        return DBManager.getInstance().getChatUser();
    }

    /**
     * A null user is refused with 1005 and target -1; the other refusals carry the user's id.
     */
    public void addFriend(ChatUser chatUser, String description, IAddFriendListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (null == chatUser) {
            onAddFriendResult(1005, -1, key);
        } else if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent =
                        Utility.creatMethodIntent(mContext, 53);
                // Only the user id is sent, not the whole ChatUser.
                intent.putExtra("target_user", chatUser.getUserId());
                intent.putExtra("description", description);
                intent.putExtra("listener_id", key);
                mContext.startService(intent);
            } else {
                onAddFriendResult(1001, chatUser.getUserId(), key);
            }
        } else {
            onAddFriendResult(1000, chatUser.getUserId(), key);
        }
    }

    /**
     * On success the local user gets status 0 and the default friend group before the listener is
     * called, so a listener reading IMUserManager already sees the new state.
     */
    public void onAddFriendResult(int errorCode, long toUser, String key) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "---- onAddFriendResult ----");
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IAddFriendListener) {
            IAddFriendListener l = (IAddFriendListener) listener;
            if (0 == errorCode) {
                IMUserManager.getInstance().updateUserStatusAndGroupid(toUser, 0, IMConstants.DEFAULT_FRIEND_GROUP_ID);
            }
            l.onAddFriendResult(errorCode);
        } else {
            Log.d(TAG, "onAddFriendResultListener is null");
        }
    }

    /**
     * Negative ids get 1005; zero passes.
     */
    public void confirmFriendRequest(long uid, IConfirmFriendRequestListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);

        if (0 > uid) {
            onConfirmFriendRequestResult(1005, uid, key);
            return;
        }
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent =
                        Utility.creatMethodIntent(mContext, 68);
                intent.putExtra("target_user", uid);
                intent.putExtra("listener_id", key);
                mContext.startService(intent);
            } else {
                onConfirmFriendRequestResult(1001, uid, key);
            }
        } else {
            onConfirmFriendRequestResult(1000, uid, key);
        }

    }

    /**
     * The stored friend-request system message is deleted for every outcome, including errors and
     * a missing listener, because this runs before the type check.
     */
    public void onConfirmFriendRequestResult(int errorCode, long uid, String key) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "---- onConfirmFriendRequestResult ----");
        }
        IMListener listener = ListenerManager.getInstance().removeListener(key);
        DBManager.getInstance().delSysMsg(2, uid, 0);
        if (null != listener && listener instanceof IConfirmFriendRequestListener) {
            IConfirmFriendRequestListener l = (IConfirmFriendRequestListener) listener;
            // Success sets status 0 in both directions and notifies friend listeners before the
            // request listener itself.
            if (0 == errorCode) {
                IMUserManager.getInstance().updateUserStatus(uid, 0);
                IMUserManager.getInstance().updateUserStatusReverse(uid, 0);
                if (mFriendChangeListeners.size() > 0) {
                    for (IFriendChangeListener friendListener : mFriendChangeListeners) {
                        if (null != friendListener) {
                            friendListener.onFriendChangeResult();
                        }
                    }
                }
            }
            l.onConfirmFriendRequestResult(errorCode, uid);
        } else {
            Log.d(TAG, "onConfirmFriendRequestResult is null");
        }
    }

    /**
     * Online, the list comes from the service; offline, the listener is removed and called
     * directly with code 0, a fixed message string and the locally stored friend ids.
     */
    public void getFriendList(IGetFriendListListener getFriendListListener) {

        String key = ListenerManager.getInstance().addListener(getFriendListListener);
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        54);
                intent.putExtra("listener_id", key);
                mContext.startService(intent);
            } else {
                ListenerManager.getInstance().removeListener(key);
                ArrayList<Long> friendIds = IMUserManager.getInstance().getFriendList();
                getFriendListListener.onGetFriendListResult(0, "duanwang", friendIds);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onGetFriendListResult(key, 1000,
                    "Account not login! pls login first!", null);
        }

    }

    /**
     * A missing or mismatched listener is only logged.
     */
    public void onGetFriendListResult(String key, int errorCode, String msg,
            ArrayList<Long> friends) {

        if (Constants.isDebugMode()) {
            Log.d(TAG, "onGetFriendListResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IGetFriendListListener) {
            IGetFriendListListener l = (IGetFriendListListener) listener;
            l.onGetFriendListResult(errorCode, msg, friends);
        } else {
            Log.d(TAG, "onGetFriendListResult is null");
        }
    }

    /**
     * Local read; no login check.
     */
    public ArrayList<ChatUser> getFriendRequestList() {
        return DBManager.getInstance().getFriendRequestList();
    }

    /**
     * Unlike getFriendList there is no offline fallback: no network gives 1001 and a null list.
     */
    public void getGroupList(IGetGroupListListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        66);
                intent.putExtra("listener_id", key);
                mContext.startService(intent);
            } else {
                onGetGroupListResult(key, 1001, "Network error!",
                        null);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onGetGroupListResult(key, 1000,
                    "Account not login! pls login first!", null);
        }
    }

    public void onGetGroupListResult(String key, int errorCode, String msg,
            ArrayList<GroupInfo> groups) {

        if (Constants.isDebugMode()) {
            Log.d(TAG, "onGetGroupListResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IGetGroupListListener) {
            IGetGroupListListener l = (IGetGroupListListener) listener;
            l.onGetGroupListResult(errorCode, msg, groups);
        } else {
            Log.d(TAG, "onGetGroupListResult is null");
        }
    }

    /**
     * A null name, description or member list is refused with 1005 and group id -1; an empty
     * member list is allowed, but its extra is then left out of the intent.
     */
    public void createGroup(int voiceSupport, String groupName, String groupDesc,
            ArrayList<GroupMember> groupMembers, ICreateGroupListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (null == groupName || null == groupDesc || null == groupMembers) {
            onCreateGroupResult(key, 1005, "Parameter error!", -1);
            return;
        }
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        59);
                intent.putExtra("listener_id", key);
                intent.putExtra("type", voiceSupport);
                intent.putExtra("name", groupName);
                intent.putExtra("description", groupDesc);
                if (groupMembers.size() != 0) {
                    intent.putParcelableArrayListExtra("group_members", groupMembers);
                }
                mContext.startService(intent);
            } else {
                onCreateGroupResult(key, 1001, "Network error!", -1);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onCreateGroupResult(key, 1000,
                    "Account not login! pls login first!", -1);
        }
    }

    /**
     * Group change listeners are notified after the create listener whatever the error code, but
     * only when a create listener was found under the key.
     */
    public void onCreateGroupResult(String key, int errorCode, String msg,
                                    long groupId) {

        if (Constants.isDebugMode()) {
            Log.d(TAG, "onCreateGroupResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof ICreateGroupListener) {
            ICreateGroupListener l = (ICreateGroupListener) listener;
            l.onCreateGroupResult(errorCode, msg, groupId);
            if (mGroupChangeListeners.size() > 0) {
                for (IGroupChangeListener groupListener : mGroupChangeListeners) {
                    if (null != groupListener) {
                        groupListener.onGroupChangeResult();
                    }
                }
            }
        } else {
            Log.d(TAG, "onCreateGroupResult is null");
        }
    }

    /**
     * Always inserts a new row, with no resend path like sendMessage, and records this message
     * itself as the conversation's last message.
     */
    public void sendGroupMessage(ChatMsg chatMessage,
            ISendGroupMessageListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);

        if (null == chatMessage) {
            // The null case goes through onSendGroupMessageResult, which skips the status update
            // for 1005.
            onSendGroupMessageResult(1005, "Parameter error!", null, key);
            return;
        }

        if (isLogin()) {
            long rowId = DBManager.getInstance().addMsg(chatMessage);
            if (-1 != rowId) {
                String content = Utility.getContent(chatMessage);
                DBManager.getInstance().recordLastMsg(chatMessage.getCategory(), chatMessage.getContacter(), content,
                        chatMessage.getMsgTime(), 0);
                // Setting the row id here lets onSendGroupMessageResult update the stored row for
                // this message.
                chatMessage.setRowId(rowId);
                if (ConnectManager.isNetworkConnected(mContext)) {
                    Intent intent = Utility.creatMethodIntent(mContext,
                            65);
                    intent.putExtra("send_group_msg", chatMessage);
                    intent.putExtra("listener_id", key);
                    mContext.startService(intent);

                } else {
                    onSendGroupMessageResult(1001, "Network error!", chatMessage, key);
                }
            } else {
                onSendGroupMessageResult(6, "Send fail", chatMessage, key);
            }
        } else {
            onSendGroupMessageResult(1000,
                    "Account not login! pls login first!", chatMessage, key);
        }
    }

    /**
     * Status 0 on success and 2 on any error except 1005, which is skipped because that path
     * passes a null message.
     */
    public void onSendGroupMessageResult(int errorCode, String msg,
            ChatMsg groupMessage, String key) {

        if (Constants.isDebugMode()) {
            Log.d(TAG, "onSendMessageToGroupResult----errorCode: " + errorCode + " msg:"
                    + msg);
        }

        if (0 == errorCode) {
            DBManager.getInstance().updateMsgStatus(groupMessage.getRowId(), groupMessage.getMsgId(),
                    0);
            groupMessage.setStatus(0);
        } else if (1005 != errorCode) {
            DBManager.getInstance().updateMsgStatus(groupMessage.getRowId(), groupMessage.getMsgId(),
                    2);
            groupMessage.setStatus(2);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof ISendGroupMessageListener) {
            ISendGroupMessageListener l = (ISendGroupMessageListener) listener;
            l.onSendGroupMessageResult(errorCode, msg, groupMessage);
        } else {
            Log.d(TAG, "mSendMessageToGroupListener is null");
        }
    }

    /**
     * Negative group ids get 1005; zero passes.
     */
    public void listGroupMember(long groupId,
            IListGroupMemberListener listListener) {
        String key = ListenerManager.getInstance().addListener(listListener);
        if (0 > groupId) {
            onListGroupMemberResult(key, 1005, "Parameter error!", null);
            return;
        }
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        64);
                intent.putExtra("listener_id", key);
                intent.putExtra("group_id", groupId);
                mContext.startService(intent);
            } else {
                onListGroupMemberResult(key, 1001, "Network error!",
                        null);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onListGroupMemberResult(key, 1000,
                    "Account not login! pls login first!", null);
        }
    }

    public void onListGroupMemberResult(String key, int errorCode, String msg,
            ArrayList<GroupMember> groupMembers) {

        if (Constants.isDebugMode()) {
            Log.d(TAG, "onListGroupMemberResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IListGroupMemberListener) {
            IListGroupMemberListener l = (IListGroupMemberListener) listener;
            l.onListGroupMemberResult(errorCode, msg, groupMembers);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onListGroupMemberListener is null");
            }
        }
    }

    /**
     * Local read; no login check.
     */
    public ArrayList<GroupInfo> getLocalGroupList() {
        return DBManager.getInstance().getGroupList();
    }

    /**
     * The id list travels as a Serializable in a Bundle under "groups_id"; null is refused with
     * 1005, while an empty list is sent.
     */
    public void getGroupsInfoBatch(ArrayList<Long> groups, IGetGroupsInfoBatchListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (null == groups) {
            onGetGroupsInfoBatchResult(key, 1005, "Parameter error!", null);
            return;
        }

        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {

                Intent intent = Utility.creatMethodIntent(mContext,
                        72);
                intent.putExtra("listener_id", key);
                Bundle args = new Bundle();
                args.putSerializable("groups_id", groups);
                intent.putExtras(args);
                mContext.startService(intent);
            } else {
                onGetGroupsInfoBatchResult(key, 1001, "Network error!", null);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onGetGroupsInfoBatchResult(key, 1000,
                    "Account not login! pls login first!", null);
        }
    }

    public void onGetGroupsInfoBatchResult(String key, int errorCode, String msg,
            ArrayList<GroupInfo> groupsInfo) {

        if (Constants.isDebugMode()) {
            Log.d(TAG, "onGetGroupsInfoBatchResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IGetGroupsInfoBatchListener) {
            IGetGroupsInfoBatchListener l = (IGetGroupsInfoBatchListener) listener;
            l.onGetGroupsInfoBatchResult(errorCode, msg, groupsInfo);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onGetGroupsInfoBatchResult is null");
            }
        }
    }

    /**
     * Local check only.
     */
    public boolean isGroupExist(long groupId) {
        return DBManager.getInstance().isGroupExist(groupId);
    }

    /**
     * Returns 0 for a group not stored locally, otherwise the stored status value, whose bit of
     * value 2 getInstance callers such as getGroupInfo test.
     */
    public int getGroupStatus(long groupId) {
        if (!DBManager.getInstance().isGroupExist(groupId)) {
            return 0;
        } else {
            return DBManager.getInstance().getGroupStatus(groupId);
        }
    }

    /**
     * No network check here: the service is started even when offline.
     */
    public void getGroupInfo(long groupId, IGetGroupInfoListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (!Utility.isContacterCorrect(groupId)) {
            onGetGroupInfoResult(key, 1005, "Parameter error!", groupId);
            return;
        }
        if (isLogin()) {
            // A stored status with the bit of value 2 set is answered at once with 0 from local
            // data. Example: status 3 gives 3 & 2 = 2 and answers locally; status 1 gives 0 and
            // asks the service.
            int groupStatus = DBManager.getInstance().getGroupStatus(groupId);
            if ((groupStatus & 2) != 0) {
                onGetGroupInfoResult(key, 0, "get groupInfo sucess!", groupId);
                return;
            }
            Intent intent = Utility.creatMethodIntent(mContext, 61);
            intent.putExtra("listener_id", key);
            intent.putExtra("group_id", groupId);
            mContext.startService(intent);
        } else {
            onGetGroupInfoResult(key, 1000,
                    "Account not login! pls login first!", groupId);
        }
    }

    /**
     * The group is read from the database whatever the code, so an IGetGroupInfoListener may
     * receive null.
     */
    public void onGetGroupInfoResult(String key, int errorCode, String msg, long groupId) {
        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IGetGroupInfoListener) {
            IGetGroupInfoListener l = (IGetGroupInfoListener) listener;
            GroupInfo groupInfo = DBManager.getInstance().getGroup(groupId);
            if (Constants.isDebugMode() && null != groupInfo) {
                Log.d(TAG, "IGetGroupInfoListener:" + " " + groupInfo.getGroupName());
            }
            l.onGetGroupInfoResult(errorCode, msg, groupInfo);
        } else if (listener != null && listener instanceof IChatRecordChangeListener) {

            // On success the category 1 record name is refreshed when the group is stored, the
            // record goes to chat record listeners, and group change listeners are told
            // afterwards.
            if (0 == errorCode) {
                GroupInfo groupInfo = DBManager.getInstance().getGroup(groupId);
                if (groupInfo != null) {
                    DBManager.getInstance().updateChatRecordUserName(1, groupId, groupInfo.getGroupName());
                }
                ChatRecord chatRecord = DBManager.getInstance().getChatRecord(1, groupId);
                onChatRecordUpdateListener(chatRecord);
                // 群信息变化回调
                if (mGroupChangeListeners.size() > 0) {
                    for (IGroupChangeListener groupListener : mGroupChangeListeners) {
                        if (null != groupListener) {
                            groupListener.onGroupChangeResult();
                        }
                    }
                }
            }
        }  else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "IGetGroupInfoListener is null!");
            }
        }
    }

    /**
     * Negative ids get 1005, then the usual login and network checks apply.
     */
    public void dropGroup(long groupId, IDropGroupListener dropListener) {
        String key = ListenerManager.getInstance().addListener(dropListener);

        if (0 > groupId) {
            onDropGroupResult(key, 1005, "Parameter error!");
            return;
        }
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        60);
                intent.putExtra("listener_id", key);
                intent.putExtra("group_id", groupId);
                mContext.startService(intent);
            } else {
                onDropGroupResult(key, 1001, "Network error!");
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onDropGroupResult(key, 1000,
                    "Account not login! pls login first!");
        }
    }

    public void onDropGroupResult(String key, int errorCode, String msg) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "onDropGroupResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IDropGroupListener) {
            IDropGroupListener l = (IDropGroupListener) listener;
            l.onDropGroupResult(errorCode, msg);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onDropGroupResult is null");
            }
        }
    }

    /**
     * Local read; no login check.
     */
    public ArrayList<GroupMember> getLocalGroupMembers(long groupId) {
        return DBManager.getInstance().getGroupMembers(groupId);
    }

    /**
     * Local read of one member; no login check.
     */
    public GroupMember getLocalGroupMember(long groupId, long userId) {
        return DBManager.getInstance().getGroupMember(groupId, userId);
    }

    /**
     * The service is asked only when online and FriendListUtils.isNeedGetInfo reports that a
     * refresh is needed; otherwise cached profiles from getUserBatch are returned directly with
     * code 0.
     */
    public void getUsersProfileBatch(ArrayList<Long> users, IGetUsersProfileBatchListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (null == users) {
            onGetUsersProfileBatchResult(key, 1005, "Parameter error!", null);
            return;
        }

        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext) && FriendListUtils.isNeedGetInfo(mContext)) {

                Intent intent = Utility.creatMethodIntent(mContext,
                        71);
                intent.putExtra("listener_id", key);
                Bundle args = new Bundle();
                args.putSerializable("users_id", users);
                intent.putExtras(args);
                mContext.startService(intent);
            } else {
                // The message explains the local answer. Example: online with no refresh needed
                // gives "already updated"; offline with a refresh needed gives "offline"; offline
                // with none needed also gives "already updated", since isNeedGetInfo is checked
                // again here.
                String msg = "offline";
                if (!FriendListUtils.isNeedGetInfo(mContext)) {
                    msg = "already updated";
                }
                ListenerManager.getInstance().removeListener(key);
                listener.onGetUsersProfileBatchResult(0, msg, IMUserManager.getInstance().getUserBatch(users));
            }

        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onGetUsersProfileBatchResult(key, 1000,
                    "Account not login! pls login first!", null);
        }
    }

    /**
     * Passes the batch on unchanged, null on refusals.
     */
    public void onGetUsersProfileBatchResult(String key, int errorCode, String msg,
            ArrayList<ChatUser> usersProfileBatch) {

        if (Constants.isDebugMode()) {
            Log.d(TAG, "onGetUsersProfileBatchResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IGetUsersProfileBatchListener) {
            IGetUsersProfileBatchListener l = (IGetUsersProfileBatchListener) listener;
            l.onGetUsersProfileBatchResult(errorCode, msg, usersProfileBatch);
        } else {
            Log.d(TAG, "onGetUsersProfileBatchResult is null");
        }
    }

    /**
     * Local cache check, no login needed.
     */
    public boolean isUserExist(long userId) {
        return IMUserManager.getInstance().isUserExist(userId);
    }

    /**
     * No argument checks; both ids go to the service as given.
     */
    public void delGroupMember(long gId, long uId, IDelGroupMemberListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        63);
                intent.putExtra("listener_id", key);
                intent.putExtra("group_id", gId);
                intent.putExtra("uid", uId);
                mContext.startService(intent);
            } else {
                onDelGroupMemberResult(key, 1001, "Network error!", uId);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onDelGroupMemberResult(key, 1000,
                    "Account not login! pls login first!", uId);
        }
    }

    public void onDelGroupMemberResult(String key, int errorCode, String msg, long uId) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "onDelGroupMemberResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IDelGroupMemberListener) {
            IDelGroupMemberListener l = (IDelGroupMemberListener) listener;
            l.onDelGroupMemberResult(errorCode, msg, uId);
        } else {
            Log.d(TAG, "onDelGroupMemberResult is null");
        }
    }

    /**
     * No argument checks; users is sent as a Serializable under "users_id" and also echoed back on
     * refusals.
     */
    public void addGroupMembersBatch(long gId, ArrayList<Long> users,
            IAddGrouopMembersBatchListener listener) {

        String key = ListenerManager.getInstance().addListener(listener);

        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {

                Intent intent = Utility.creatMethodIntent(mContext,
                        75);
                intent.putExtra("listener_id", key);
                intent.putExtra("group_id", gId);
                Bundle args = new Bundle();
                args.putSerializable("users_id", users);
                intent.putExtras(args);
                mContext.startService(intent);
            } else {
                onAddGroupMembersBatchResult(key, 1001, "Network error!", users);
            }

        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onAddGroupMembersBatchResult(key, 1000,
                    "Account not login! pls login first!", users);
        }
    }

    public void onAddGroupMembersBatchResult(String key, int errorCode, String msg, ArrayList<Long> users) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "onAddGroupMembersBatchResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IAddGrouopMembersBatchListener) {
            IAddGrouopMembersBatchListener l = (IAddGrouopMembersBatchListener) listener;
            l.onAddGrouopMembersResult(errorCode, msg, users);
        } else {
            Log.d(TAG, "onAddGroupMembersBatchResult is null");
        }

    }

    /**
     * No argument checks; both ids are echoed back to the listener on refusal.
     */
    public void delFriend(long toUser, long fGroup, IDelFriendListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        58);
                intent.putExtra("listener_id", key);
                intent.putExtra("uid", toUser);
                intent.putExtra("friend_group", fGroup);
                mContext.startService(intent);
            } else {
                onDelFriendResult(key, 1001, "Network error!", toUser, fGroup);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onDelFriendResult(key, 1000,
                    "Account not login! pls login first!", toUser, fGroup);
        }

    }

    /**
     * The user and friend group ids come back unchanged.
     */
    public void onDelFriendResult(String key, int errorCode, String msg, long touser, long fgroupId) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "onDelFriendResult----errorCode: " + errorCode
                    + " msg: " + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IDelFriendListener) {
            IDelFriendListener l = (IDelFriendListener) listener;
            l.onDelFriendResult(errorCode, msg, touser, fgroupId);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onDelFriendResult is null");
            }
        }
    }

    /**
     * Overload by parameter type: this one registers chat record listeners, ignoring null and
     * skipping duplicates.
     */
    public void registerMessageReceiveListener(Context context, IChatRecordChangeListener listener) {
        if (null != listener) {
            if (!mChatRecordChangeListener.contains(listener)) {
                mChatRecordChangeListener.add(listener);
            }
        }
    }

    /**
     * Removes from the chat record list; unknown or null listeners are ignored.
     */
    public void unregisterMessageReceiveListener(Context context, IChatRecordChangeListener listener) {
        if (null != listener) {
            if (mChatRecordChangeListener.contains(listener)) {
                mChatRecordChangeListener.remove(listener);
            }
        }
    }

    /**
     * Local read; no login check.
     */
    public ArrayList<ChatUser> getLocalUnFriendList() {
        return DBManager.getInstance().getLocalUnFriendList();
    }

    public ArrayList<ChatUser> getLocalFriendList() {
        return DBManager.getInstance().getLocalFriendList();
    }

    /**
     * No duplicate check: a listener added twice is notified twice per change, and each unregister
     * call removes only one occurrence.
     */
    public void registerFriendListener(Context context, IFriendChangeListener listener) {
        if (null != listener) {
            mFriendChangeListeners.add(listener);

        }
    }

    /**
     * ArrayList.remove(Object) drops only the first matching entry.
     */
    public void unregisterFriendListener(Context context, IFriendChangeListener listener) {
        if (null != listener) {
            if (mFriendChangeListeners.contains(listener)) {
                mFriendChangeListeners.remove(listener);
            }
        }
    }

    /**
     * Same duplicate rule as registerFriendListener.
     */
    public void registerGroupListener(Context context, IGroupChangeListener listener) {
        if (null != listener) {
            mGroupChangeListeners.add(listener);

        }
    }

    public void unregisterGroupListener(Context context, IGroupChangeListener listener) {
        if (null != listener) {
            if (mGroupChangeListeners.contains(listener)) {
                mGroupChangeListeners.remove(listener);
            }
        }
    }

    /**
     * Applies the side effect of one system notification and returns 1 only when friend state
     * changed; onReceiveMessage collects that to decide whether to notify friend listeners.
     */
    public int handleSysMsg(ChatMsg chatMsg) {
        int ret = 0;
        try {

            int command = chatMsg.getNotifyCmd();
            switch (command) {
            // Sets the sender's reverse-direction status to 1 and counts as a friend change.
            case 0:
                IMUserManager.getInstance().updateUserStatusReverse(chatMsg.getFromUser(),
                        1);
                ret = 1;
                break;
            // Sets the sender's status to 0 in both directions and counts as a friend change.
            case 1:
                IMUserManager.getInstance().updateUserStatus(chatMsg.getFromUser(), 0);
                IMUserManager.getInstance().updateUserStatusReverse(chatMsg.getFromUser(), 0);
                ret = 1;
                break;
            // Stored again with addMsg; no friend change.
            case 10:
                DBManager.getInstance().addMsg(chatMsg);
                break;
            case 11:
                // Expects JSON with a "group_id" number and a "members" array of objects holding
                // "member_uid"; a missing key or bad JSON throws into the catch, and the result
                // stays 0.
                JSONObject jsonObject = new JSONObject(chatMsg.getMsgContent());
                JSONArray delMembers = jsonObject.getJSONArray("members");
                long uid = Utility.getUK(mContext);
                boolean isDelSelf = false;
                for (int index = 0; index < delMembers.length(); index++) {
                    long memberId = delMembers.getJSONObject(index).getLong("member_uid");
                    // Stops at the first member equal to the current user's id.
                    if (uid == memberId) {
                        isDelSelf = true;
                        break;
                    }
                }

                // If the current user was removed and the group is stored, its messages, group
                // row, members and chat record are deleted and group listeners are notified; if
                // the group is not stored, nothing is done and the message is not stored.
                if (isDelSelf) {
                    long groupId = jsonObject.getLong("group_id");
                    boolean isExist = DBManager.getInstance().isGroupExist(groupId);
                    if (isExist) {
                        DBManager.getInstance().delMsg(1, groupId);
                        DBManager.getInstance().delGroup(groupId);
                        DBManager.getInstance().delGroupMember(groupId);
                        DBManager.getInstance().delChatRecord(1, groupId);
                        if (mGroupChangeListeners.size() > 0) {
                            for (IGroupChangeListener groupListener : mGroupChangeListeners) {
                                if (null != groupListener) {
                                    groupListener.onGroupChangeResult();
                                }
                            }
                        }
                    }
                } else {
                    // Removal of other members is stored as a message.
                    DBManager.getInstance().addMsg(chatMsg);
                }
                break;
            default:
                break;
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so one bad message does not stop the loop in
            // onReceiveMessage.
            Log.e(TAG, "handleSysMsg:", e);
        }
        return ret;
    }

    /**
     * Checks arguments, then login, then network, each returning early; the member ids go as a
     * Serializable under "group_members".
     */
    public void createFriendGroup(String friendGroupName, ArrayList<Long> users, ICreateFriendGroupListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (friendGroupName == null || users == null) {
            onCeateFriendGroupResult(1005, "Parameter error!", null, null, key);
            return;
        }

        if (!isLogin()) {
            onCeateFriendGroupResult(1000,
                    "Account not login! pls login first!", null, null, key);
            return;
        }

        if (ConnectManager.isNetworkConnected(mContext)) {

            Intent intent = Utility.creatMethodIntent(mContext,
                    120);
            intent.putExtra("listener_id", key);
            intent.putExtra("friend_group_name", friendGroupName);
            Bundle args = new Bundle();
            args.putSerializable("group_members", users);
            intent.putExtras(args);
            mContext.startService(intent);
        } else {
            onCeateFriendGroupResult(1001, "Network error!", null, null, key);
        }
    }

    /**
     * On refusals both the group and the failed-friend list are null.
     */
    public void onCeateFriendGroupResult(int errorCode, String msg,
                                         FriendGroupInfo group, ArrayList<Long> failfriends, String key) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "onDropGroupResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }
        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof ICreateFriendGroupListener) {
            ICreateFriendGroupListener l = (ICreateFriendGroupListener) listener;
            l.onCreateFriendGroupResult(errorCode, msg, group, failfriends);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onDropFriendGroupResult is null");
            }
        }
    }

    /**
     * Negative ids get 1005; zero passes.
     */
    public void dropFriendGroup(long friendGroupId, IDropFriendGroupListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (0 > friendGroupId) {
            onDropFriendGroupResult(key, 1005, "Parameter error!", friendGroupId);
            return;
        }
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        121);
                intent.putExtra("listener_id", key);
                intent.putExtra("friend_group", friendGroupId);
                mContext.startService(intent);
            } else {
                onDropFriendGroupResult(key, 1001, "Network error!", friendGroupId);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onDropFriendGroupResult(key, 1000,
                    "Account not login! pls login first!", friendGroupId);
        }
    }

    /**
     * The friend group id comes back unchanged.
     */
    public void onDropFriendGroupResult(String key, int errorCode, String msg, long friendGroupId) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "onDropGroupResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }

        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IDropFriendGroupListener) {
            IDropFriendGroupListener l = (IDropFriendGroupListener) listener;
            l.onDropFriendGroupResult(errorCode, msg, friendGroupId);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onDropFriendGroupResult is null");
            }
        }
    }

    /**
     * A negative id or null name gives 1005; refusals pass a null group info.
     */
    public void modifyFriendGroup(long friendGroupId, String friendGroupName, IMModifyFriendGroupListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (0 > friendGroupId || friendGroupName == null) {
            onModifyFriendGroupResult(key, 1005, "Parameter error!", null);
            return;
        }

        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {

                Intent intent = Utility.creatMethodIntent(mContext,
                        122);
                intent.putExtra("listener_id", key);
                intent.putExtra("friend_group", friendGroupId);
                intent.putExtra("friend_group_name", friendGroupName);
                mContext.startService(intent);
            } else {
                onModifyFriendGroupResult(key, 1001, "Network error!", null);
            }

        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onModifyFriendGroupResult(key, 1000,
                    "Account not login! pls login first!", null);
        }
    }

    /**
     * Passes on the changed group info, null on refusals.
     */
    public void onModifyFriendGroupResult(String key, int errorCode, String msg, FriendGroupInfo groupInfo) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "onDropGroupResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }
        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IMModifyFriendGroupListener) {
            IMModifyFriendGroupListener l = (IMModifyFriendGroupListener) listener;
            l.onModifyFriendGroupResult(errorCode, msg, groupInfo);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onModifyFriendGroupResult is null");
            }
        }
    }

    /**
     * Same gating as getUsersProfileBatch: the service only when online and a refresh is needed,
     * otherwise stored friend groups with code 0 and "offline" or "already updated".
     */
    public void queryFriendGroup(IQueryFriendGroupListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext) && FriendListUtils.isNeedGetInfo(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        123);
                intent.putExtra("listener_id", key);
                mContext.startService(intent);
            } else {
                String msg = "offline";
                if (!FriendListUtils.isNeedGetInfo(mContext)) {
                    msg = "already updated";
                }
                ListenerManager.getInstance().removeListener(key);
                listener.onQueryFriendGroupResult(0, msg, DBManager.getInstance().getFriendGroups());
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onQueryFriendGroupResult(key, 1000,
                    "Account not login! pls login first!", null);
        }
    }

    /**
     * Passes on the friend group list, null on refusals.
     */
    public void onQueryFriendGroupResult(String key, int errorCode, String msg, ArrayList<FriendGroupInfo> friendGroups) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "onQueryFriendGroupResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }
        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IQueryFriendGroupListener) {
            IQueryFriendGroupListener l = (IQueryFriendGroupListener) listener;
            l.onQueryFriendGroupResult(errorCode, msg, friendGroups);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onQueryFriendGroupResult is null");
            }
        }
    }

    /**
     * A negative id gives 1005; zero passes.
     */
    public void queryFriendGroupMember(long friendGroupId, IQueryFriendGroupMemberListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (0 > friendGroupId) {
            onQueryFriendGroupMemberResult(key, 1005, "Parameter error!", friendGroupId, null);
            return;
        }
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        124);
                intent.putExtra("listener_id", key);
                intent.putExtra("friend_group", friendGroupId);
                mContext.startService(intent);
            } else {
                onQueryFriendGroupMemberResult(key, 1001, "Network error!", friendGroupId, null);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onQueryFriendGroupMemberResult(key, 1000,
                    "Account not login! pls login first!", friendGroupId, null);
        }
    }

    /**
     * Returns the queried friend group id with its user ids, null on refusals.
     */
    public void onQueryFriendGroupMemberResult(String key, int errorCode, String msg, long friendGroupId, ArrayList<Long> userIds) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "onQueryFriendGroupMemberResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }
        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IQueryFriendGroupMemberListener) {
            IQueryFriendGroupMemberListener l = (IQueryFriendGroupMemberListener) listener;
            l.onQueryFriendGroupMemberResult(errorCode, msg, friendGroupId, userIds);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onQueryFriendGroupMemberResult is null");
            }
        }
    }

    /**
     * A negative id or null list gives 1005; the list goes as a Serializable under
     * "group_members", the same key createFriendGroup uses.
     */
    public void assignFriendGroup(long friendGroupId, ArrayList<Long> friends, IAssignFriendGroupListener listener) {
        String key = ListenerManager.getInstance().addListener(listener);
        if (0 > friendGroupId || friends == null) {
            onAssignFriendGroupResult(key, 1005, "Parameter error!", friendGroupId, friends);
            return;
        }
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        125);
                intent.putExtra("listener_id", key);
                intent.putExtra("friend_group", friendGroupId);
                Bundle args = new Bundle();
                args.putSerializable("group_members", friends);
                intent.putExtras(args);
                mContext.startService(intent);
            } else {
                onAssignFriendGroupResult(key, 1001, "Network error!", friendGroupId, friends);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onAssignFriendGroupResult(key, 1000,
                    "Account not login! pls login first!", friendGroupId, friends);
        }
    }

    /**
     * friendGroupId is a boxed Long; callers pass a long, which autoboxes.
     */
    public void onAssignFriendGroupResult(String key, int errorCode, String msg, Long friendGroupId, ArrayList<Long> userIds) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "onAssignFriendGroupResult----errorCode: " + errorCode + " msg: "
                    + msg);
        }
        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (null != listener && listener instanceof IAssignFriendGroupListener) {
            IAssignFriendGroupListener l = (IAssignFriendGroupListener) listener;
            l.onAssignFriendGroupResult(errorCode, msg, friendGroupId, userIds);
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onAssignFriendGroupResult is null");
            }
        }
    }

    /**
     * Overrides the value read in the constructor until clear resets it.
     */
    public void setAppid(long appid) {
        mAppid = appid;
    }

    public long getAppid() {
        return mAppid;
    }

    /**
     * Returns the instance to a logged-out state without listeners and stops IMConnection; the
     * context and the instance itself are kept, so getInstance still returns this object.
     */
    public void clear() {

        mUid = "";
        mToken = null;
        mAppid = -1;

        mReceiveListeners.clear();
        mChatRecordChangeListener.clear();
        mFriendChangeListeners.clear();
        mGroupChangeListeners.clear();
        NotNotifyManager.getInstance().clear();
        IMConnection.getInstance(mContext).stop();
    }

    /**
     * Null is ignored, leaving the previous value.
     */
    public void setUid(String uid) {
        if (null != uid) {
            mUid = uid;
        }
    }

    public String getUid() {
        return mUid;
    }

    /**
     * Passes the value to Constants.setEnv.
     */
    public void setEnv(int env) {
        Constants.setEnv(env);
    }

    /**
     * A null list gives 1005; otherwise the usual login and network checks apply, with the ids
     * sent under "users_id".
     */
    public void getUserIp(ArrayList<Long> userIds, IGetUserIpListener listener) {
        if (Constants.isDebugMode()) {
            Log.d(TAG, "getUserIp----Start: " + userIds);
        }
        String key = ListenerManager.getInstance().addListener(listener);
        if (null == userIds) {
            onGetUserIpResult(key, 1005, "Parameter error!", userIds, null);
            return;
        }
        if (isLogin()) {
            if (ConnectManager.isNetworkConnected(mContext)) {
                Intent intent = Utility.creatMethodIntent(mContext,
                        91);
                intent.putExtra("listener_id", key);
                Bundle args = new Bundle();
                args.putSerializable("users_id", userIds);
                intent.putExtras(args);
                mContext.startService(intent);
            } else {
                onGetUserIpResult(key, 1001, "Network error!", userIds, null);
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "Account not login! pls login first!");
            }
            onGetUserIpResult(key, 1000,
                    "Account not login! pls login first!", userIds, null);
        }
    }

    /**
     * A plain IGetUserIpListener gets the result as is. The show-message listener type instead
     * rewrites chat record names: one per returned IpInfo on success, or, for each requested id on
     * failure, an anonymous name built from a null IpInfo after marking its IP info as absent.
     */
    public void onGetUserIpResult(String key, int errCode, String strMsg,
            ArrayList<Long> uids, ArrayList<IpInfo> ipinfos) {
        IMListener listener = ListenerManager.getInstance().removeListener(key);
        if (listener != null && listener instanceof IGetUserIpListener) {

            IGetUserIpListener getUserIpListener = (IGetUserIpListener) listener;
            getUserIpListener.onGetUserIpResult(errCode, strMsg, uids, ipinfos);
        } else if (listener != null && listener instanceof IGetUserIpForShowMessageLsitener) {
            // Code 0 with a null info list falls to the per-id branch, like an error.
            if (0 == errCode && null != ipinfos) {

                for (IpInfo ipinfo : ipinfos) {
                    DBManager.getInstance().updateChatRecordUserName(
                            0, ipinfo.getUid(), Utility.createAnonyMousUserName(ipinfo));
                    ChatRecord chatRecord = DBManager.getInstance().getChatRecord(0, ipinfo.getUid());
                    onChatRecordUpdateListener(chatRecord);
                }
            } else if (null != uids) {
                for (Long uid : uids) {

                    IMUserManager.getInstance().updateIpInfoExist(uid, 0);
                    DBManager.getInstance().updateChatRecordUserName(0, uid, Utility.createAnonyMousUserName(null));
                    ChatRecord chatRecord = DBManager.getInstance().getChatRecord(0, uid);
                    onChatRecordUpdateListener(chatRecord);
                }
            }
        } else {
            if (Constants.isDebugMode()) {
                Log.d(TAG, "onGetUserIpResult --errorCode:" + errCode + "---strMsg:" + strMsg + "--listener:" + listener);
            }
        }
    }

    /**
     * Variant without a listener: stores or reuses the row and records the last message like
     * sendMessage with a listener, but starts no service and checks no network, so nothing is sent
     * from here.
     */
    public void sendMessage(ChatMsg chatMsg) {
        if (null == chatMsg) {
            return;
        }
        if (isLogin()) {
            long rowId;
            if (-1 == chatMsg.getRowId()) {
                rowId = DBManager.getInstance().addMsg(chatMsg);
            } else {
                rowId = chatMsg.getRowId();
            }

            if (-1 != rowId) {
                chatMsg.setRowId(rowId);
                ArrayList<ChatMsg> msgList = DBManager.getInstance().fetchMsg(chatMsg.getCategory(),
                        chatMsg.getContacter(), 0, 1);
                ChatMsg msg = msgList.get(0);
                String content = Utility.getContent(msg);
                DBManager.getInstance().recordLastMsg(msg.getCategory(), msg.getContacter(), content,
                        msg.getMsgTime(), 0);
            }
        }

    }

}
