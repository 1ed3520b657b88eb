/*
 * Checks the notifications the app posts while no screen of it is in front, and the crash handler
 * the application installs. Messages and friend requests are pushed toward alice by calling
 * ImServer handlers directly as another user, and the tests poll the shadow NotificationManager
 * until the app has turned them into notifications. ActivityController moves a screen through its
 * lifecycle to put the app in front or behind. CrashApp sets a default uncaught-exception handler
 * before the application's own onCreate, so the crash test can see that the app both writes its
 * log and still passes the crash on.
 */
package com.baidu.android.imbclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Vibrator;

import com.baidu.android.imbclient.common.IMConfig;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.ui.activities.ChatActivity;
import com.baidu.android.imbclient.ui.activities.SettingActivity;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.ImTestSupport;
import com.baidu.sapi2.SapiAccountManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.AppServer;
import stub.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications while no screen of the app is in front, and the crash log. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.App.class)
public class NotifyTest {
    private BClientApplication app;
    private ImServer server;
    private AppServer apps;
    private ShadowNotificationManager notices;
    /**
     * alice's uk, set by signIn and used as the contacter of every message sent.
     */
    private long alice;

    @Before
    public void setUp() throws Exception {
        app = (BClientApplication) RuntimeEnvironment.getApplication();
        server = new ImServer(0);
        apps = AppTestSupport.appServer(new File("stubs/appserver.json"));
        System.setProperty("imsdk.server", "http://127.0.0.1:" + server.port());
        // The shadow records the notifications the app posts through this service; the tests read
        // size() and getNotification from it.
        notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        ImTestSupport.reset(app);
        server.stop();
        apps.stop();
    }

    /** Alice signs in and the app logs her IM session in, as after the start. */
    private void signIn() throws Exception {
        AppTestSupport.signIn(app, "alice");
        // The lapp login is started by hand and polled for, because it is done only once IMConfig
        // records 10001.
        LappManger.getInstance().loginLapp(10001, SapiAccountManager.getInstance().getSession().bduss);
        ImTestSupport.runUntil(app, () -> IMConfig.getInstance(app).getLastLoginLappId(-1) == 10001);
        alice = IMManager.getUK(app);
    }

    /** Another account, logged in on the server only; returns its uk. */
    private long account(String uid) throws Exception {
        // Calls handler 50 with no caller and reads uk from its JSON answer; the account never
        // signs in on the device and acts only through further handler calls.
        return server.handlers.get(50).handle(null, new JSONObject().put("uid", uid).put("token", "t-" + uid))
                .getLong("uk");
    }

    /**
     * Sends a type-0 message from the given user to alice; its content is a JSON object serialized
     * to a string that holds the text. signIn must have run first so alice is set.
     */
    private void send(long from, String text) throws Exception {
        server.handlers.get(55).handle(server.user(from), new JSONObject().put("msg", new JSONObject()
                .put("type", 0).put("contacter", alice).put("content", new JSONObject().put("text", text).toString())));
    }

    @Test
    public void messageInBackgroundPostsNotificationUntilTheAppComesToFront() throws Exception {
        long bob = account("bob");
        signIn();
        // The screen is created, then paused and stopped, so a screen of the app exists but none
        // is in front when the message arrives.
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        screen.pause().stop();
        send(bob, "hello");
        ImTestSupport.runUntil(app, () -> notices.size() == 1);
        Notification notice = notices.getNotification(0);
        // The notice asks for both the default sound and the default vibration.
        assertEquals("您有新的咨询消息", shadowOf(notice).getContentText().toString());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notice.defaults);
        // The PendingIntent's saved intent shows that a tap opens ChatActivity for bob.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(bob, ((ChatUser) tap.getParcelableExtra("user")).getUserId());

        // Bringing the screen back to the front removes the posted notification.
        screen.start().resume();
        assertEquals(0, notices.size());

        screen.pause().stop();
        // A request from bob targeting alice, sent while the app is behind again, gives a
        // notification titled with bob's name.
        server.handlers.get(53).handle(server.user(bob), new JSONObject().put("target_user", alice));
        ImTestSupport.runUntil(app, () -> notices.size() == 1);
        assertEquals("bob 请求添加您为好友", shadowOf(notices.getNotification(0)).getContentTitle().toString());
    }

    @Test
    public void backOnTheLastScreenLetsMessagesPostNotifications() throws Exception {
        long bob = account("bob");
        signIn();
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        // Back on the only screen and then destroying it leaves no screen at all; a message must
        // still be noticed.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        send(bob, "hello");
        ImTestSupport.runUntil(app, () -> notices.size() == 1);
    }

    @Test
    public void twoSendersGiveTheCounts() throws Exception {
        long bob = account("bob");
        long carol = account("carol");
        signIn();
        // holding alice's queue keeps her poll from answering before both messages wait in it
        synchronized (server.user(alice)) {
            send(bob, "one");
            send(carol, "two");
        }
        // Both messages come in one answer, so a single notification sums them: two contacts, two
        // messages.
        ImTestSupport.runUntil(app, () -> notices.size() == 1);
        Notification notice = notices.getNotification(0);
        assertEquals("新消息", shadowOf(notice).getContentTitle().toString());
        assertEquals("2 个联系人发来 2 条消息", shadowOf(notice).getContentText().toString());
    }

    @Test
    public void notificationsOffPostNoneAndVibrate() throws Exception {
        long bob = account("bob");
        signIn();
        // With the notification bar and ring both off, no notification is posted, yet the message
        // still vibrates for 500 ms as the vibrator shadow reports.
        IMConfig.getInstance(app).setNotifycationBarTip(false);
        IMConfig.getInstance(app).setRingTip(false);
        send(bob, "quiet");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        ImTestSupport.runUntil(app, () -> shadowOf(vibrator).getMilliseconds() == 500);
        assertEquals(0, notices.size());
    }

    /**
     * Static, so the handler set in CrashApp.onCreate, outside any test instance, can record what
     * it receives; the shown code never clears it.
     */
    static final List<Throwable> handedOn = new ArrayList<>();

    /** The app started where another handler is the default, as the platform's is on a device. */
    public static class CrashApp extends AppTestSupport.App {
        @Override
        public void onCreate() {
            // Set before super.onCreate, so any handler the application installs there finds this
            // one already as the default.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
            super.onCreate();
        }
    }

    @Test
    @Config(application = CrashApp.class)
    public void crashWritesTheLogAndReachesThePreviousHandler() throws Exception {
        // The crash log is written to external storage, so storage is marked mounted before the
        // crash.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        // join returns only after the thread has ended, which is after its uncaught exception was
        // handled, so the log and handedOn are complete afterwards.
        thread.start();
        thread.join();
        // Clearing the default handler keeps the application's handler from outliving this test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(1, handedOn.size());
        assertEquals("boom", handedOn.get(0).getMessage());
        // Exactly one file is expected under baidu/imsdk/crash_log, beginning with the exception's
        // class name and message.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "baidu/imsdk/crash_log").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: boom"));
    }
}
