/*
 * Callback for a sent group message: error code, message text, message.
 */
package com.baidu.android.imsdk;

public interface ISendGroupMessageListener extends IMListener {
    void onSendGroupMessageResult(int errorCode, String msg, ChatMsg message);
}
