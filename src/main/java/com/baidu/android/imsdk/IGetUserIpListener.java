/*
 * Callback returning IP location records for the requested user ids.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

public interface IGetUserIpListener extends IMListener {
    void onGetUserIpResult(int errCode, String msg, ArrayList<Long> uids, ArrayList<IpInfo> ipInfos);
}
