package com.baidu.android.imsdk;

/**
 * Callbacks for a file download: failure, byte progress, and the saved file's path.
 */
public interface IDownLoadTransferListener extends IMListener {
    void onFailed(int errorCode);

    void onProgress(long length, long doneLength, int progress);

    void onFinished(String filePath);
}
