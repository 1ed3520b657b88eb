/*
 * An eagerly built singleton keeps a set of (category, contacter) pairs. Membership is tested by
 * building a new Pair, whose equals compares both values, under the instance lock that clear also
 * takes.
 */
package com.baidu.android.imsdk.utils;

import android.util.Pair;

import java.util.HashSet;

/**
 * The conversations (category, contacter) whose chat record changes are reported without a
 * notification.
 */
public class NotNotifyManager {

    private static final NotNotifyManager INSTANCE = new NotNotifyManager();
    private final HashSet<Pair<Integer, Long>> mMuted = new HashSet<Pair<Integer, Long>>();

    public static NotNotifyManager getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        mMuted.clear();
    }

    public synchronized boolean contain(int category, long contacter) {
        return mMuted.contains(new Pair<Integer, Long>(category, contacter));
    }
}
