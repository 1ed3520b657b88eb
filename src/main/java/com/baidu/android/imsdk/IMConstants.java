/*
 * Shared constant values: the default friend group id, IP lookup result codes, an unknown-user id,
 * and storage directory names.
 */
package com.baidu.android.imsdk;

public class IMConstants {
    /** Id of the friend group every friend belongs to until assigned elsewhere. */
    public static final long DEFAULT_FRIEND_GROUP_ID = 0L;

    /** IP lookup results: data found for the user, or none. */
    public static final int ERROR_USER_EXSIT = 0;
    public static final int ERROR_USER_NOT_EXSIT = 1;

    /**
     * Id value used for a user that is not known.
     */
    public static final long UNKOWN_USER = -1L;

    /** Directories under external storage for message media and icons. */
    public static final String IM_MSG_FILE_DIR = "imsdk_msg";
    public static final String IM_ICON_DIR = "imsdk_icon";
}
