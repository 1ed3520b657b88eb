/*
 * Static helpers the SDK calls from many places. They build and send intents that run a numbered
 * method in IMService; a listener key registered in ListenerManager travels with the intent so the
 * service's answer reaches the caller. They keep the app id and the per-account uk in the private
 * "imsdk" preferences. They also check ids and connectivity and produce display text. The class
 * holds no state of its own apart from two constants.
 */
package com.baidu.android.imsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatRecord;
import com.baidu.android.imsdk.IChatRecordChangeListener;
import com.baidu.android.imsdk.IGetUserIpForShowMessageLsitener;
import com.baidu.android.imsdk.IpInfo;
import com.baidu.android.imsdk.db.DBManager;
import com.baidu.android.imsdk.internal.IMManagerImpl;
import com.baidu.android.imsdk.internal.IMService;
import com.baidu.android.imsdk.internal.ListenerManager;

import java.util.ArrayList;

/**
 * Static helpers of the SDK: service intents, the stored app id and uk, checks and texts.
 */
public class Utility {

    private static final String PREFS = "imsdk";
    /**
     * For these four the name uses the province alone, so the city is not added after it.
     */
    private static final String[] MUNICIPALITIES = {"北京市", "天津市", "上海市", "重庆市"};

    /** An explicit intent for IMService carrying the method id as the int extra "method". */
    public static Intent creatMethodIntent(Context context, int methodId) {
        Intent intent = new Intent(context, IMService.class);
        // Callers add the method's own arguments to the returned intent before starting the
        // service.
        intent.putExtra("method", methodId);
        return intent;
    }

    /** Starts IMService without a method: it resumes the push connection of a logged-in account. */
    public static void startIMService(Context context) {
        context.startService(new Intent(context, IMService.class));
    }

    private static SharedPreferences prefs(Context context) {
        // Every getter and setter opens this same private file, so the app id and all uk keys
        // share it.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static long getAppId(Context context) {
        // -1 means no app id was ever stored.
        return prefs(context).getLong("appid", -1);
    }

    public static void setAppId(Context context, long appid) {
        // commit writes to disk before returning, so the value is on storage once setAppId is
        // done.
        prefs(context).edit().putLong("appid", appid).commit();
    }

    /** The IM id that the server gave the current account (IMManagerImpl's uid and appid); -1 before its first login. */
    public static long getUK(Context context) {
        return prefs(context).getLong(ukKey(context), -1);
    }

    public static void setUK(Context context, long uk) {
        // The slot written depends on the manager's current uid and appid, read by ukKey at this
        // moment.
        prefs(context).edit().putLong(ukKey(context), uk).commit();
    }

    private static String ukKey(Context context) {
        IMManagerImpl impl = IMManagerImpl.getInstance(context);
        // The key is built from the manager's uid and appid at call time. For example, uid 5001
        // and appid 7 give "uk_5001_7". Both must be set before getUK or setUK runs. Switching to
        // another account reads a different slot, which is -1 until that account's uk was stored.
        return "uk_" + impl.getUid() + "_" + impl.getAppid();
    }

    /** Per login: the local store follows the account now set, and the friend data is fetched again. */
    public static void initData(Context context) {
        DBManager.getInstance().init(context.getApplicationContext());
        // Resetting the flag sends the next friend query to the server, even if an earlier login
        // had already fetched.
        FriendListUtils.setNeedGetInfo(context, true);
    }

    public static boolean isCategoryCorrect(int category) {
        // Only 0, 1 and 2 pass; any other number, negative included, is rejected.
        return 0 == category || 1 == category || 2 == category;
    }

    public static boolean isContacterCorrect(long contacter) {
        // Zero and negative ids are rejected; any positive long passes.
        return 0 < contacter;
    }

