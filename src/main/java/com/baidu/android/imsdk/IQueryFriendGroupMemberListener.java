/*
 * Callback for a friend group's members: error code, message, group id, uids.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

public interface IQueryFriendGroupMemberListener extends IMListener {
    void onQueryFriendGroupMemberResult(int errorCode, String msg, long friendGroupId, ArrayList<Long> uids);
}
