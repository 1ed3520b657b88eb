/*
 * Request bean contract: subclasses turn their fields into query parameters for a GET.
 */
package com.baidu.android.imbclient.jsonbean.req;

import com.loopj.android.http.RequestParams;

public abstract class BaseReq {
    public abstract RequestParams toRequestParam();
}
