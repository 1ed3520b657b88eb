/*
 * Callback returning the list of groups, with an error code and a message.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

public interface IGetGroupListListener extends IMListener {
    void onGetGroupListResult(int errorCode, String msg, ArrayList<GroupInfo> groups);
}
