package com.baidu.android.imsdk;

/**
 * Callback for dropping a group, with an error code and a message.
 */
public interface IDropGroupListener extends IMListener {
    void onDropGroupResult(int errorCode, String msg);
}
