/*
 * Sends each request as one blocking POST and runs at most one push thread. request() writes the
 * account fields from IMManagerImpl and Utility.getUK into the caller's body, so the login
 * answer's uk must be stored before later requests and before startPoll. mPoll is the loop's
 * ownership token: the thread keeps looping while mPoll refers to it. stop() clears the token and
 * disconnects mPollConnection to cut a blocked read. Failures never throw; they come back as JSON
 * answers.
 */
package com.baidu.android.imsdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.android.imsdk.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The link to the IM server (Constants.getServer()), HTTP + JSON.
 * <ul>
 * <li>request: POST {server}/im with {"method", "appid", "uid", "token", "uk", ...the request's
 * fields}; the answer is {"err_code": 0, "err_msg": "", ...result fields}. An unreachable server
 * gives err_code 1001.</li>
 * <li>push: after login a thread long-polls GET {server}/im/poll?appid=..&uk=.., which answers
 * {"err_code": 0, "msgs": [...]} at once when messages wait, else within 20 s with none; with their
 * senders' profiles stored, the messages go to IMManagerImpl.onReceiveMessage on the main thread.
 * A non-zero err_code (the session is gone) or stop() ends the loop.</li>
 * </ul>
 */
public class IMConnection {
    private static final String TAG = "IMConnection";
    /**
     * Read timeout of the poll. At 30 s it is above the server's 20 s hold, so an idle poll gets
     * its answer before it times out.
     */
    private static final int POLL_TIMEOUT = 30000;
    /**
     * Volatile for the double-checked locking in getInstance; only the first caller's context is
     * kept.
     */
    private static volatile IMConnection sInstance;

    private final Context mContext;
    private volatile Thread mPoll;
    private volatile HttpURLConnection mPollConnection;

    private IMConnection(Context context) {
        mContext = context.getApplicationContext();
    }

    public static IMConnection getInstance(Context context) {
        if (null == sInstance) {
            synchronized (IMConnection.class) {
                if (null == sInstance) {
                    sInstance = new IMConnection(context);
                }
            }
        }
        return sInstance;
    }

    /** Sends one request as the current account and returns the server's answer. */
    public JSONObject request(int method, JSONObject body) {
        IMManagerImpl impl = IMManagerImpl.getInstance(mContext);
        try {
            // Writes into the caller's body, replacing any same-named key except uid.
            body.put("method", method);
            body.put("appid", impl.getAppid());
            // A request's own "uid" (a user's uk: 58, 63, 70) stays; the passport uid serves login.
            if (!body.has("uid")) {
                body.put("uid", impl.getUid());
            }
            body.put("token", impl.getToken());
            body.put("uk", Utility.getUK(mContext));
            // A request waits up to 5 s to connect (set in open) and 10 s to read.
            HttpURLConnection conn = open("/im", 10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            return read(conn);
        } catch (IOException | JSONException e) {
            Log.w(TAG, "method " + method + ": " + e);
            // Connect or read failures, timeouts, an HTTP error status (getInputStream throws) and
            // a non-JSON body all end as this same 1001 answer.
            return error(1001, "Network error!");
        }
    }

    static JSONObject error(int errorCode, String msg) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("err_code", errorCode);
            answer.put("err_msg", msg);
        } catch (JSONException e) {
            // keys are not null
        }
        return answer;
    }

    /** Starts the push loop unless it runs. */
    public synchronized void startPoll() {
        // Runs under the same lock as stop(); a call while a loop runs does nothing.
        if (null == mPoll) {
            mPoll = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, "imsdk-poll");
            mPoll.setDaemon(true);
            mPoll.start();
        }
    }

    /** Ends the push loop, also while it waits for the server. */
    public synchronized void stop() {
        // Clearing the token is what ends the loop, since the thread compares mPoll with itself.
        mPoll = null;
        HttpURLConnection conn = mPollConnection;
        if (null != conn) {
            // Aborts a read that can block for up to 30 s. The loop then gets an IOException, sees
            // it no longer owns mPoll, and leaves without sleeping.
            conn.disconnect();
        }
    }

    private void poll() {
        // Identity check: after stop() and a new startPoll(), an old thread that is still
        // finishing sees another thread in mPoll and exits.
        Thread me = Thread.currentThread();
        final IMManagerImpl impl = IMManagerImpl.getInstance(mContext);
        while (mPoll == me) {
            try {
                HttpURLConnection conn = open("/im/poll?appid=" + impl.getAppid() + "&uk="
                        + Utility.getUK(mContext), POLL_TIMEOUT);
                mPollConnection = conn;
                JSONObject answer = read(conn);
                // optInt gives 0 when err_code is missing, so such an answer counts as success.
                if (0 != answer.optInt("err_code")) {
                    Log.d(TAG, "poll ends: " + answer.optString("err_msg"));
                    break;
                }
                final JSONArray msgs = answer.optJSONArray("msgs");
                // Checked again, so messages read after stop() are dropped rather than delivered.
                if (null != msgs && msgs.length() > 0 && mPoll == me) {
                    // Blocks this thread on profile requests, so the listeners run only after the
                    // senders are stored.
                    IMService.fetchUsers(mContext, msgs);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            impl.onReceiveMessage(0, msgs);
                        }
                    });
                }
            } catch (IOException | JSONException e) {
                // An error after stop() is the expected disconnect. Otherwise the loop waits 1 s
                // before retrying, so an unreachable server is tried about once per second plus up
                // to the 5 s connect timeout.
                if (mPoll == me) {
                    Log.w(TAG, "poll: " + e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
        }
        // Clears only this thread's own token. startPoll can then start anew after an err_code
        // ending, and a newer thread's token is never overwritten.
        synchronized (this) {
            if (mPoll == me) {
                mPoll = null;
            }
        }
    }

    private HttpURLConnection open(String path, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(Constants.getServer() + path).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    /**
     * Reads to the end of the stream and decodes once, so a UTF-8 character split across 4096-byte
     * chunks still decodes intact. The finally block disconnects on success and on failure.
     */
    private static JSONObject read(HttpURLConnection conn) throws IOException, JSONException {
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
