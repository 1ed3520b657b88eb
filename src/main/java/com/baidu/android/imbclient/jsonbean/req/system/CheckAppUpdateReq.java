/*
 * Update-check request whose only query parameter is device_type, always sent with the fixed value
 * Android.
 */
package com.baidu.android.imbclient.jsonbean.req.system;

import com.baidu.android.imbclient.jsonbean.req.BaseReq;
import com.loopj.android.http.RequestParams;

public class CheckAppUpdateReq extends BaseReq {
    private final String device_type = "Android";

    @Override
    public RequestParams toRequestParam() {
        RequestParams params = new RequestParams();
        params.put("device_type", device_type);
        return params;
    }
}
