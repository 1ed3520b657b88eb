package com.baidu.android.imsdk;

/**
 * Callback for removing a friend, echoing the user and the friend group.
 */
public interface IDelFriendListener extends IMListener {
    void onDelFriendResult(int errorCode, String msg, long toUser, long friendGroupId);
}
