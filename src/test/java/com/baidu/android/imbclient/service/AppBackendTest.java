/*
 * Runs the app's backend jobs through LappService, AppSystemService and AppUpdateManager against a
 * stub server fed from a JSON data file. setUp resets the shared singletons, initialises the two
 * managers and signs in "alice"; each test then starts a server on the default stubs file or on a
 * temp file with its own data. Requests are asynchronous: the collecting listener appends either
 * the response object or "code description" to results, and await spins the main looper until
 * something arrives or five seconds pass. tearDown stops whatever server the test left running.
 */
package com.baidu.android.imbclient.service;

import android.app.Application;
import android.os.Looper;

import com.baidu.android.imbclient.AppTestSupport;
import com.baidu.android.imbclient.BClientApplication;
import com.baidu.android.imbclient.common.IMConfig;
import com.baidu.android.imbclient.dataproxy.DataCallbackListener;
import com.baidu.android.imbclient.dataproxy.DataProxy;
import com.baidu.android.imbclient.jsonbean.req.lapp.LappsInfoReq;
import com.baidu.android.imbclient.jsonbean.req.lapp.UserSummaryReq;
import com.baidu.android.imbclient.jsonbean.req.system.CheckAppUpdateReq;
import com.baidu.android.imbclient.jsonbean.resp.lapp.LappsInfoResp;
import com.baidu.android.imbclient.jsonbean.resp.lapp.UserSummaryResp;
import com.baidu.android.imbclient.jsonbean.resp.system.CheckAppUpdateResp;
import com.baidu.android.imbclient.mgr.AppUpdateManager;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.sapi2.SapiAccountManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app backend jobs (lapp list, update check, statistics) through the services against stub.AppServer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppBackendTest {
    private Application app;
    private AppServer server;
    private String uid;
    /**
     * Filled by every collector: errors as a String, data as the response object, so tests tell
     * them apart with instanceof or a cast.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps statics between tests; each test starts from fresh singletons
        AppTestSupport.resetSingletons(DataProxy.class, LappManger.class, AppUpdateManager.class,
                IMConfig.class, SapiAccountManager.class);
        // a refused connection fails at once instead of after five retries 1.5 s apart
        BClientApplication.getAsyncHttpClient().setMaxRetriesAndTimeout(0, 0);
        // Called after the reset so the fresh singleton instances, not the discarded ones, receive
        // the application.
        LappManger.getInstance().init(app);
        AppUpdateManager.getInstance().init(app);
        // The signed-in account's uid, used by fetchLapps as the request uid.
        uid = AppTestSupport.signIn(app, "alice");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * With null data the shared stubs/appserver.json is served; otherwise the data goes into a
     * temp file removed when the JVM exits, leaving the shared file untouched.
     */
    private void startServer(String data) throws Exception {
        File file = new File("stubs/appserver.json");
        if (data != null) {
            file = File.createTempFile("appserver", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        }
        server = AppTestSupport.appServer(file);
    }

    /**
     * Generic so one collector serves every response type; T is not checked at runtime, so the
     * tests cast what they read back.
     */
    private <T> DataCallbackListener<T> collect() {
        return new DataCallbackListener<T>() {
            @Override
            public void onError(int errorCode, String errorDescription) {
                results.add(errorCode + " " + errorDescription);
            }

            @Override
            public void onDataCallback(T data) {
                results.add(data);
            }
        };
    }

    /**
     * Callbacks are posted to the main looper, so it must be idled to run them; the 5 ms sleep
     * gives the HTTP threads time. After 5000 ms the assertion fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private Object fetchLapps() throws InterruptedException {
        LappsInfoReq req = new LappsInfoReq();
        req.setUid(uid);
        // Cleared before each request so results.get(0) is this request's answer.
        results.clear();
        new LappService().getLappList(req, this.<LappsInfoResp>collect());
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * Joins ids with spaces and trims the trailing one: apps 10001 and 10002 give "10001 10002",
     * an empty list gives "".
     */
    private static String ids(List<LappsInfoResp.LappsInfoRespData> apps) {
        StringBuilder sb = new StringBuilder();
        for (LappsInfoResp.LappsInfoRespData app : apps) {
            sb.append(app.getId()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void lappListDropsClosedAppsAndIsLoadedFromDiskWhenServerIsDown() throws Exception {
        startServer(null);
        LappsInfoResp resp = (LappsInfoResp) fetchLapps();
        // The default stub data yields exactly these two ids, both in the response and in
        // LappManger's own list.
        assertEquals("10001 10002", ids(resp.getApps()));
        assertEquals("10001 10002", ids(LappManger.getInstance().getLapps()));

        server.stop();
        // Nulled so tearDown does not stop the server a second time.
        server = null;
        // Clears the private in-memory cache by reflection, so the list checked below can only
        // come from disk.
        Field cache = LappManger.class.getDeclaredField("mCache");
        cache.setAccessible(true);
        cache.set(LappManger.getInstance(), null);
        // With the server down the request fails and the collector stores an error string.
        assertTrue(fetchLapps() instanceof String);
        // loadFromDisk reads back what the first, successful fetch stored.
        assertTrue(LappManger.getInstance().loadFromDisk());
        assertEquals("10001 10002", ids(LappManger.getInstance().getLapps()));
    }

    @Test
    public void accountWithoutAppsGetsCode1AsAnEmptyList() throws Exception {
        // The only app is granted to another account, so alice has none.
        startServer("{\"apps\":[{\"id\":\"1\",\"name\":\"a\",\"logo\":\"\",\"status\":0}],"
                + "\"grants\":{\"someone-else\":[\"1\"]}}");
        LappsInfoResp resp = (LappsInfoResp) fetchLapps();
        // Error code 1 arrives as a normal response, not through onError, and leaves the manager
        // with no apps.
        assertEquals(1, resp.getErr_code());
        assertEquals(0, LappManger.getInstance().getLappCount());
    }

    /**
     * Serves one Android update entry with the given version and returns how many times the update
     * listener fired.
     */
    private int updateCheck(String version) throws Exception {
        startServer("{\"update\":{\"Android\":{\"version\":\"" + version
                + "\",\"description\":\"d\",\"force\":\"0\",\"url\":\"/update/x.apk\"}}}");
        // An array so the listener lambda can count.
        final int[] fetched = {0};
        AppUpdateManager.getInstance().addAppUpdateListener(() -> fetched[0]++);
        AppUpdateManager.getInstance().checkUpdate();
        // Waiting on getNewAppData rather than the listener lets the same-version case finish too:
        // it expects the data set and the listener not called.
        await(() -> AppUpdateManager.getInstance().getNewAppData() != null);
        return fetched[0];
    }

    @Test
    public void newerVersionReachesUpdateListeners() throws Exception {
        assertEquals(1, updateCheck("1.1"));
        assertTrue(AppUpdateManager.getInstance().hasNewApp());
        // The stub's relative url "/update/x.apk" comes back prefixed with the server's base url.
        assertEquals(server.baseUrl() + "/update/x.apk", AppUpdateManager.getInstance().getNewAppData().getUrl());
    }

    @Test
    public void twoDigitPartIsNewerThanOneDigitPart() throws Exception {
        // With the installed version at 1.9, "1.10" only counts as newer if parts compare as
        // numbers (10 > 9); a text comparison would put "1.10" first.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        assertEquals(1, updateCheck("1.10"));
    }

    @Test
    public void sameVersionDoesNotReachUpdateListeners() throws Exception {
        // "1.0" equals the installed version, so no update is reported.
        assertEquals(0, updateCheck("1.0"));
        assertFalse(AppUpdateManager.getInstance().hasNewApp());
    }

    @Test
    public void userStatisticsCountTheServedAccount() throws Exception {
        startServer(null);
        // Fetching the lapp list first makes the stub serve alice once, so the summary below
        // counts her as the one total, new and active user.
        fetchLapps();
        UserSummaryReq req = new UserSummaryReq();
        req.setAppid("10001");
        results.clear();
        new LappService().getUserSummaryInfo(req, this.<UserSummaryResp>collect());
        await(() -> !results.isEmpty());
        UserSummaryResp resp = (UserSummaryResp) results.get(0);
        assertEquals("1", resp.getTotal_user());
        assertEquals("1", resp.getNew_user());
        assertEquals("1", resp.getActive_user());
        assertEquals(1, resp.getData().size());
        // The single data point carries today's date in LocalDate's yyyy-MM-dd form.
        assertEquals(LocalDate.now().toString(), resp.getData().get(0).getTimestamp());
    }

    @Test
    public void errCodeReachesOnErrorWithServerMsg() throws Exception {
        startServer(null);
        UserSummaryReq req = new UserSummaryReq();
        // An appid the stub does not know; its error code and message reach onError joined as "2
        // unknown appid -1".
        req.setAppid("-1");
        new LappService().getUserSummaryInfo(req, this.<UserSummaryResp>collect());
        await(() -> !results.isEmpty());
        assertEquals("2 unknown appid -1", results.get(0));
    }

    @Test
    public void replyThatIsNotJsonGivesMinus2() throws Exception {
        // A plain JDK HttpServer on a free port that answers every path with status 200 and an
        // HTML page.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", ex -> {
            byte[] page = "<html><body>proxy login</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        html.start();
        try {
            // Points the API host at the HTML server so the update check reads a body that is not
            // JSON.
            System.setProperty("imbclient.api.host", "http://127.0.0.1:" + html.getAddress().getPort());
            new AppSystemService().checkAppUpadate(new CheckAppUpdateReq(), this.<CheckAppUpdateResp>collect());
            await(() -> !results.isEmpty());
            // Status 200 with a non-JSON body reaches onError as code -2.
            assertEquals("-2 JSON format error", results.get(0));
        } finally {
            // stop(0) returns without waiting for open exchanges.
            html.stop(0);
        }
    }
}
