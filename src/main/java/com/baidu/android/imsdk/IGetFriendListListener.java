/*
 * Callback returning the uids of the user's friends, with an error code.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

public interface IGetFriendListListener extends IMListener {
    void onGetFriendListResult(int errorCode, String msg, ArrayList<Long> friendUids);
}
