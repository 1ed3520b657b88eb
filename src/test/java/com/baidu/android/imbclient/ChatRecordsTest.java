/*
 * Drives the chat tab's conversation list in IMMainActivity under Robolectric while other accounts
 * post messages to the server that the parent ServerTest shares. Each test signs an account in and
 * logs it into lapp 10001, opens the activity, then injects messages by calling the server's
 * handlers directly. It then waits with ImTestSupport.runUntil until the list catches up. Helpers
 * read row text, run the main looper in 300 ms steps and swipe rows to expose their buttons.
 * tearDown resets the SDK state after every test.
 */
package com.baidu.android.imbclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.imbclient.common.IMConfig;
import com.baidu.android.imbclient.jsonbean.resp.lapp.LappsInfoResp;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.ui.activities.ChatActivity;
import com.baidu.android.imbclient.ui.activities.IMMainActivity;
import com.baidu.android.imbclient.ui.widget.SwipeListView;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.ImTestSupport;
import com.baidu.sapi2.SapiAccountManager;
import com.google.gson.Gson;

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

import java.time.Duration;

import stub.ImServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The chat tab's conversation list against stub.ImServer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.App.class)
public class ChatRecordsTest extends ImTestSupport.ServerTest {
    private BClientApplication app;
    private ActivityController<IMMainActivity> main;
    /**
     * Holds the list view of the latest activity opened by openChats; reopening replaces it, so
     * row lookups always read the current screen.
     */
    private SwipeListView list;

