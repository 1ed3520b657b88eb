/*
 * Keeps one process-wide table from generated string keys to listeners: addListener stores a
 * listener and returns its key, and a later getListener or removeListener with that key finds it.
 * removeListener also drops the entry, so each result can be delivered once.
 */
package com.baidu.android.imsdk.internal;

import com.baidu.android.imsdk.IMListener;

import java.util.HashMap;

/**
 * Pending request listeners under the key that travels with the request ("listener_id"). Results
 * arrive on other threads, so every access is synchronized.
 */
public class ListenerManager {

    private static final ListenerManager INSTANCE = new ListenerManager();
    private final HashMap<String, IMListener> mListeners = new HashMap<String, IMListener>();
    private long mNextKey = 0;

    public static ListenerManager getInstance() {
        return INSTANCE;
    }

    /** Stores the listener, null included, and returns its new key. */
    public synchronized String addListener(IMListener listener) {
        // The pre-increment makes the first key "1", and since the counter only grows, keys are
        // distinct until the long wraps.
        String key = String.valueOf(++mNextKey);
        mListeners.put(key, listener);
        return key;
    }

    public synchronized IMListener getListener(String key) {
        return mListeners.get(key);
    }

    public synchronized IMListener removeListener(String key) {
        return mListeners.remove(key);
    }
}
