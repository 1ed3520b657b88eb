// Stand-in for the passport sign-in SDK's account service (not rebuilt): user info comes from the
// local session, no server is asked.
package com.baidu.sapi2;

import com.baidu.sapi2.shell.callback.GetUserInfoCallBack;
import com.baidu.sapi2.shell.response.GetUserInfoResponse;

public class SapiAccountService {
    private final SapiAccountManager mManager;

    SapiAccountService(SapiAccountManager manager) {
        mManager = manager;
    }

    /** Answers from the session; a bduss other than the session's is invalid. */
    public void getUserInfo(GetUserInfoCallBack callback, String bduss) {
        SapiAccount session = mManager.getSession();
        if (session != null && session.bduss.equals(bduss)) {
            callback.onSuccess(new GetUserInfoResponse());
        } else {
            callback.onBdussInvalid();
        }
        callback.onFinish();
    }
}
