/*
 * Callback returning profiles for several users requested in one batch.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

public interface IGetUsersProfileBatchListener extends IMListener {
    void onGetUsersProfileBatchResult(int errorCode, String msg, ArrayList<ChatUser> users);
}
