/*
 * Exercises ChatActivity and its adapter against a private stub.ImServer that each test starts on
 * a free port, with the SDK pointed at it through the imsdk.server property. Tests log accounts in
 * and out in turn to create peers and fetch the peer's profile through IMManager.getUser. They
 * open the activity with that profile as its "user" extra, then type, push or inject messages.
 * runUntil then waits for the list or the server to reach the expected state. Server state is read
 * back by calling its numbered handlers as a given user, and rows are read through the adapter
 * rather than the screen.
 */
package com.baidu.android.imbclient;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.baidu.android.imbclient.adapters.ChatAdapter;
import com.baidu.android.imbclient.ui.activities.ChatActivity;
import com.baidu.android.imbclient.ui.activities.FriendGroupActivity;
import com.baidu.android.imbclient.ui.fragment.ChatFragment;
import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.FriendGroupInfo;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.ImTestSupport;
import com.baidu.android.imsdk.db.DBManager;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.ImServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen against stub.ImServer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.App.class)
public class ChatScreenTest {
    private BClientApplication app;
    private ImServer server;
    /**
     * Collects values from getUser callbacks; user() removes the first one, so the list is empty
     * again between lookups.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        app = (BClientApplication) RuntimeEnvironment.getApplication();
        server = new ImServer(0);
        // The URL is built from server.port() rather than the constructor argument, so it names
        // the port the server actually bound.
        System.setProperty("imsdk.server", "http://127.0.0.1:" + server.port());
        // a finger on the screen: the windows are in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // the host lists the app's own task, whose top the notifier asks for
        AppTestSupport.taskOnTop(app, new ComponentName(app, ChatActivity.class));
    }

    @After
    public void tearDown() throws Exception {
        // SDK state is reset while the server still runs, and only then is the server stopped.
        ImTestSupport.reset(app);
        server.stop();
    }

    private long login(String uid, long appid) throws Exception {
        return AppTestSupport.login(app, uid, appid);
    }

    private void logout() throws Exception {
        // A non-zero result fails the test here, so a failed logout cannot carry the session into
        // the next login.
        assertEquals(0, ImTestSupport.logout(app));
    }

    /** The peer's profile as the app has it from the SDK. */
    private ChatUser user(long uk) throws Exception {
        IMManager.getUser(app, uk, (errorCode, user) -> results.add(user));
        // Blocks until the asynchronous callback lands; a callback with a null user still ends the
        // wait and yields null.
        ImTestSupport.runUntil(app, () -> !results.isEmpty());
        return (ChatUser) results.remove(0);
    }

