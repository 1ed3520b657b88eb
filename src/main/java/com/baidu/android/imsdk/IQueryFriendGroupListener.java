/*
 * Callback for a friend-group query: error code, message, and groups found.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

public interface IQueryFriendGroupListener extends IMListener {
    void onQueryFriendGroupResult(int errorCode, String msg, ArrayList<FriendGroupInfo> groups);
}
