package com.baidu.android.imsdk.internal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.baidu.android.imsdk.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the requests IMManagerImpl starts (Utility.creatMethodIntent: the int extra "method" and
 * the request's extras). Each request goes to the server through IMConnection on a worker thread,
 * one at a time; its METHODS entry stores what the callback reads back, then calls IMManagerImpl's
 * on*Result on the main thread. Started without a method, it resumes the push loop of a
 * logged-in account.
 */
public class IMService extends Service {
    private static final String TAG = "IMService";

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "imsdk-service");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * One method id. The request's body holds the intent's extras that JSON can carry (not
     * listener_id); request() adds the others. store() runs on the worker thread after an answer
     * with err_code 0, answer() on the main thread for every outcome.
     */
    public interface Method {
        default void request(Context context, Intent intent, JSONObject body) throws Exception {
        }

        default void store(Context context, Intent intent, JSONObject answer) throws Exception {
        }

        void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer);
    }

    static final SparseArray<Method> METHODS = new SparseArray<Method>();

    static {
        // 50 login: keep the account's uk for Utility.getUK, then listen for pushed messages.
        METHODS.put(50, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) throws JSONException {
                Utility.setUK(context, answer.getLong("uk"));
                IMConnection.getInstance(context).startPoll();
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onLoginResult(key(intent), errorCode, msg);
            }
        });
        // 52 logout: the server ends the session, and the push loop stops.
        METHODS.put(52, new Method() {
            @Override
            public void store(Context context, Intent intent, JSONObject answer) {
                IMConnection.getInstance(context).stop();
            }

            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                impl.onLogoutResult(key(intent), errorCode, msg);
            }
        });
        // 69 media object: the server's put_url (upload target) and get_url (download) of a new object.
        METHODS.put(69, new Method() {
            @Override
            public void answer(IMManagerImpl impl, Intent intent, int errorCode, String msg, JSONObject answer) {
                java.util.HashMap<String, String> urls = null;
                if (0 == errorCode) {
                    urls = new java.util.HashMap<String, String>();
                    urls.put("put_url", answer.optString("put_url"));
                    urls.put("get_url", answer.optString("get_url"));
                }
                impl.onGenBcsObjUrlResult(errorCode, key(intent), urls);
            }
        });
    }

    static String key(Intent intent) {
        return intent.getStringExtra("listener_id");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final Context context = getApplicationContext();
        if (null != intent && intent.hasExtra("method")) {
            WORKER.execute(new Runnable() {
                @Override
                public void run() {
                    handle(context, intent);
                }
            });
        } else if (IMManagerImpl.getInstance(context).isLogin() && -1 != Utility.getUK(context)) {
            IMConnection.getInstance(context).startPoll();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void handle(final Context context, final Intent intent) {
        int id = intent.getIntExtra("method", -1);
        final Method method = METHODS.get(id);
        if (null == method) {
            Log.w(TAG, "method not supported yet: " + id);
            return;
        }
        JSONObject result;
        try {
            JSONObject body = new JSONObject();
            Bundle extras = intent.getExtras();
            for (String name : extras.keySet()) {
                if (!"method".equals(name) && !"listener_id".equals(name)) {
                    body.put(name, JSONObject.wrap(extras.get(name)));
                }
            }
            method.request(context, intent, body);
            result = IMConnection.getInstance(context).request(id, body);
            if (0 == result.optInt("err_code", 1001)) {
                method.store(context, intent, result);
            }
        } catch (Exception e) {
            Log.e(TAG, "method " + id, e);
            result = IMConnection.error(6, e.toString());
        }
        final JSONObject answer = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                method.answer(IMManagerImpl.getInstance(context), intent, answer.optInt("err_code", 1001),
                        answer.optString("err_msg"), answer);
            }
        });
    }
}
