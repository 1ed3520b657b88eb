/*
 * Plain mutable holder with public fields. The no-argument constructor leaves all four fields at
 * zero.
 */
package com.baidu.android.imsdk.utils;

/**
 * One messagesync row: a run of msgids of one conversation already fetched from the server.
 */
public class MessageInterval {
    public int mCategory;
    public long mContacter;
    public long mMaxMsgid;
    public long mMinMsgid;

    public MessageInterval() {
    }
}
