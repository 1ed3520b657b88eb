// Stand-in for the passport sign-in SDK's login result listener (not rebuilt).
package com.baidu.sapi2.shell.listener;

public interface AuthorizationListener {
    void onSuccess();

    void onFailed(int resultCode, String resultMsg);

    boolean onForgetPwd();
}
