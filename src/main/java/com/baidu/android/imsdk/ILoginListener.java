/*
 * Callbacks for login, which returns the user, and for logout.
 */
package com.baidu.android.imsdk;

public interface ILoginListener extends IMListener {
    void onLoginResult(int errorCode, ChatUser user);

    void onLogoutResult(int errorCode, String msg);
}
