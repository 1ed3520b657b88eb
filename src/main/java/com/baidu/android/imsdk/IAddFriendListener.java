/*
 * Callback for an add-friend request that reports only an error code.
 */
package com.baidu.android.imsdk;

public interface IAddFriendListener extends IMListener {
    void onAddFriendResult(int errorCode);
}
