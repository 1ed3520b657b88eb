package com.baidu.android.imsdk;

/**
 * Callback for removing a group member, echoing the member's uid.
 */
public interface IDelGroupMemberListener extends IMListener {
    void onDelGroupMemberResult(int errorCode, String msg, long uid);
}
