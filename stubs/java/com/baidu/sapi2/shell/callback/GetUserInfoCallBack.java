// Stand-in for the passport sign-in SDK's user info callback (not rebuilt).
package com.baidu.sapi2.shell.callback;

import com.baidu.sapi2.shell.response.GetUserInfoResponse;

public interface GetUserInfoCallBack {
    void onSuccess(GetUserInfoResponse response);

    void onBdussInvalid();

    void onSystemError(int errorCode);

    void onNetworkFailed();

    void onFinish();
}
