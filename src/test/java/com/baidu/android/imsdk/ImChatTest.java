/*
 * Runs chat between accounts on one ImServer, switching the single SDK between them with login,
 * which resets the SDK, sets the appid, registers a listener that collects received messages and
 * their type, and signs in. Calls answer through callbacks that append to results; await drives
 * the app with ImTestSupport.runUntil until an entry is there, and each helper removes its own
 * entry so results is empty between steps. The tests cover increasing message ids, the login sync
 * batch, paging history from the server, deletion, profiles and IP lookup, offline sending, calls
 * made while logged out and a pushed message.
 */
package com.baidu.android.imsdk;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.baidu.android.imsdk.db.DBManager;
import com.baidu.android.imsdk.internal.IMManagerImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Single chat between two accounts on one ImServer; the SDK holds one account, so the test switches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImChatTest extends ImTestSupport.ServerTest {
    private Application app;
    private final List<Object> results = new ArrayList<Object>();
    private final ArrayList<ChatMsg> received = new ArrayList<ChatMsg>();
    /**
     * An array so the listener lambda can write it; -1 until a batch arrives.
     */
    private final int[] receivedType = {-1};

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The SDK as a fresh client of uid (the previous account's server session stays unless logged out). */
    private long login(String uid, long appid) throws Exception {
        // The reset comes first so neither the appid nor a listener carries over from the previous
        // account.
        ImTestSupport.reset(app);
        IMManager.setAppid(app, appid);
        received.clear();
        IMManager.registerMessageReceiveListener(app, (errorCode, type, msgs) -> {
            received.addAll(msgs);
            receivedType[0] = type;
        });
        // The token is built from the uid; 0 means the login succeeded.
        assertEquals(0, ImTestSupport.login(app, uid, "token-" + uid));
        return IMManager.getUK(app);
    }

    private void await() throws Exception {
        ImTestSupport.runUntil(app, () -> !results.isEmpty());
    }

    private ChatMsg send(long to, String text) throws Exception {
        // Type 0 text content, sent from the current account's uk; the send time is set in
        // seconds.
        ChatMsg msg = new ChatMsg(0, 0, to, IMManager.getUK(app), new JSONObject().put("text", text).toString());
        msg.setMsgTime(System.currentTimeMillis() / 1000);
        msg.setStatus(1);
        IMManager.sendMessage(app, msg, (errorCode, sent) -> results.add(Arrays.asList(errorCode, sent)));
        await();
        // Removed so the next await waits for a new entry rather than this one.
        List<?> result = (List<?>) results.remove(0);
        assertEquals(0, result.get(0));
        return (ChatMsg) result.get(1);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<ChatMsg> fetch(long contacter, long msgId, int count) throws Exception {
        IMManager.fetchMessage(app, 0, contacter, msgId, count, (errorCode, msgs) -> results.add(msgs));
        await();
        return (ArrayList<ChatMsg>) results.remove(0);
    }

    private void logout() throws Exception {
        assertEquals(0, ImTestSupport.logout(app));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void twoAccountsChat() throws Exception {
        // B signs in once to get its uk, then logs out so it is offline while A sends.
        long b = login("3001", 7);
        logout();
        long a = login("3002", 7);
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            ChatMsg sent = send(b, "m" + i);
            assertEquals(0, sent.getStatus());
            // Each sent id must be positive and greater than the one before, so ids grow in send
            // order.
            assertTrue(sent.getMsgId() > (i == 0 ? 0 : ids[i - 1]));
            ids[i] = sent.getMsgId();
        }
        // The sender's local store answers newest first: asking from 0 for one message gives
        // ids[2].
        assertEquals(ids[2], DBManager.getInstance().fetchMsg(0, b, 0, 1).get(0).getMsgId());

        // B logs in again: the login sync brings what came meanwhile, with A's profile, as one batch.
        login("3001", 7);
        // All three arrive in one batch of type 1, newest first, so m2 comes before m0.
        ImTestSupport.runUntil(app, () -> received.size() == 3);
        assertEquals(1, receivedType[0]);
        assertEquals("m2", received.get(0).getTextContent());
        assertEquals(a, received.get(0).getFromUser());
        ChatRecord record = IMManager.getChatRecords(app, 0, 10).get(0);
        assertEquals(a, record.getContacter());
        assertEquals("3002", record.getName());
        assertEquals("m2", record.getLastMsg());
        // The record counts 3 unread until setNewMsgReaded sets the stored count to 0.
        assertEquals(3, record.getNewMsgSum());
        assertTrue(IMManager.setNewMsgReaded(app, 0, a));
        assertEquals(0, DBManager.getInstance().getNewMsgNum(0, a));
        // 73 follows 67 on the service's one worker; A's session is still open.
        IMManagerImpl.getInstance(app).queryOnlineUser((errorCode, msg, online) -> results.add(online));
        await();
        boolean aOnline = false;
        for (ChatUser user : (ArrayList<ChatUser>) results.remove(0)) {
            // Or-ing over the list finds A wherever it appears.
            aOnline |= a == user.getUserId();
        }
        assertTrue(aOnline);

        // A on a second device (another local store) pages the history from the server, read by B.
        login("3002", 8);
        // Paging starts at 0 for the newest: the first page is ids[2] and ids[1], the next page
        // from ids[1] holds only m0.
        ArrayList<ChatMsg> page = fetch(b, 0, 2);
        assertEquals(2, page.size());
        assertEquals(ids[2], page.get(0).getMsgId());
        assertTrue(page.get(1).isMsgRead());
        page = fetch(b, page.get(1).getMsgId(), 2);
        assertEquals(1, page.size());
        assertEquals("m0", page.get(0).getTextContent());

        // A deletes the conversation: gone here and, for A, on the server.
        IMManager.deleteMsg(app, 1, 0, b, (errorCode, msg, category, contacter) -> results.add(errorCode));
        await();
        assertEquals(0, results.remove(0));
        // The local store for this conversation is empty, and a fetch from the server returns
        // nothing either.
        assertEquals(0, DBManager.getInstance().fetchMsg(0, b, 0, 10).size());
        assertEquals(0, fetch(b, 0, 20).size());
    }

    @Test
    public void gapLeftByLoginSyncIsFetchedWhenPagingBack() throws Exception {
        long b = login("3401", 7);
        logout();
        long a = login("3402", 7);
        // Room for 20 older messages and 21 newer ones.
        long[] ids = new long[41];
        for (int i = 0; i < 20; i++) {
            ids[i] = send(b, "old").getMsgId();
        }
        login("3401", 7);
        ImTestSupport.runUntil(app, () -> received.size() == 20);
        // B has received the 20 older ones before A sends the next 21.
        logout();
        login("3402", 7);
        for (int i = 20; i < 41; i++) {
            ids[i] = send(b, "new").getMsgId();
        }
        // The sync brings the newest 20 only; 20 older ones are stored below the one missed.
        login("3401", 7);
        ImTestSupport.runUntil(app, () -> received.size() == 20);
        // Newest first, the 20 synced are ids[40] down to ids[21], so ids[20] is the one missed;
        // paging back from ids[21] must bring it from the server first.
        assertEquals(ids[21], received.get(19).getMsgId());
        assertEquals(ids[20], fetch(a, ids[21], 20).get(0).getMsgId());
    }

    @Test
    public void profilesAndIp() throws Exception {
        long b = login("3101", 7);
        // B is not logged out, so its session stays open when the second account signs in.
        login("3102", 7);
        IMManager.getUser(app, b, (errorCode, user) -> results.add(user));
        await();
        assertEquals("3101", ((ChatUser) results.remove(0)).getUserName());
        assertTrue(IMManager.isUserExist(app, b));

        // 999 names no account, so only b's profile comes back.
        IMManager.getUsersProfileBatch(app, new ArrayList<Long>(Arrays.asList(b, 999L)),
                (errorCode, msg, users) -> results.add(users));
        await();
        assertEquals(1, ((List<?>) results.remove(0)).size());

        IMManagerImpl.getInstance(app).getUserIp(new ArrayList<Long>(Arrays.asList(b)),
                (errorCode, msg, uids, infos) -> results.add(infos));
        await();
        // The IP answer is also stored on b's local profile.
        assertEquals("127.0.0.1", ((ArrayList<IpInfo>) results.remove(0)).get(0).getIp());
        assertTrue(DBManager.getInstance().getChatUser(b).isIpLocationExist());
    }

    @Test
    public void offlineSendAndNotLoggedIn() throws Exception {
        long b = login("3201", 7);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the message is kept with status 2, both in the returned message
        // and in the local store.
        shadowOf(cm).setActiveNetworkInfo(null);
        ChatMsg sent = send(b, "offline");
        assertEquals(2, sent.getStatus());
        assertEquals(2, DBManager.getInstance().fetchMsg(0, b, 0, 1).get(0).getStatus());

        // After a reset with no login, send and fetch both answer 1000 at once, inside the call,
        // so no await is needed.
        ImTestSupport.reset(app);
        IMManager.sendMessage(app, new ChatMsg(0, 0, b, 1, "{}"), (errorCode, msg) -> results.add(errorCode));
        assertEquals(1000, results.remove(0));
        IMManager.fetchMessage(app, 0, b, 0, 20, (errorCode, msgs) -> results.add(errorCode));
        assertEquals(1000, results.remove(0));
    }

    @Test
    public void pushedMessageOfUnknownSenderShowsWithProfile() throws Exception {
        // C signs in and is not logged out, so both C and B have sessions.
        long c = login("3301", 7);
        long b = login("3302", 7);
        // C's client sends while B is online: the server pushes it to B's poll.
        server.handlers.get(55).handle(server.user(c), new JSONObject().put("msg", new JSONObject().put("type", 0)
                .put("contacter", b).put("content", new JSONObject().put("text", "hi").toString())));
        ImTestSupport.runUntil(app, () -> received.size() == 1);
        // A pushed message comes as type 0, where the login sync batch comes as type 1.
        assertEquals(0, receivedType[0]);
        assertEquals("hi", received.get(0).getTextContent());
        // B held no profile of C, yet the record gets C's name, and the message counts as one
        // unread.
        assertEquals("3301", DBManager.getInstance().getChatRecord(0, c).getName());
        assertEquals(1, DBManager.getInstance().getNewMsgNum(0, c));
    }
}
