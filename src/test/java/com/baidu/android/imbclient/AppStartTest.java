/*
 * Robolectric tests that launch the splash activity and follow the app's start as a user would.
 * The user signs in through the passport view, the IM login is answered by the shared ImServer,
 * and the lapp list and update data come from the shared AppServer. Each test gets a fresh
 * application through AppTestSupport.App. Tests that need other server data start their own
 * AppServer or replace the IM login handler, and tearDown puts both back so the next test sees the
 * shared setup. StartApp supplies the launch, next-activity and result helpers.
 */
package com.baidu.android.imbclient;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.ui.activities.IMMainActivity;
import com.baidu.android.imbclient.ui.activities.LoginActivity;
import com.baidu.android.imbclient.ui.activities.NoLappDialogActivity;
import com.baidu.android.imbclient.ui.fragment.ChatRecordFragment;
import com.baidu.android.imbclient.ui.widget.ConfirmDialogWidget;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.ImTestSupport;
import com.baidu.sapi2.SapiAccountManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stub.AppServer;
import stub.ImServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start through its own classes against stub.ImServer and stub.AppServer (see StartApp). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.App.class)
public class AppStartTest {

    /**
     * The shared IM login handler (method 50). Tests wrap or replace it, and tearDown restores it.
     */
    private final ImServer.Handler imLogin = StartApp.im.handlers.get(50);
    /**
     * This test's own AppServer, set only when appServer was called; stopped in tearDown.
     */
    private AppServer own;

    @BeforeClass
    public static void startServers() throws Exception {
        // The servers live for the whole class; only handlers and the API host property change per
        // test.
        StartApp.startServers();
        // a refused connection fails at once instead of after five retries 1.5 s apart
        BClientApplication.getAsyncHttpClient().setMaxRetriesAndTimeout(0, 0);
    }

    @AfterClass
    public static void stopServers() {
        StartApp.stopServers();
    }

    @After
    public void tearDown() {
        // Restores both the login handler and the API host, which appServer and the
        // refused-connection test point elsewhere. Otherwise a later test would send its requests
        // to a stopped server or a closed port.
        StartApp.im.handlers.put(50, imLogin);
        System.setProperty("imbclient.api.host", StartApp.apps.baseUrl());
        if (own != null) {
            own.stop();
        }
    }