    public static boolean isNetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline, rather than
        // throwing.
        NetworkInfo info = null == cm ? null : cm.getActiveNetworkInfo();
        return null != info && info.isConnected();
    }

    /** The chat record's summary of a message: the text, or a label for other types. */
    public static String getContent(ChatMsg msg) {
        // The switch reads the message type. Type 4 and any unknown type give an empty summary,
        // and type 0 returns the text content as stored.
        switch (msg.getMsgType()) {
            case 0:
                return msg.getTextContent();
            case 1:
                return "[图片]";
            case 2:
                return "[语音]";
            case 3:
                return "[视频]";
            case 5:
                return "[实时语音]";
            case 6:
                return "[实时视频]";
            case 7:
                return "[位置]";
            default:
                return "";
        }
    }

    /** A name for an anonymous user from where its IP is: province (and city), else country. */
    public static String createAnonyMousUserName(IpInfo info) {
        if (null == info) {
            return "未知地区客户";
        }
        // A null or empty province becomes "", so the string built below never contains "null".
        String prov = TextUtils.isEmpty(info.getProv()) ? "" : info.getProv();
        // The province must equal one of the four names exactly; then the city is ignored.
        for (String municipality : MUNICIPALITIES) {
            if (municipality.equals(prov)) {
                return prov + "客户";
            }
        }
        // Province then city, with no separator: a province P and city C give "PC", and an empty
        // province with city C gives "C". Only when both are empty is the country tried. An empty
        // or null country falls back to the unknown-region text, and every branch ends with the
        // same customer suffix.
        String name = prov + (TextUtils.isEmpty(info.getCity()) ? "" : info.getCity());
        if (TextUtils.isEmpty(name)) {
            name = info.getCountry();
        }
        return (TextUtils.isEmpty(name) ? "未知地区" : name) + "客户";
    }

    /** Asks for the users' IP information (method 91); the answer goes to IMManagerImpl.onGetUserIpResult. */
    public static void createGetIpForMessgae(Context context, ArrayList<Long> uids,
            IGetUserIpForShowMessageLsitener listener) {
        Intent intent = creatMethodIntent(context, 91);
        // The listener is registered first so that its key can travel in the intent as
        // "listener_id".
        intent.putExtra("listener_id", ListenerManager.getInstance().addListener(listener));
        Bundle args = new Bundle();
        // The uid list goes into a Bundle as a Serializable ArrayList. putExtras then merges it
        // into the intent beside the method and listener extras.
        args.putSerializable("users_id", uids);
        intent.putExtras(args);
        context.startService(intent);
    }

    /** Asks for one user's profile (method 70, "uid"); the answer goes to IMManagerImpl.onGetUserResult(key, ...). */
    public static void getUserProfile(String listenerKey, Context context, long uid) {
        Intent intent = creatMethodIntent(context, 70);
        intent.putExtra("listener_id", listenerKey);
        intent.putExtra("uid", uid);
        context.startService(intent);
    }

    /**
     * Looks up the name of a chat record's user (category 0) or group (category 1); IMManagerImpl
     * writes it into the record when the answer comes under this IChatRecordChangeListener key.
     */
    public static void getNameForRecord(Context context, int category, long id) {
        // The listener's body is empty. It is registered only to get a key under which the answer
        // is matched.
        String key = ListenerManager.getInstance().addListener(new IChatRecordChangeListener() {
            @Override
            public void onChatRecordUpdate(int type, ChatRecord record) {
            }
        });
        // Category 0 reuses the profile request with this key. Category 1 sends method 61 with the
        // group id.
        if (0 == category) {
            getUserProfile(key, context, id);
        } else if (1 == category) {
            Intent intent = creatMethodIntent(context, 61);
            intent.putExtra("listener_id", key);
            intent.putExtra("group_id", id);
            context.startService(intent);
        } else {
            // Any other category, 2 included, asks for nothing, so the key is removed at once and
            // no listener stays registered.
            ListenerManager.getInstance().removeListener(key);
        }
    }
}
