/*
 * Callback for a sent single-chat message: its error code and message.
 */
package com.baidu.android.imsdk;

public interface ISendMessageListener extends IMListener {
    void onSendMessageResult(int errorCode, ChatMsg message);
}
