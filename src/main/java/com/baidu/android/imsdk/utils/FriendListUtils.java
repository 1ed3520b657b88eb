/*
 * Holds one process-wide flag that says whether friend profiles and groups must still be fetched,
 * read and written only through the two static methods below.
 */
package com.baidu.android.imsdk.utils;

import android.content.Context;

/**
 * Whether the friends' profiles and friend groups must still be fetched from the server in this
 * login; once fetched they are answered from the local store.
 */
public class FriendListUtils {

    /**
     * Volatile so a write on one thread is seen by the next read on another. Starts true so the
     * first login always fetches.
     */
    private static volatile boolean sNeedGetInfo = true;

    public static boolean isNeedGetInfo(Context context) {
        return sNeedGetInfo;
    }

    public static void setNeedGetInfo(Context context, boolean needGetInfo) {
        sNeedGetInfo = needGetInfo;
    }
}
