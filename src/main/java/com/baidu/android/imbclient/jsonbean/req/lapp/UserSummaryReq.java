/*
 * Request bean carrying one appid; setAppid must run before toRequestParam, which turns it into
 * the HTTP client's parameters.
 */
package com.baidu.android.imbclient.jsonbean.req.lapp;

import com.baidu.android.imbclient.jsonbean.req.BaseReq;
import com.loopj.android.http.RequestParams;

/**
 * Asks for the user statistics of one light app.
 */
public class UserSummaryReq extends BaseReq {
    private String appid;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    @Override
    public RequestParams toRequestParam() {
        RequestParams params = new RequestParams();
        params.put("appid", appid);
        return params;
    }
}
