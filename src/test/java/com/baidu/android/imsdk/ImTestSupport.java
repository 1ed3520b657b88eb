/*
 * Keeps tests apart and drives the SDK. ServerTest opens one ImServer per test class and sets the
 * system property imsdk.server to its port before every test. reset clears the SDK singletons by
 * reflection. runUntil replays each started-service intent and idles the main looper until a
 * condition holds. login and logout wrap the IMManager calls with an Answer listener and wait for
 * its code.
 */
package com.baidu.android.imsdk;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.android.imsdk.internal.IMConnection;
import com.baidu.android.imsdk.internal.IMManagerImpl;
import com.baidu.android.imsdk.internal.IMService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stub.ImServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs no started service and keeps statics between tests: this does both jobs. Also the stand-in
 * ImServer and the login through IMManager that the tests share.
 */
public final class ImTestSupport {

    /** Base of the test classes that share one stand-in ImServer: the SDK is pointed at it before each test. */
    public abstract static class ServerTest {
        protected static ImServer server;

        @BeforeClass
        public static void startServer() throws Exception {
            // Port 0 asks the system for a free port; port() gives the one bound.
            server = new ImServer(0);
        }

        @AfterClass
        public static void stopServer() {
            server.stop();
        }

        /** Again each test: a test may point the SDK elsewhere. */
        @Before
        public void pointAtServer() {
            System.setProperty("imsdk.server", "http://127.0.0.1:" + server.port());
        }
    }

    /** Stops the push loop and drops the SDK singletons that hold the previous test's application. */
    public static void reset(Application app) throws Exception {
        // Stops the old connection while its instance is still reachable; once the field is null,
        // getInstance would build a new one.
        IMConnection.getInstance(app).stop();
        // Class name and static field pairs; nulling them makes the next getInstance build objects
        // with the current application.
        for (String[] f : new String[][] {{IMManagerImpl.class.getName(), "mInstance"},
                {IMConnection.class.getName(), "sInstance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the started service intents through IMService and the main looper until done (20 s at most: a loaded machine is slow). */
    public static void runUntil(Application app, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Checked on every pass, so a condition that never holds fails with "timed out" after
            // 20 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent = shadowOf(app).getNextStartedService();
            if (null != intent) {
                // Each intent gets a newly built service: create, then startCommand with flags 0
                // and startId 1.
                Robolectric.buildService(IMService.class, intent).create().startCommand(0, 1);
            } else {
                // With no intent pending, sleeps 5 ms so background work can go on without a busy
                // spin.
                Thread.sleep(5);
            }
            // Runs what was posted to the main looper, such as listener callbacks, before the
            // condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Logs uid in through IMManager and runs the service until the answer; returns its error code. */
    public static int login(Application app, String uid, String token) throws Exception {
        // The uid is set before login; only the token goes with the call.
        IMManager.setUid(app, uid);
        Answer answer = new Answer();
        IMManager.login(app, token, answer);
        runUntil(app, () -> answer.code != -1);
        return answer.code;
    }

    /** Logs the account out through IMManager and runs the service until the answer; returns its error code. */
    public static int logout(Application app) throws Exception {
        Answer answer = new Answer();
        IMManager.logout(app, answer);
        runUntil(app, () -> answer.code != -1);
        return answer.code;
    }

    private static final class Answer implements ILoginListener {
        /**
         * -1 until a result comes; a login and a logout answer both write here.
         */
        int code = -1;

        @Override
        public void onLoginResult(int errorCode, ChatUser user) {
            code = errorCode;
        }

        @Override
        public void onLogoutResult(int errorCode, String msg) {
            code = errorCode;
        }
    }
}
