/*
 * Request with no parameters; toRequestParam returns null rather than an empty RequestParams.
 */
package com.baidu.android.imbclient.jsonbean.req;

import com.loopj.android.http.RequestParams;

public class BlankReq extends BaseReq {
    @Override
	public RequestParams toRequestParam() {
    	return null;
    }
}
