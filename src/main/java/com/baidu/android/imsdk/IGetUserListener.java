/*
 * Callback returning one user's profile, with an error code.
 */
package com.baidu.android.imsdk;

public interface IGetUserListener extends IMListener {
    void onGetUserResult(int errorCode, ChatUser user);
}