    @Before
    public void setUp() {
        // nothing on this path asks the app backend
        System.setProperty("imbclient.api.host", "http://127.0.0.1:1");
        app = (BClientApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        ImTestSupport.reset(app);
    }

    /** Signs name in, logs the IM session into lapp 10001 as the app does; returns the uk. */
    private long signIn(String name) throws Exception {
        AppTestSupport.signIn(app, name);
        // Caches a one-app lapp list holding id 10001, so the loginLapp call below finds that app
        // without a backend request.
        LappManger.getInstance().memCache(new Gson().fromJson("{\"apps\":[{\"id\":\"10001\"}]}", LappsInfoResp.class));
        LappManger.getInstance().loginLapp(10001, SapiAccountManager.getInstance().getSession().bduss);
        // Login finishes asynchronously; the wait ends once the config records 10001 as the last
        // logged-in lapp, and only then is the uk read.
        ImTestSupport.runUntil(app, () -> IMConfig.getInstance(app).getLastLoginLappId(-1) == 10001);
        return IMManager.getUK(app);
    }

    private void openChats() {
        // the host lists the app's own task, whose top the notifier asks for
        AppTestSupport.taskOnTop(app, new ComponentName(app, IMMainActivity.class));
        main = Robolectric.buildActivity(IMMainActivity.class).setup();
        list = main.get().findViewById(R.id.bd_im_chat_record_listview);
        // Runs main-looper work posted during setup, so the first rows are laid out before a test
        // reads them.
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 300 ms and runs every task that falls due in that
        // window, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Another account, signed in on the server alone, sends text to uk. */
    private static void send(String from, long to, String text) throws Exception {
        // The null caller makes the sender known to the server without any client; the next call
        // then posts the message as that user.
        server.handlers.get(50).handle(null, new JSONObject().put("uid", from).put("token", "t"));
        server.handlers.get(55).handle(server.user(ImServer.ukOf(from)), new JSONObject().put("msg",
                new JSONObject().put("type", 0).put("contacter", to).put("content",
                        new JSONObject().put("text", text).toString())));
    }

    private String text(int row, int id) {
        // Reads the views currently laid out, so the row must be on screen; getChildAt returns
        // null past the last child.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private void swipe(int row) {
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Presses at x=300 and drags left through 150 to 20 over 150 ms, a 280 px horizontal pull
        // at the row's vertical centre.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 20, y, 0));
        idle();
        // A full swipe leaves the row scrolled by exactly the width of its hidden right-hand
        // buttons, so the buttons pressed next are fully shown.
        assertEquals(list.getRightViewWidth(), child.getScrollX());
    }

    @Test
    public void messagesListPinDeleteAndOpen() throws Exception {
        long me = signIn("rec-alice");
        openChats();
        send("rec-bob", me, "hello");
        ImTestSupport.runUntil(app, () -> list.getChildCount() == 1);
        send("rec-bob", me, "how are you");
        // Two messages from one sender make one row whose unread badge reads 2, not two rows.
        ImTestSupport.runUntil(app, () -> "2".equals(text(0, R.id.bd_im_top_newmsg_txt)));
        assertEquals("rec-bob", text(0, R.id.bd_im_record_item_name));
        assertEquals("how are you", text(0, R.id.bd_im_record_item_lastmsg));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.bd_im_record_item_time).getVisibility());

        send("rec-carol", me, "hi");
        ImTestSupport.runUntil(app, () -> list.getChildCount() == 2);
        // Remembers whichever sender sits second, so the test can check that pinning moves that
        // row to the top.
        String pinned = text(1, R.id.bd_im_record_item_name);
        swipe(1);
        list.getChildAt(1).findViewById(R.id.bd_im_to_top).performClick();
        idle();
        assertEquals(pinned, text(0, R.id.bd_im_record_item_name));
        // Destroying and reopening the activity shows the pin outlives the adapter, and the
        // reopened top row carries the pin tag.
        main.pause().stop().destroy();
        openChats();
        assertEquals(pinned, text(0, R.id.bd_im_record_item_name));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.zhiding_tag_iv).getVisibility());

        swipe(0);
        list.getChildAt(0).findViewById(R.id.bd_im_to_delete).performClick();
        ImTestSupport.runUntil(app, () -> list.getChildCount() == 1);
        String left = text(0, R.id.bd_im_record_item_name);
        list.getChildAt(0).findViewById(R.id.itemView).performClick();
        Intent chat = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Opening a row starts ChatActivity with the peer under the "user" extra, whose id must
        // equal the server's uk for the name on that row.
        assertEquals(ImServer.ukOf(left), ((ChatUser) chat.getParcelableExtra("user")).getUserId());
        idle();
        // Once the looper runs after the row is opened, the unread badge is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.bd_im_top_newmsg_txt).getVisibility());
    }

    @Test
    public void unknownSendersNameIsFetched() throws Exception {
        long me = signIn("rec-dave");
        openChats();
        // the profile fetch before the push is refused once, so the sender is still unknown when it lands
        final ImServer.Handler profile = server.handlers.get(70);
        // A one-element array, so the lambda can count its calls.
        final int[] calls = {0};
        server.handlers.put(70, (caller, req) -> {
            // Only the first call fails with error 1005; every later call goes to the saved
            // handler.
            if (calls[0]++ == 0) {
                throw new ImServer.ImError(1005, "busy");
            }
            return profile.handle(caller, req);
        });
        try {
            send("rec-erin", me, "who am I");
            ImTestSupport.runUntil(app, () -> list.getChildCount() == 1);
        } finally {
            // Restores the saved handler even when the wait throws, since the static server is
            // shared by the class's tests.
            server.handlers.put(70, profile);
        }
        // The name shows although the first profile lookup failed, so a later lookup must have
        // succeeded.
        assertEquals("rec-erin", text(0, R.id.bd_im_record_item_name));
        assertEquals("who am I", text(0, R.id.bd_im_record_item_lastmsg));
    }

    @Test
    public void noNetworkShowsTheBanner() throws Exception {
        signIn("rec-frank");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadow report no connection before the activity is
        // built, so the banner shows from the start.
        shadowOf(cm).setActiveNetworkInfo(null);
        openChats();
        View banner = main.get().findViewById(R.id.nonetworkLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The connectivity broadcast, delivered through the main looper, is expected on its own to
        // hide the banner.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
