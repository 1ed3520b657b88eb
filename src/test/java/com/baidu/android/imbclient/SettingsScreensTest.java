/*
 * Exercises the user statistics screen, the settings screen with its notification switches, data
 * usage and update check, and the light-app menu of the main screen, under Robolectric with local
 * IM and app servers. setUp wraps the IM server's handler 50 to record each appid it is called
 * with and to refuse one chosen appid, and serves a copy of the app server data with its version
 * raised. The Traffic shadow lets a test set the bytes the UID receive counter reports, so data
 * usage can be traced across a network change. openMenu, marks and pick drive the light-app list,
 * reading which rows are highlighted as a bit mask.
 */
package com.baidu.android.imbclient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.imbclient.common.IMConfig;
import com.baidu.android.imbclient.mgr.AppUpdateManager;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.ui.activities.IMMainActivity;
import com.baidu.android.imbclient.ui.activities.LoginActivity;
import com.baidu.android.imbclient.ui.activities.SettingActivity;
import com.baidu.android.imbclient.ui.activities.UserSummaryActivity;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.ImTestSupport;
import com.baidu.sapi2.SapiAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stub.AppServer;
import stub.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** User statistics, settings and the light-app menu against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.App.class, shadows = SettingsScreensTest.Traffic.class)
public class SettingsScreensTest {
    /** The app's traffic as the UID counters report it. */
    @Implements(TrafficStats.class)
    public static class Traffic extends ShadowTrafficStats {
        /**
         * Static and never reset; the data-usage test only adds to it, so its checks rest on
         * growth since the app last sampled, not on the starting value.
         */
        static long bytes;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return bytes;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            // Sent bytes always read 0, so each total shown equals the received bytes alone.
            return 0;
        }
    }

    private BClientApplication app;
    private AppServer appServer;
    private ImServer imServer;
    /**
     * Each appid handler 50 was called with, in call order, refused ones included.
     */
    private final List<Long> loginAppids = new ArrayList<>();
    /**
     * -1 refuses nothing; a test sets an appid here to make handler 50 throw ImError 1004 for it.
     */
    private long refusedAppid = -1;

    @Before
    public void setUp() throws Exception {
        app = (BClientApplication) RuntimeEnvironment.getApplication();
        imServer = new ImServer(0);
        // The original handler is kept and called after recording, so logins still succeed except
        // for refusedAppid.
        final ImServer.Handler login = imServer.handlers.get(50);
        imServer.handlers.put(50, (caller, req) -> {
            loginAppids.add(req.getLong("appid"));
            if (req.getLong("appid") == refusedAppid) {
                throw new ImServer.ImError(1004, "refused");
            }
            return login.handle(caller, req);
        });
        // A temporary copy of stubs/appserver.json is served with "version": "1.0" replaced by
        // 9.9; the replace needs that exact spacing, and without a match the copy is unchanged.
        File data = File.createTempFile("appserver", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/appserver.json").toPath()),
                StandardCharsets.UTF_8).replace("\"version\": \"1.0\"", "\"version\": \"9.9\"")
                .getBytes(StandardCharsets.UTF_8));
        appServer = AppTestSupport.appServer(data);
        System.setProperty("imsdk.server", "http://127.0.0.1:" + imServer.port());
        BClientApplication.getAsyncHttpClient().setMaxRetriesAndTimeout(0, 0);
    }

    @After
    public void tearDown() throws Exception {
        ImTestSupport.reset(app);
        imServer.stop();
        // Null when a statistics test has stopped the app server and cleared the field itself.
        if (appServer != null) {
            appServer.stop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsShowTheUsersTheLappHasServed() throws Exception {
        // Two users sign in with lapps, so the lapp's figures count two people.
        AppTestSupport.signInWithLapps(app, "bob");
        AppTestSupport.signInWithLapps(app, "alice");
        // The last lapp is set directly, with no IM login, for the statistics request to use.
        IMConfig.getInstance(app).setLastLoginLappId(10001);
        UserSummaryActivity activity = Robolectric.buildActivity(UserSummaryActivity.class).setup().get();
        final StickyListHeadersListView list = activity.findViewById(R.id.summaryListView);
        ImTestSupport.runUntil(app, () -> list.getVisibility() == View.VISIBLE);
        StickyListHeadersAdapter adapter = list.getAdapter();
        // Four rows: three totals each reading 2人, then today's row counting both users as new and
        // active under the 30天详情 header.
        assertEquals(4, adapter.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("2人", text(adapter.getView(i, null, list.getWrappedList()), R.id.totalTV));
        }
        View day = adapter.getView(3, null, list.getWrappedList());
        assertEquals(LocalDate.now().toString(), text(day, R.id.dateTV));
        assertEquals("2人", text(day, R.id.newTV));
        assertEquals("2人", text(day, R.id.activeTV));
        assertEquals("30天详情", text(adapter.getHeaderView(3, null, list.getWrappedList()), R.id.headerTitleTV));
    }

    @Test
    public void statisticsErrorsShowTheirTips() throws Exception {
        AppTestSupport.signIn(app, "alice");
        // With lapp 99 instead of 10001 the request ends in the general error tip 请求出错，请稍候再试.
        IMConfig.getInstance(app).setLastLoginLappId(99);
        UserSummaryActivity activity = Robolectric.buildActivity(UserSummaryActivity.class).setup().get();
        final View tip = activity.findViewById(R.id.infoView);
        ImTestSupport.runUntil(app, () -> tip.getVisibility() == View.VISIBLE);
        assertEquals("请求出错，请稍候再试", text(activity.getWindow().getDecorView(), R.id.tipsTV));

        // Stopping the app server and clearing the active network makes the next screen show the
        // network tip instead, with the list hidden; the field is nulled so tearDown skips it.
        appServer.stop();
        appServer = null;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(UserSummaryActivity.class).setup().get();
        final View offline = activity.findViewById(R.id.infoView);
        ImTestSupport.runUntil(app, () -> offline.getVisibility() == View.VISIBLE);
        assertEquals("网络异常，请检查您的网络连接", text(offline, R.id.tipsTV));
        assertEquals(View.GONE, activity.findViewById(R.id.summaryListView).getVisibility());
    }

    @Test
    public void notificationSwitchesAreSavedAndShownOnReturn() throws Exception {
        AppTestSupport.signIn(app, "alice");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.notifyView).performClick();
        idle();
        // The switches in order ring, vibrate and notification bar, matching the getters compared
        // below.
        int[] switches = {R.id.voiceSwitchIV, R.id.vibrateSwitchIV, R.id.notificationSwitchIV};
        // Toggling the first and third turns ring and bar off while vibrate stays on.
        activity.findViewById(switches[0]).performClick();
        activity.findViewById(switches[2]).performClick();
        IMConfig config = IMConfig.getInstance(app);
        assertEquals(Arrays.asList(false, true, false),
                Arrays.asList(config.getRingTip(), config.getVibrateTip(), config.getNotifycationBarTip()));

        // Back leaves the notification page; on reopening, each switch that is off shows its
        // left-aligned mark, so only vibrate's mark at index 1 is gone.
        activity.onBackPressed();
        activity.findViewById(R.id.notifyView).performClick();
        idle();
        int[] offMarks = {R.id.leftAlignVoiceIV, R.id.leftAlignVibrateIV, R.id.leftAlignNotifyIV};
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 1 ? View.GONE : View.VISIBLE, activity.findViewById(offMarks[i]).getVisibility());
        }
        // Toggling vibrate and bar again gives ring off, vibrate off, bar on.
        activity.findViewById(switches[1]).performClick();
        activity.findViewById(switches[2]).performClick();
        assertEquals(Arrays.asList(false, false, true),
                Arrays.asList(config.getRingTip(), config.getVibrateTip(), config.getNotifycationBarTip()));
    }

    @Test
    public void dataUsageTotalsGrowAfterTraffic() throws Exception {
        // the start sampled the active network, mobile by default
        Traffic.bytes += 3000;
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.dataUsageView).performClick();
        idle();
        // They show under mobile, and wifi shows 0 formatted the same way.
        assertEquals(Formatter.formatFileSize(activity, 3000), text(activity.getWindow().getDecorView(), R.id.mobileTV));
        assertEquals(Formatter.formatFileSize(activity, 0), text(activity.getWindow().getDecorView(), R.id.wifiTV));
        activity.onBackPressed();

        // Switching to wifi and broadcasting the change makes the app sample again, so the next
        // 5000 bytes count for wifi while mobile keeps its 3000.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        Traffic.bytes += 5000;
        activity.findViewById(R.id.dataUsageView).performClick();
        idle();
        assertEquals(Formatter.formatFileSize(activity, 3000), text(activity.getWindow().getDecorView(), R.id.mobileTV));
        assertEquals(Formatter.formatFileSize(activity, 5000), text(activity.getWindow().getDecorView(), R.id.wifiTV));
    }

    @Test
    public void settingsOfferTheNewerBuildAndOpenTheFaq() throws Exception {
        AppTestSupport.signIn(app, "alice");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The update check finishes after the screen opens; hasNewApp turns true from the raised
        // version setUp served.
        ImTestSupport.runUntil(app, () -> AppUpdateManager.getInstance().hasNewApp());
        assertEquals("有新版本可更新", text(activity.getWindow().getDecorView(), R.id.newversionTV));
        activity.findViewById(R.id.appupdateView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message still reads 1.0, so it does not come from the version field that setUp
        // replaced.
        assertEquals("1.0\nFirst release.", ((TextView) dialog.findViewById(R.id.msgTV)).getText().toString());

        // Feedback opens the FAQ as a VIEW intent on the app server's /faq path.
        activity.findViewById(R.id.feedbackView).performClick();
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(appServer.baseUrl() + "/faq", faq.getDataString());
    }

    /** Signs alice in, logs the IM session into lapp 10001 as the app does, and opens the main screen. */
    private IMMainActivity openMenu() throws Exception {
        AppTestSupport.signInWithLapps(app, "alice");
        LappManger.getInstance().loginLapp(10001, SapiAccountManager.getInstance().getSession().bduss);
        ImTestSupport.runUntil(app, () -> IMConfig.getInstance(app).getLastLoginLappId(-1) == 10001);
        return Robolectric.buildActivity(IMMainActivity.class).setup().get();
    }

    /**
     * Sets bit i for each row whose menuItemView background colour is nonzero; only row 0 marked
     * gives 1, only row 1 gives 2. Rows are built fresh by the adapter, and the cast assumes a
     * ColorDrawable background.
     */
    private static int marks(ListView list) {
        int marked = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list).findViewById(R.id.menuItemView);
            marked |= ((ColorDrawable) row.getBackground()).getColor() != 0 ? 1 << i : 0;
        }
        return marked;
    }

    private void pick(ListView list, int position) {
        // The adapter builds a fresh item view, and position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void pickingAnotherLappLogsInAgainUnderIt() throws Exception {
        IMMainActivity activity = openMenu();
        ListView list = activity.findViewById(R.id.bd_im_lightapp);
        // Two lapps are offered, with row 0, lapp 10001, marked as current.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, marks(list));
        pick(list, 1);
        ImTestSupport.runUntil(app, () -> IMConfig.getInstance(app).getLastLoginLappId(-1) == 10002);
        // Handler 50 ran once per lapp: first for openMenu's login, then for the pick.
        assertEquals(Arrays.asList(10001L, 10002L), loginAppids);
        assertEquals(10002, LappManger.getInstance().getCurLogLappId());
        assertTrue(IMManager.isLogin(app));
        // Only row 1 is marked now, mask 2.
        assertEquals(2, marks(list));
    }

    @Test
    public void refusedLappLoginShowsTheServerCode() throws Exception {
        IMMainActivity activity = openMenu();
        // Set after openMenu, so only the login for the picked lapp is refused.
        refusedAppid = 10002;
        pick((ListView) activity.findViewById(R.id.bd_im_lightapp), 1);
        ImTestSupport.runUntil(app, () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the server's code 1004, and the last login lapp stays 10001.
        assertEquals("登录失败:1004", ShadowToast.getTextOfLatestToast());
        assertEquals(10001, IMConfig.getInstance(app).getLastLoginLappId(-1));
    }

    @Test
    public void logoutReturnsToLoginAndClearsTheSession() throws Exception {
        final IMMainActivity activity = openMenu();
        // Logging out finishes the main screen, opens LoginActivity and leaves neither the account
        // nor the IM session logged in.
        activity.findViewById(R.id.bd_im_logout_layout).performClick();
        ImTestSupport.runUntil(app, activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SapiAccountManager.getInstance().isLogin());
        assertFalse(IMManager.isLogin(app));
    }
}
