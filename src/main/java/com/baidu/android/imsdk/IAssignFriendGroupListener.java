package com.baidu.android.imsdk;

import java.util.ArrayList;

/**
 * Callback for moving users into a friend group, naming the group and the uids.
 */
public interface IAssignFriendGroupListener extends IMListener {
    void onAssignFriendGroupResult(int errorCode, String msg, long friendGroupId, ArrayList<Long> uids);
}
