/*
 * Callback for a friend-group change: error code, message, resulting group.
 */
package com.baidu.android.imsdk;

public interface IMModifyFriendGroupListener extends IMListener {
    void onModifyFriendGroupResult(int errorCode, String msg, FriendGroupInfo group);
}
