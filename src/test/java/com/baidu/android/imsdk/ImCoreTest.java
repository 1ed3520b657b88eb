/*
 * Checks login, logout and pushed text messages against the ImServer that each test points the SDK
 * at, running the SDK's started service through ImTestSupport.runUntil until each answer arrives.
 * Every test first drops the SDK singletons and sets appid 7, and the push test finds the account
 * database under a name built from the uid and that appid.
 */
package com.baidu.android.imsdk;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.android.imsdk.db.DBManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;

import stub.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImCoreTest extends ImTestSupport.ServerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ImTestSupport.reset(app);
        IMManager.setAppid(app, 7);
    }

    @Test
    public void loginGetsUkAndLogoutEndsSession() throws Exception {
        assertEquals(0, ImTestSupport.login(app, "1001", "token-1001"));
        assertTrue(IMManager.isLogin(app));
        assertEquals(ImServer.ukOf("1001"), IMManager.getUK(app));

        assertEquals(0, ImTestSupport.logout(app));
        // The first logout ends the session with 0; a second logout on the ended session gets 1000
        // from the server.
        assertEquals("the server ended the session", 1000, ImTestSupport.logout(app));
    }

    @Test
    public void loginErrors() throws Exception {
        // A null token fails with 1005 and leaves the SDK logged out.
        assertEquals(1005, ImTestSupport.login(app, "1002", null));
        assertTrue(!IMManager.isLogin(app));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, login answers 1001. The following login with a null listener
        // only has to return without throwing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(1001, ImTestSupport.login(app, "1002", "token-1002"));
        IMManager.login(app, "token-1002", null);

        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is restored and the SDK reset, then pointed at a port that was bound and
        // closed again, so nothing listens there; login still answers 1001 and no uk is set, so
        // getUK gives -1.
        ImTestSupport.reset(app);
        ServerSocket socket = new ServerSocket(0);
        System.setProperty("imsdk.server", "http://127.0.0.1:" + socket.getLocalPort());
        socket.close();
        assertEquals(1001, ImTestSupport.login(app, "1002", "token-1002"));
        assertEquals(-1, IMManager.getUK(app));
    }

    /**
     * Builds a pushed text message of category 0 and type 0, with time 1000 + msgid (msgid 11
     * gives 1011) and content as a JSON string, not a nested object.
     */
    private static JSONObject text(long msgid, long from, long to, String text) throws Exception {
        return new JSONObject().put("msgid", msgid).put("category", 0).put("type", 0).put("from_user", from)
                .put("contacter", to).put("time", 1000 + msgid).put("status", 0)
                .put("content", new JSONObject().put("text", text).toString());
    }

    @Test
    public void pushedMessagesAreStoredOnceWithRecordAndUnreadCount() throws Exception {
        ImTestSupport.login(app, "1003", "token-1003");
        long uk = IMManager.getUK(app);
        // Peer 42 is written to the local store before any push arrives.
        ChatUser peer = new ChatUser(42, "peer", null);
        peer.setAccountType(1);
        peer.setUserInfoFetchState(1);
        DBManager.getInstance().updateUser(peer);
        final ArrayList<ChatMsg> received = new ArrayList<ChatMsg>();
        // The array lets the lambda count listener calls, which shows a delivery happened even
        // when it carries no new message.
        final int[] batches = {0};
        IMManager.registerMessageReceiveListener(app, (errorCode, type, msgs) -> {
            received.addAll(msgs);
            batches[0]++;
        });

        server.push(uk, text(11, 42, uk, "one"));
        server.push(uk, text(12, 42, uk, "two"));
        ImTestSupport.runUntil(app, () -> received.size() == 2);
        assertTrue(app.getDatabasePath("imsdk_1003_7.db").exists());
        ArrayList<ChatMsg> stored = DBManager.getInstance().fetchMsg(0, 42, 0, 10);
        assertEquals(2, stored.size());
        // fetchMsg lists newest first: "two" (msgid 12, time 1012) comes before msgid 11.
        assertEquals("two", stored.get(0).getTextContent());
        assertEquals(11, stored.get(1).getMsgId());
        ChatRecord record = DBManager.getInstance().getChatRecord(0, 42);
        assertEquals("two", record.getLastMsg());
        assertEquals(2, record.getNewMsgSum());

        // Pushing msgid 12 again brings another listener call but no new message: received stays
        // at 2, the store keeps 2 rows and the unread count stays 2.
        int before = batches[0];
        server.push(uk, text(12, 42, uk, "two"));
        ImTestSupport.runUntil(app, () -> batches[0] > before);
        assertEquals(2, received.size());
        assertEquals(2, DBManager.getInstance().fetchMsg(0, 42, 0, 10).size());
        assertEquals(2, DBManager.getInstance().getChatRecord(0, 42).getNewMsgSum());
        IMManager.clear(app);
    }
}
