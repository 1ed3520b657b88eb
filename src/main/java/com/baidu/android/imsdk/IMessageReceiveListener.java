/*
 * Callback for received messages: error code, a type, and the messages.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

public interface IMessageReceiveListener extends IMListener {
    void onReceiveMessage(int errorCode, int type, ArrayList<ChatMsg> msgs);
}
