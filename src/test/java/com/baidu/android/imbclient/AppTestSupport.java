/*
 * Helpers for the app tests. App runs before BClientApplication's own start and clears the SDK and
 * each listed singleton by reflection, because Robolectric keeps static fields between tests in
 * one JVM. The other helpers do four jobs: start an AppServer and aim the app's host property at
 * it, sign in through the passport view's form, fetch the account's lapp list, and log the SDK in
 * with a given uid and app id. taskOnTop gives the activity manager the task list the notifier
 * reads.
 */
package com.baidu.android.imbclient;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.EditText;

import com.baidu.android.imbclient.common.IMConfig;
import com.baidu.android.imbclient.dataproxy.DataCallbackListener;
import com.baidu.android.imbclient.dataproxy.DataProxy;
import com.baidu.android.imbclient.datausage.DataSummaryMonitor;
import com.baidu.android.imbclient.jsonbean.req.lapp.LappsInfoReq;
import com.baidu.android.imbclient.jsonbean.resp.lapp.LappsInfoResp;
import com.baidu.android.imbclient.mgr.AppUpdateManager;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.service.LappService;
import com.baidu.android.imbclient.ui.widget.ConfirmDialogWidget;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.ImTestSupport;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sapi2.SapiWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;

import stub.AppServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the app tests: fresh singletons (Robolectric keeps statics), the stand-in sign-in and the SDK login. */
public final class AppTestSupport {

    /** BClientApplication as in a fresh process: its singletons from earlier tests go before its start runs. */
    public static class App extends BClientApplication {
        @Override
        public void onCreate() {
            try {
                // Resets run before super.onCreate, so whatever the application's start creates is
                // new.
                ImTestSupport.reset(this);
                resetSingletons(DataProxy.class, LappManger.class, AppUpdateManager.class, IMConfig.class,
                        SapiAccountManager.class, ConfirmDialogWidget.class, MsgNotifyManager.class,
                        DataSummaryMonitor.class);
            } catch (Exception e) {
                // A failing reset stops the application's start, and with it the test, instead of
                // running on old state.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** Drops each class's own singleton field, so the next getInstance starts afresh. */
    public static void resetSingletons(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields whose declared type is exactly the class are cleared, so a singleton
                // kept under an interface or subclass type stays. Setting with a null target works
                // only on static fields, so the listed classes must keep no instance field of
                // their own type.
                if (f.getType() == c) {
                    // Makes private fields writable.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Starts stub.AppServer on a free port with the data file and points the app at it. */
    public static AppServer appServer(File data) throws IOException {
        // Port 0 leaves the choice of a free port to the server.
        AppServer server = new AppServer(0, data);
        server.start();
        // The property is set only after start, so the app is never pointed at a server that is
        // not yet listening.
        System.setProperty("imbclient.api.host", server.baseUrl());
        return server;
    }

    /** Signs in through the passport stand-in's login form; returns the session uid. */
    public static String signIn(Context context, String name) {
        // The passport manager is initialised on every call with the default configuration, since
        // App clears it before each test.
        SapiAccountManager.getInstance().init(new SapiConfiguration.Builder(context).build());
        SapiWebView login = new SapiWebView(context, null);
        // loadLogin fills the view with its form: child 0 is the name field and child 1 the submit
        // button.
        login.loadLogin();
        ((EditText) login.getChildAt(0)).setText(name);
        login.getChildAt(1).performClick();
        // The uid is read from the session the click created.
        return SapiAccountManager.getInstance().getSession().uid;
    }

    /** Signs in and fetches the account's lapps, which the app server counts as serving the user; returns the uid. */
    public static String signInWithLapps(BClientApplication app, String name) throws Exception {
        LappsInfoReq req = new LappsInfoReq();
        String uid = signIn(app, name);
        // The request carries the uid of the account just signed in.
        req.setUid(uid);
        // A one-element array lets the anonymous callbacks set the flag that the wait reads.
        final boolean[] done = {false};
        new LappService().getLappList(req, new DataCallbackListener<LappsInfoResp>() {
            @Override
            public void onDataCallback(LappsInfoResp data) {
                done[0] = true;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // An error ends the wait as well; neither outcome is checked here.
                done[0] = true;
            }
        });
        // Runs the app's queued work until either callback has run.
        ImTestSupport.runUntil(app, () -> done[0]);
        return uid;
    }

    /** The SDK as a fresh client of uid with the app's listeners, logged in; returns the uk. */
    public static long login(BClientApplication app, String uid, long appid) throws Exception {
        // Reset first, so no client from an earlier login is left; the app's listeners are then
        // registered on the fresh state.
        ImTestSupport.reset(app);
        app.registerListener();
        // The app id is set before login because the stored uk is kept per uid and app id.
        IMManager.setAppid(app, appid);
        // The token is built from the uid, and the login must return 0.
        assertEquals(0, ImTestSupport.login(app, uid, "token-" + uid));
        return IMManager.getUK(app);
    }

    /** The host lists the app's own task with top in front, which the notifier asks for. */
    public static void taskOnTop(Context context, ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        // Replaces the shadow's task list with this one task; any list set before is gone.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }
}
