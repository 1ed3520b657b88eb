/*
 * Fetches the lapp list and a user summary with DataProxy GET requests and parses each JSON reply
 * with Gson. The list reply is stripped of status-1 entries and then stored in LappManger's memory
 * and disk caches before the callback runs, so callers already see the updated cache. Both methods
 * report a parse failure as -2 and a server error with its own code and message.
 */
package com.baidu.android.imbclient.service;

import android.util.Log;

import com.baidu.android.imbclient.dataproxy.DataCallbackListener;
import com.baidu.android.imbclient.dataproxy.DataProxy;
import com.baidu.android.imbclient.jsonbean.req.lapp.LappsInfoReq;
import com.baidu.android.imbclient.jsonbean.req.lapp.UserSummaryReq;
import com.baidu.android.imbclient.jsonbean.resp.lapp.LappsInfoResp;
import com.baidu.android.imbclient.jsonbean.resp.lapp.UserSummaryResp;
import com.baidu.android.imbclient.mgr.LappManger;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;

public class LappService {

    public void getLappList(LappsInfoReq req, final DataCallbackListener<LappsInfoResp> callback) {
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Gson gson = new Gson();
                // The raw text is kept so it can be written to disk unchanged when no entry is
                // filtered out.
                String json = new String(responseBody);
                LappsInfoResp resp = null;
                try {
                    resp = gson.fromJson(json, LappsInfoResp.class);
                } catch (Exception e) {
                    Log.e("LappService", "getLappList", e);
                }
                if (callback != null) {
                    // Here err_code 0 and 1 are both accepted, while the other requests accept
                    // only 0.
                    if (resp != null && (resp.getErr_code() == 0 || resp.getErr_code() == 1)) {
                        // 填充数据，处理关闭数据
                        boolean hasClosedApp = false;
                        List<LappsInfoResp.LappsInfoRespData> apps = resp.getApps();
                        if (apps != null && apps.size() > 0) {
                            for (int i = 0; i < apps.size(); i++) {
                                // Status-1 entries are removed in place, and i-- keeps the index
                                // on the entry that shifted into slot i: removing index 2 of five
                                // entries moves old index 3 to index 2, which would be skipped
                                // without the step back.
                                if (apps.get(i).getStatus() == 1) {
                                    hasClosedApp = true;
                                    apps.remove(i);
                                    i--;
                                }
                            }
                        }
                        // The memory cache gets the filtered list, and the callback receives the
                        // same response object.
                        LappManger.getInstance().memCache(resp);
                        if (hasClosedApp) {
                            // After a removal the raw JSON still lists the removed entries, so the
                            // filtered response is re-serialized; otherwise the raw text is stored
                            // as it is.
                            LappManger.getInstance().diskCache(gson.toJson(resp));
                        } else {
                            LappManger.getInstance().diskCache(json);
                        }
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
                    callback.onError(statusCode, error.getMessage());
                }
            }
        };
        DataProxy.getInstance().execAsyncGet(DataProxy.getInstance().API_LAPP_LIST, req, handler);
    }

    public void getUserSummaryInfo(UserSummaryReq req, final DataCallbackListener<UserSummaryResp> callback) {
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Gson gson = new Gson();
                UserSummaryResp resp = null;
                try {
                    resp = gson.fromJson(new String(responseBody), UserSummaryResp.class);
                } catch (Exception e) {
                    Log.e("LappService", "getUserSummaryInfo", e);
                }
                if (callback != null) {
                    // For the user summary, only err_code 0 counts as success.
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
                    callback.onError(statusCode, error.getMessage());
                }
            }
        };
        DataProxy.getInstance().execAsyncGet(DataProxy.getInstance().API_USER_SUMMARY, req, handler);
    }
}
