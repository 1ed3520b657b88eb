/*
 * Wraps Android's Base64 with NO_WRAP, which leaves out the line breaks the default flag would
 * insert, so the text fits in a single JSON string.
 */
package com.baidu.android.imbclient.utils;

import android.util.Base64;

/**
 * Base64 text of binary data (thumbnails carried inside message JSON).
 */
public class Base64Util {

    /**
     * One line, no wrapping; null when there is nothing to encode.
     */
    public static String encode(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
