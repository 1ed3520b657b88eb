/*
 * Callback contract that delivers either an error code with its description, or typed data.
 */
package com.baidu.android.imbclient.dataproxy;

public interface DataCallbackListener<T> {
    public void onError(int errorCode, String errorDescription);

    public void onDataCallback(T data);
}
