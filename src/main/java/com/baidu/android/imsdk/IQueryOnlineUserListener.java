/*
 * Callback for an online-user query: error code, message, and online users.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

public interface IQueryOnlineUserListener extends IMListener {
    void onQueryOnlineUserResult(int errorCode, String msg, ArrayList<ChatUser> online);
}
