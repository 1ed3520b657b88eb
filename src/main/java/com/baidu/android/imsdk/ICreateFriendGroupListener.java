package com.baidu.android.imsdk;

import java.util.ArrayList;

/**
 * Callback for creating a friend group, returning the group and the uids that failed.
 */
public interface ICreateFriendGroupListener extends IMListener {
    void onCreateFriendGroupResult(int errorCode, String msg, FriendGroupInfo group, ArrayList<Long> failedUids);
}
