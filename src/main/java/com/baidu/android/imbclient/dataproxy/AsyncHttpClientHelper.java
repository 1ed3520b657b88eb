/*
 * Sends an asynchronous HTTP GET with the given parameters through the client obtained from
 * BClientApplication, and hands the response to the supplied handler.
 */
package com.baidu.android.imbclient.dataproxy;

import com.baidu.android.imbclient.BClientApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AsyncHttpClientHelper {
	public void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		AsyncHttpClient client = BClientApplication.getAsyncHttpClient();
		client.get(url, params, responseHandler);
	}
}
