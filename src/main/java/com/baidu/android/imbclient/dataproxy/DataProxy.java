/*
 * Turns a host into three API endpoint URLs held in public fields and sends GET requests to them.
 * The host is chosen from the platform environment or overridden by a system property. One lazily
 * created instance computes the URLs once, and callers pass a URL and a BaseReq to execAsyncGet.
 */
package com.baidu.android.imbclient.dataproxy;

import com.baidu.android.imbclient.BClientApplication;
import com.baidu.android.imbclient.jsonbean.req.BaseReq;
import com.loopj.android.http.AsyncHttpResponseHandler;

public final class DataProxy {
	
    private final static String HOST_ONLINE = "http://api-online.example";
    private final static String HOST_QA = "http://203.0.113.10:8080";
    private final static String HOST_RD = "http://203.0.113.20";

    public String API_USER_SUMMARY = null;
    public String API_LAPP_LIST = null;
    public String API_CHECK_APPUPDATE = null;
    private static DataProxy sInstance;

    private DataProxy() {
        String currentHost = null;
        // 3: online environment, 2: QA environment, otherwise RD
        if (BClientApplication.CURRENT_PLATFORM_ENV == BClientApplication.PLATFORM_ENV_ONLINE) {
            currentHost = HOST_ONLINE;
        } else if (BClientApplication.CURRENT_PLATFORM_ENV == BClientApplication.PLATFORM_ENV_QA) {
            currentHost = HOST_QA;
        } else {
            currentHost = HOST_RD;
        }
        // When the imbclient.api.host system property is set, its value replaces the chosen host;
        // the API fields stay null until initApiList runs here.
        initApiList(System.getProperty("imbclient.api.host", currentHost));
    }

    private void initApiList(String currentHost) {
        API_USER_SUMMARY = currentHost + "/b/statistic.php";
        API_LAPP_LIST= currentHost + "/b/queryapps.php";
        API_CHECK_APPUPDATE= currentHost + "/update/query.php";
    }

    public static synchronized DataProxy getInstance() {
        if(sInstance == null) {
            sInstance = new DataProxy();
        }
        return sInstance;
    }
      
    public void execAsyncGet(final String url, final BaseReq reqBean,
            final AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClientHelper helper = new AsyncHttpClientHelper();
        // reqBean must not be null; whatever its toRequestParam returns, including null from
        // BlankReq, goes straight to the helper.
        helper.get(url, reqBean.toRequestParam(), responseHandler);
    }
  }
