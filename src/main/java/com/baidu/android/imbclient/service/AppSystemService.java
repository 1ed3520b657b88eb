/*
 * Sends the update-check GET through DataProxy and turns the reply into a CheckAppUpdateResp for
 * the caller. When the callback is non-null, each reply leads to exactly one call, either
 * onDataCallback or onError.
 */
package com.baidu.android.imbclient.service;

import android.util.Log;

import com.baidu.android.imbclient.dataproxy.DataCallbackListener;
import com.baidu.android.imbclient.dataproxy.DataProxy;
import com.baidu.android.imbclient.jsonbean.req.system.CheckAppUpdateReq;
import com.baidu.android.imbclient.jsonbean.resp.system.CheckAppUpdateResp;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class AppSystemService {
    public void checkAppUpadate(CheckAppUpdateReq req, final DataCallbackListener<CheckAppUpdateResp> callback) {
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Gson gson = new Gson();
                CheckAppUpdateResp resp = null;
                try {
                    // The body is decoded with the platform default charset; a parse failure
                    // leaves resp null.
                    resp = gson.fromJson(new String(responseBody), CheckAppUpdateResp.class);
                } catch (Exception e) {
                    Log.e("AppSystemService", "checkAppUpadate", e);
                }
                if (callback != null) {
                    // Only err_code 0 counts as success; a server error passes on its code and
                    // message, and an unparsable body is reported as -2.
                    if (resp != null && resp.getErr_code() == 0) {
                        callback.onDataCallback(resp);
                    } else {
                        if (resp != null) {
                            callback.onError(resp.getErr_code(), resp.getMsg());
                        } else {
                            callback.onError(-2, "JSON format error");
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (callback != null) {
                    // Transport failures reuse the HTTP status as the error code.
                    callback.onError(statusCode, error.getMessage());
                }
            }

        };
        DataProxy.getInstance().execAsyncGet(DataProxy.getInstance().API_CHECK_APPUPDATE, req, handler);
    }
}
