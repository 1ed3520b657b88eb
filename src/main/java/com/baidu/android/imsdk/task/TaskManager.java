/*
 * Runs each transfer on a new daemon thread and marshals every listener call to the main looper
 * through onMain. The shared copy loop streams bytes and turns the running total into
 * whole-percent progress. Each task then reduces its outcome to one int: an HTTP status, or 1001
 * for an IOException. A 2xx code picks onFinished and anything else picks onFailed.
 */
package com.baidu.android.imsdk.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.android.imsdk.IDownLoadTransferListener;
import com.baidu.android.imsdk.IUploadTransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Media transfer over HTTP, each on its own thread: upload PUTs a file to the put URL, download
 * GETs the get URL into a file. The listeners are called on the main thread: onProgress as the
 * percentage grows, then onFinished, or onFailed with the HTTP status of a refused transfer or
 * 1001 when it could not be made.
 */
public class TaskManager {
    private static final String TAG = "TaskManager";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile TaskManager sInstance;

    private interface Progress {
        void onProgress(long length, long doneLength, int progress);
    }

    public static TaskManager getInstance(Context context) {
        if (null == sInstance) {
            synchronized (TaskManager.class) {
                if (null == sInstance) {
                    sInstance = new TaskManager();
                }
            }
        }
        return sInstance;
    }

    public void uploadFile(final String putUrl, final int type, final String filePath,
            final IUploadTransferListener listener) {
        start(() -> {
            int code;
            try {
                File file = new File(filePath);
                HttpURLConnection conn = (HttpURLConnection) new URL(putUrl).openConnection();
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                // The known length is sent as the body size, so the connection streams the file
                // instead of buffering it whole.
                conn.setFixedLengthStreamingMode(file.length());
                copy(new FileInputStream(file), conn.getOutputStream(), file.length(),
                        (length, done, progress) -> onMain(() -> listener.onProgress(length, done, progress)));
                // The status is read only after the whole body has been written through copy.
                code = conn.getResponseCode();
                conn.disconnect();
            } catch (IOException e) {
                Log.w(TAG, "upload " + putUrl + ": " + e);
                // 1001 has a hundreds digit of 10, not 2, so it always routes to onFailed. A
                // missing file lands here too, because FileInputStream throws
                // FileNotFoundException.
                code = 1001;
            }
            final int result = code;
            onMain(() -> {
                // Any 2xx counts as success: for example 201 / 100 is 2.
                if (result / 100 == 2) {
                    listener.onFinished(type, filePath);
                } else {
                    listener.onFailed(result, type, filePath);
                }
            });
        });
    }

    public void downloadFile(final String url, final String localFileName,
            final IDownLoadTransferListener listener) {
        start(() -> {
            int code;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                code = conn.getResponseCode();
                // For a non-2xx status such as 404, no file is created or touched, and that status
                // goes to onFailed.
                if (code / 100 == 2) {
                    File file = new File(localFileName);
                    // A bare file name has no parent, so there is no directory to create.
                    if (null != file.getParentFile()) {
                        file.getParentFile().mkdirs();
                    }
                    // getContentLength returns -1 when the server gives no length, and copy then
                    // reports 0 percent.
                    copy(conn.getInputStream(), new FileOutputStream(file), conn.getContentLength(),
                            (length, done, progress) -> onMain(() -> listener.onProgress(length, done, progress)));
                }
                conn.disconnect();
            } catch (IOException e) {
                Log.w(TAG, "download " + url + ": " + e);
                code = 1001;
            }
            final int result = code;
            onMain(() -> {
                if (result / 100 == 2) {
                    listener.onFinished(localFileName);
                } else {
                    listener.onFailed(result);
                }
            });
        });
    }

    /** Copies and closes both streams, telling each new whole percent of length (unknown: -1). */
    private static void copy(InputStream in, OutputStream out, long length, Progress progress) throws IOException {
        try {
            byte[] buf = new byte[8192];
            long done = 0;
            int percent = -1;
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                // The long arithmetic avoids overflow. For example, 8192 of 20000 bytes gives
                // 819200 / 20000 = 40. A large chunk can skip percentages, and an unknown length
                // reports 0 only once.
                int now = length > 0 ? (int) (done * 100 / length) : 0;
                if (now != percent) {
                    percent = now;
                    progress.onProgress(length, done, now);
                }
            }
        } finally {
            // The finally block closes both streams even when a read or write throws.
            in.close();
            out.close();
        }
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "imsdk-transfer");
        // As a daemon thread, a transfer does not keep the process's JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    private static void onMain(Runnable runnable) {
        // Posting to the main looper makes every listener callback run in order on the UI thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
