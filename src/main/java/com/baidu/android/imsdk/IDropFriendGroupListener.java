package com.baidu.android.imsdk;

/**
 * Callback for dropping a friend group, echoing the group id.
 */
public interface IDropFriendGroupListener extends IMListener {
    void onDropFriendGroupResult(int errorCode, String msg, long friendGroupId);
}
