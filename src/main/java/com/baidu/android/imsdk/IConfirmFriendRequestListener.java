package com.baidu.android.imsdk;

/**
 * Callback for confirming a friend request, with the uid concerned.
 */
public interface IConfirmFriendRequestListener extends IMListener {
    void onConfirmFriendRequestResult(int errorCode, long uid);
}
