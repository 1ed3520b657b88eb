package com.baidu.android.imsdk;

/**
 * Callback fired when a chat-list record changes, with a change type.
 */
public interface IChatRecordChangeListener extends IMListener {
    void onChatRecordUpdate(int type, ChatRecord record);
}