    private ActivityController<ChatActivity> open(ChatUser peer) {
        // The peer goes in under "user", the same extra that the chat list puts on the intent it
        // starts.
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("user", peer)).setup();
    }

    private static ListView list(ChatActivity a) {
        return (ListView) a.findViewById(R.id.bd_im_listView);
    }

    private static List<ChatMsg> rows(ChatActivity a) {
        // The list wraps the ChatAdapter in a HeaderViewListAdapter because it has header views;
        // the inner adapter's indexes count messages only.
        ChatAdapter adapter = (ChatAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
        List<ChatMsg> msgs = new ArrayList<ChatMsg>();
        for (int i = 0; i < adapter.getCount(); i++) {
            msgs.add((ChatMsg) adapter.getItem(i));
        }
        return msgs;
    }

    private void type(ChatActivity a, String text) {
        ((EditText) a.findViewById(R.id.bd_im_chat_input_txt)).setText(text);
        a.findViewById(R.id.bd_im_chat_input_right_btn).performClick();
    }

    private static View row(ChatActivity a, int index, int id) {
        ListView list = list(a);
        // Shifts the index past the headers and passes no recycled view, so a fresh row is built
        // from current data even when it is scrolled off screen.
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list).findViewById(id);
    }

    /** A finger scrolled to the top pulls the list down and lets go. */
    private static void pullDown(ListView list) {
        // Lets pending layout and scroll work settle, then jumps to the first row so the drag
        // starts at the top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.setSelection(0);
        long t = SystemClock.uptimeMillis();
        // y runs 10, 40, … 400, giving fourteen events: a DOWN at 10, twelve MOVEs and an UP at
        // 400, the only value above 380, with 20 ms of looper time before each.
        for (int y = 10; y <= 400; y += 30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 10 ? MotionEvent.ACTION_DOWN
                    : y > 380 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 10, y, 0));
        }
    }

    @Test
    public void twoAccountsChat() throws Exception {
        // B logs in once so the server knows it, then A logs in for the first part.
        long b = login("4001", 7);
        logout();
        long a = login("4002", 7);
        ChatActivity chat = open(user(b)).get();
        View send = chat.findViewById(R.id.bd_im_chat_input_right_btn);
        ((EditText) chat.findViewById(R.id.bd_im_chat_input_txt)).setText("hello");
        // With text in the box the send button takes its send background; blankInputSendsNothing
        // checks that blank text leaves none.
        assertEquals(R.drawable.bd_im_send_btn_bg, shadowOf(send.getBackground()).getCreatedFromResId());
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(chat).size());
        // Right after the click the new row shows its progress indicator.
        assertEquals(View.VISIBLE, row(chat, 0, R.id.bd_im_chating_msg_send_progress).getVisibility());
        ImTestSupport.runUntil(app, () -> rows(chat).get(0).getStatus() == 0);
        // Once the row's status is 0, its send-status area is expected to be invisible.
        assertEquals(View.INVISIBLE, row(chat, 0, R.id.bd_im_chating_msg_send_status_layout).getVisibility());
        type(chat, "again");
        ImTestSupport.runUntil(app, () -> rows(chat).size() == 2 && rows(chat).get(1).getStatus() == 0);
        assertEquals("again", rows(chat).get(1).getTextContent());
        chat.finish();
        logout();

        // B, logged in again, gets both; its open chat shows them and tells the server they are read.
        login("4001", 7);
        ActivityController<ChatActivity> bChat = open(user(a));
        // Both messages were sent while B was logged out, so they reach B's chat only from the
        // server.
        ImTestSupport.runUntil(app, () -> rows(bChat.get()).size() == 2);
        assertEquals("hello", rows(bChat.get()).get(0).getTextContent());
        assertEquals(View.VISIBLE, row(bChat.get(), 0, R.id.bd_im_chating_time_txt).getVisibility());
        // The first row shows its time, and the second, sent moments later, does not.
        assertEquals(View.GONE, row(bChat.get(), 1, R.id.bd_im_chating_time_txt).getVisibility());
        ImTestSupport.runUntil(app, () -> isRead(a, b, 2));
        // A's next 23 come while the chat is open; a message 11 minutes later shows its time.
        for (int i = 0; i < 23; i++) {
            // Posts as A straight through the server handler, with no client for A, so the
            // messages arrive while B's chat is open.
            server.handlers.get(55).handle(server.user(a), new JSONObject().put("msg", new JSONObject()
                    .put("contacter", b).put("content", new JSONObject().put("text", "m" + i).toString())));
        }
        ImTestSupport.runUntil(app, () -> rows(bChat.get()).size() == 25);
        // The 2 earlier messages plus 23 make 25 rows, with m22 last.
        assertEquals("m22", rows(bChat.get()).get(24).getTextContent());
        // 660 seconds, eleven minutes, after the last row's time is enough for the new row to show
        // its time while the row before it shows none.
        server.push(b, new JSONObject().put("msgid", server.nextMsgId()).put("from_user", a).put("contacter", b)
                .put("content", "{\"text\":\"later\"}").put("time", rows(bChat.get()).get(24).getMsgTime() + 660));
        ImTestSupport.runUntil(app, () -> rows(bChat.get()).size() == 26);
        assertEquals(View.GONE, row(bChat.get(), 24, R.id.bd_im_chating_time_txt).getVisibility());
        assertEquals(View.VISIBLE, row(bChat.get(), 25, R.id.bd_im_chating_time_txt).getVisibility());
        bChat.pause();
        // The count is 25, not 26: it expects the two typed messages and the 23 handler posts, not
        // the message delivered through server.push.
        ImTestSupport.runUntil(app, () -> isRead(a, b, 25));
        // After the pause the local unread count for A is zero.
        assertEquals(0, DBManager.getInstance().getNewMsgNum(0, a));
        bChat.get().finish();
        logout();

        // A on another device: the newest 20, then pulling down brings the 5 older ones.
        login("4002", 8);
        // Logging in with appid 8 stands for another device; the chat first shows the newest 20 of
        // the 25 stored messages.
        ChatActivity again = open(user(b)).get();
        ImTestSupport.runUntil(app, () -> rows(again).size() == 20);
        pullDown(list(again));
        ImTestSupport.runUntil(app, () -> rows(again).size() == 25);
        // After the pull the list holds all 25 in order, oldest "hello" first and m22 last.
        assertEquals("hello", rows(again).get(0).getTextContent());
        assertEquals("m22", rows(again).get(24).getTextContent());
    }

    @Test
    public void sendWithServerDownFailsAndResendIconSends() throws Exception {
        long b = login("4101", 7);
        logout();
        login("4102", 7);
        ChatActivity chat = open(user(b)).get();
        // Keeps the working URL, to restore it before resending.
        String up = System.getProperty("imsdk.server");
        // Binding port 0 gets a free port, and closing it leaves nothing listening there, so sends
        // to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("imsdk.server", "http://127.0.0.1:" + closed.getLocalPort());
        type(chat, "lost");
        ImTestSupport.runUntil(app, () -> rows(chat).size() == 1 && rows(chat).get(0).getStatus() == 2);
        // The send ends in status 2 with the network-failure toast, and the row's resend icon is
        // shown.
        assertEquals(app.getString(R.string.bd_im_network_error_send_msg_fail), ShadowToast.getTextOfLatestToast());
        View resend = row(chat, 0, R.id.bd_im_chating_msg_send_status);
        assertEquals(View.VISIBLE, resend.getVisibility());

        System.setProperty("imsdk.server", up);
        // Restoring the URL first lets the resend reach the server; the same row moves to status 0
        // and no second row is added.
        resend.performClick();
        ImTestSupport.runUntil(app, () -> rows(chat).size() == 1 && rows(chat).get(0).getStatus() == 0);
        assertEquals(View.INVISIBLE, row(chat, 0, R.id.bd_im_chating_msg_send_status_layout).getVisibility());
        // Both the local store and the server now hold the message; fetched from B's side, the
        // first message in the chat with A reads "lost".
        assertEquals(0, DBManager.getInstance().fetchMsg(0, b, 0, 5).get(0).getStatus());
        JSONObject onServer = server.handlers.get(56).handle(server.user(b), new JSONObject()
                .put("contacter", IMManager.getUK(app)).put("count", 5)).getJSONArray("msgs").getJSONObject(0);
        assertEquals("lost", new JSONObject(onServer.getString("content")).getString("text"));
    }

    @Test
    public void blankInputSendsNothing() throws Exception {
        long b = login("4201", 7);
        logout();
        login("4202", 7);
        ChatActivity chat = open(user(b)).get();
        // Waits until no service start is queued, so the null check after typing shows that the
        // blank send started none.
        ImTestSupport.runUntil(app, () -> null == shadowOf(app).peekNextStartedService());
        View send = chat.findViewById(R.id.bd_im_chat_input_right_btn);
        type(chat, "   ");
        shadowOf(Looper.getMainLooper()).idle();
        // Whitespace-only text leaves the send button without a background and adds no row, and
        // the more-options panel stays visible.
        assertEquals(null, send.getBackground());
        assertEquals(0, rows(chat).size());
        assertEquals(null, shadowOf(app).peekNextStartedService());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.bd_im_chat_showmore_layout).getVisibility());
    }

    @Test
    public void strangerIsAddedAsFriendIntoPickedGroup() throws Exception {
        long b = login("4301", 7);
        logout();
        long a = login("4302", 7);
        // Creates a group named "work" for A on the server and keeps its id, to pick that group in
        // the list.
        long work = server.handlers.get(120).handle(server.user(a), new JSONObject().put("friend_group_name", "work"))
                .getLong("friend_group");
        ChatActivity chat = open(user(b)).get();
        View add = chat.findViewById(R.id.bd_im_chat_add_friend);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // The click starts the group picker for a result; the test builds FriendGroupActivity from
        // that same intent.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        FriendGroupActivity groups = Robolectric.buildActivity(FriendGroupActivity.class, pick).setup().get();
        ListView list = (ListView) groups.findViewById(R.id.bd_im_fgroup);
        // Two groups are listed, the one just created and one other; only the one whose id matches
        // work is clicked.
        ImTestSupport.runUntil(app, () -> list.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            if (work == ((FriendGroupInfo) list.getAdapter().getItem(i)).getFriendGroupId()) {
                shadowOf(list).performItemClick(i);
            }
        }
        groups.findViewById(R.id.bd_im_confirm).performClick();
        // The group screen's result code and intent are handed to the chat by hand, since the two
        // activities were built separately.
        shadowOf(chat).receiveResult(pick, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
        // Done once the button hides and the server lists B as the only member of work.
        ImTestSupport.runUntil(app, () -> View.GONE == add.getVisibility() && isInGroup(a, work, b));
        // B has A's request to confirm
        assertEquals(1, server.handlers.get(70).handle(server.user(b), new JSONObject().put("uid", a))
                .getJSONObject("user").getInt("status_reverse"));
        // B accepts: A's open chat takes the notice as no chat message
        server.handlers.get(68).handle(server.user(b), new JSONObject().put("target_user", a));
        // After B accepts, the local profile's status_reverse drops to 0, and the notice adds no
        // row to the chat.
        ImTestSupport.runUntil(app, () -> 0 == DBManager.getInstance().getChatUser(b).getStatusReverse());
        assertEquals(0, rows(chat).size());
    }

    @Test
    public void reusedNoticeRowShowsNoEarlierText() throws Exception {
        long b = login("4401", 7);
        ChatActivity chat = open(user(b)).get();
        // Builds two notice messages directly: the first carries a member name in its content and
        // notify command 10, the second an empty object and command 0.
        ChatMsg joined = new ChatMsg(1, -1, 9, 0, "{\"members\":[{\"member_name\":\"carol\"}]}");
        joined.setNotifyCmd(10);
        ChatMsg created = new ChatMsg(1, -1, 9, 0, "{}");
        created.setNotifyCmd(0);
        // A separate adapter over just these two messages, apart from the activity's own list.
        ChatAdapter adapter = new ChatAdapter(chat, new ArrayList<ChatMsg>(Arrays.asList(joined, created)), 1, null,
                null, null, null);
        View row = adapter.getView(0, null, list(chat));
        TextView text = (TextView) row.findViewById(R.id.bd_im_group_sys_notify);
        assertEquals("carol加入本群", text.getText().toString());
        // Passing row 0's view as the recycled view for row 1 reuses the same TextView, so the
        // second notice must clear the text left by the first.
        adapter.getView(1, row, list(chat));
        assertEquals("", text.getText().toString());
    }

    @Test
    public void aMessageAlreadyListedIsNotListedAgain() throws Exception {
        long a = login("4401", 7);
        logout();
        long b = login("4402", 7);
        for (String text : new String[] {"one", "two"}) {
            // Two messages from A to B are posted on the server before B opens the chat, so both
            // load from there.
            server.handlers.get(55).handle(server.user(a), new JSONObject().put("msg", new JSONObject()
                    .put("contacter", b).put("content", new JSONObject().put("text", text).toString())));
        }
        ChatActivity chat = open(user(a)).get();
        ImTestSupport.runUntil(app, () -> rows(chat).size() == 2);
        ChatFragment fragment = (ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.bd_im_chat_main_content);
        // A copy of the first listed message, the same message already shown.
        ArrayList<ChatMsg> first = new ArrayList<ChatMsg>(rows(chat).subList(0, 1));
        // the first one comes again, received and then fetched
        fragment.onReceiveMessage(0, 0, first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(chat).size());
        fragment.onFetchMessageResult(0, first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(chat).size());
        assertEquals("one", rows(chat).get(0).getTextContent());
    }

    private boolean isInGroup(long a, long group, long b) {
        try {
            // The JSON of group_members must equal "[b]" exactly, so b must be the only member of
            // the group.
            return server.handlers.get(124).handle(server.user(a), new JSONObject().put("friend_group", group))
                    .getJSONArray("group_members").toString().equals("[" + b + "]");
        } catch (Exception e) {
            // Wraps checked exceptions so the method can be called inside runUntil lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Whether the server holds n messages from a to b, all read. */
    private boolean isRead(long a, long b, int n) {
        try {
            // The count of 50 caps the fetch, so n above 50 can never match.
            JSONArray msgs = server.handlers.get(56).handle(server.user(a),
                    new JSONObject().put("contacter", b).put("count", 50)).getJSONArray("msgs");
            int read = 0;
            for (int i = 0; i < msgs.length(); i++) {
                read += msgs.getJSONObject(i).getInt("is_read");
            }
            // True only when exactly n messages come back and their is_read values sum to n.
            return msgs.length() == n && read == n;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
