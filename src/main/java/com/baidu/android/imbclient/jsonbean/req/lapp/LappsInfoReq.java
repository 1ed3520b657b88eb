/*
 * Request bean with one parameter: setUid sets uid, and toRequestParam turns it into form
 * parameters for the HTTP client.
 */
package com.baidu.android.imbclient.jsonbean.req.lapp;

import com.baidu.android.imbclient.jsonbean.req.BaseReq;
import com.loopj.android.http.RequestParams;

/**
 * Asks for the light apps of one passport uid.
 */
public class LappsInfoReq extends BaseReq {
    private String uid;

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public RequestParams toRequestParam() {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        return params;
    }
}
