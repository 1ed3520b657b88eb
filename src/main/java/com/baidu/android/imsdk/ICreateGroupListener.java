package com.baidu.android.imsdk;

/**
 * Callback for creating a group, returning the new group's id or an error.
 */
public interface ICreateGroupListener extends IMListener {
    void onCreateGroupResult(int errorCode, String msg, long groupId);
}
