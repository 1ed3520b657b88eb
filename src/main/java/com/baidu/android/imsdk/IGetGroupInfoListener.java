/*
 * Callback returning one group's details, with an error code and a message.
 */
package com.baidu.android.imsdk;

public interface IGetGroupInfoListener extends IMListener {
    void onGetGroupInfoResult(int errorCode, String msg, GroupInfo info);
}
