/*
 * Upload callbacks: failure with an error code, completion, and progress by length done.
 */
package com.baidu.android.imsdk;

public interface IUploadTransferListener extends IMListener {
    void onFailed(int errorCode, int type, String filePath);

    void onFinished(int type, String filePath);

    void onProgress(long length, long doneLength, int progress);
}