    /** Serves stubs/appserver.json as changed by the test, in place of the shared AppServer. */
    private void appServer(Consumer<JsonObject> change) throws Exception {
        // The shared data file is read fresh on every call, so one test's changes never reach
        // another.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/appserver.json")
                .toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(data);
        // The changed data goes to a temporary file that is deleted when the JVM exits.
        File file = File.createTempFile("appserver", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // This starts the server on the file and points the app's host property at it.
        own = AppTestSupport.appServer(file);
    }

    /** Splash, its login button, the passport page with the account name; returns the login screen. */
    private Activity signIn(Activity splash, String name) throws Exception {
        splash.findViewById(R.id.loginBtn).performClick();
        // The login button must have opened LoginActivity before the name goes into the passport
        // view.
        Activity login = StartApp.next();
        assertTrue(login instanceof LoginActivity);
        StartApp.signIn(login.findViewById(R.id.sapi_webview), name);
        return login;
    }

    @Test
    public void firstStartSignsInAndOpensChatTabWithLappMenu() throws Exception {
        final List<String> tokens = new ArrayList<>();
        // Wraps the login handler to record the token of each IM login, then answers as the shared
        // handler does.
        StartApp.im.handlers.put(50, (caller, req) -> {
            tokens.add(req.getString("token"));
            return imLogin.handle(caller, req);
        });
        Activity splash = StartApp.launchSplash();
        // A first start has no stored session, so the splash shows its login button.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginBtn).getVisibility());
        Activity login = signIn(splash, "alice");
        IMMainActivity main = (IMMainActivity) StartApp.next();
        // Hands the login screen's result back to the splash; after that both must be finishing.
        StartApp.returnResult(splash, login);
        assertTrue(login.isFinishing() && splash.isFinishing());

        // The IM login must carry the passport session's bduss as its token.
        assertEquals(SapiAccountManager.getInstance().getSession().bduss, tokens.get(0));
        // The uk the SDK stored must be the one the server derives from the passport uid.
        assertEquals(ImServer.ukOf(SapiAccountManager.getInstance().getSession().uid), IMManager.getUK(main));
        // The lapp chosen for the session must be 10001.
        assertEquals(10001, LappManger.getInstance().getCurLogLappId());
        assertEquals("聊天", ((TextView) main.findViewById(R.id.bd_im_title)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.bd_im_main_content)
                instanceof ChatRecordFragment);
        // Gathers the text of every view under the side menu; the two lapp names must appear next
        // to each other in this order.
        String menu = StartApp.texts(main.findViewById(R.id.md__menu), new StringBuilder()).toString();
        assertTrue(menu, menu.contains("[Store service] [Travel help desk]"));
    }

    @Test
    public void secondStartWithStoredSessionGoesStraightToMain() throws Exception {
        AppTestSupport.signIn(StartApp.app(), "bob"); // the session an earlier start stored
        Activity splash = StartApp.launchSplash();
        // With a stored session the splash hides its button and opens the main screen by itself.
        assertEquals(View.GONE, splash.findViewById(R.id.loginBtn).getVisibility());
        assertTrue(StartApp.next() instanceof IMMainActivity);
        assertTrue(splash.isFinishing());
        assertTrue(IMManager.isLogin(splash));
    }

    @Test
    public void accountWithoutLappGetsNoLappDialogWhoseButtonLeadsToLogin() throws Exception {
        // An empty grants object gives the account no lapp.
        appServer(data -> data.add("grants", new JsonObject()));
        signIn(StartApp.launchSplash(), "carol");
        // The main screen opens first and then starts the dialog.
        Activity main = StartApp.next();
        Activity noLapp = StartApp.next();
        assertTrue(noLapp instanceof NoLappDialogActivity);
        noLapp.findViewById(R.id.tologinBtn).performClick();
        assertTrue(StartApp.next() instanceof LoginActivity);
        // The dialog's button has also ended the passport session.
        assertFalse(SapiAccountManager.getInstance().isLogin());
        // The dialog finishes only after delayed work on the main looper, so 800 ms of looper time
        // pass before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(noLapp.isFinishing());
        // Returning the dialog's result to the main screen makes it finish too.
        StartApp.returnResult(main, noLapp);
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerBuildOpensConfirmDialogWhoseOkDownloadsTheApk() throws Exception {
        // A version above the build's makes the start offer the update.
        appServer(data -> data.getAsJsonObject("update").getAsJsonObject("Android").addProperty("version", "1.1"));
        StartApp.launchSplash();
        // The update check runs in the background, so the test waits on the app until the dialog
        // shows.
        ImTestSupport.runUntil(StartApp.app(), ConfirmDialogWidget.getInstance()::isDialogShowing);
        ShadowDialog.getLatestDialog().findViewById(R.id.submitBtn).performClick();
        DownloadManager dm = (DownloadManager) StartApp.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The app keeps the enqueued download's id in default preferences under "downloadId"; 0
        // means none was stored.
        long id = PreferenceManager.getDefaultSharedPreferences(StartApp.app()).getLong("downloadId", 0);
        // The shadow download manager keeps the request, whose URI must point at this test's
        // server.
        String url = shadowOf(shadowOf(dm).getRequest(id)).getUri().toString();
        assertEquals(own.baseUrl() + "/update/imbclient-1.0.apk", url);
        // the download manager's fetch gets the build's bytes; any other name is not found
        File apk = File.createTempFile("update", ".apk");
        apk.deleteOnExit();
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The fetched file must match the built resources archive byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("target/resources.ap_").toPath()), Files.readAllBytes(apk.toPath()));
        // Any other file name under /update must be answered with 404.
        HttpURLConnection other = (HttpURLConnection) new URL(own.baseUrl() + "/update/other.apk").openConnection();
        assertEquals(404, other.getResponseCode());
    }

    @Test
    public void emptyAccountNameStaysOnLoginPage() throws Exception {
        // An empty name fails the passport login with code -1, shown in a toast. No session exists
        // and nothing was started.
        signIn(StartApp.launchSplash(), "");
        assertEquals("登录失败(-1)", ShadowToast.getTextOfLatestToast());
        assertFalse(SapiAccountManager.getInstance().isLogin());
        assertNull(shadowOf(StartApp.app()).getNextStartedActivity());
    }

    @Test
    public void lappListFailingWithoutCachedListShowsLoginButtonAgain() throws Exception {
        AppTestSupport.signIn(StartApp.app(), "dave");
        // The socket binds a free port and closes at once, so the host then names a port where
        // connections are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("imbclient.api.host", "http://127.0.0.1:" + closed.getLocalPort());
        Activity splash = StartApp.launchSplash();
        View button = splash.findViewById(R.id.loginBtn);
        // The failed lapp list brings the login button back; the test waits for that on the app.
        ImTestSupport.runUntil(StartApp.app(), () -> button.getVisibility() == View.VISIBLE);
        // The button must be usable again, and the toast must start with the error code.
        assertTrue(button.isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("errorCode:"));
        assertNull(shadowOf(StartApp.app()).getNextStartedActivity());
    }

    @Test
    public void refusedImLoginDropsPassportSession() throws Exception {
        // Every IM login now fails with error 1004.
        StartApp.im.handlers.put(50, (caller, req) -> {
            throw new ImServer.ImError(1004, "token refused");
        });
        signIn(StartApp.launchSplash(), "erin");
        // The app drops the passport session after the refusal. The test waits for that before it
        // checks the toast and that no screen was started.
        ImTestSupport.runUntil(StartApp.app(), () -> !SapiAccountManager.getInstance().isLogin());
        assertEquals("login errorCode:1004", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(StartApp.app()).getNextStartedActivity());
    }
}
