package com.baidu.android.imsdk;

/**
 * Callback for deleting messages, echoing the category and contacter.
 */
public interface IDelMsgListener extends IMListener {
    void onDelGroupMemberResult(int errorCode, String msg, int category, long contacter);
}
