/*
 * Each step starts an asynchronous IMManager or IMManagerImpl call whose callback appends to
 * results, and await runs the service until a result is there and removes it. Results must
 * therefore be taken in the order the calls were made. Friend changes that arrive through the poll
 * raise changes through the friend listener registered in setUp.
 */
package com.baidu.android.imsdk;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.android.imsdk.db.DBManager;
import com.baidu.android.imsdk.internal.IMManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends, requests and friend groups between two accounts on one ImServer, switched by logout and login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImFriendsTest extends ImTestSupport.ServerTest {
    private Application app;
    private IMManagerImpl impl;
    /**
     * FIFO shared by every callback; each await takes the head.
     */
    private final List<Object> results = new ArrayList<Object>();
    /**
     * Raised by every friend-listener call; an array so the lambda can change it.
     */
    private final int[] changes = {0};

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ImTestSupport.reset(app);
        IMManager.setAppid(app, 7);
        impl = IMManagerImpl.getInstance(app);
        // Registered after reset, so it lands on the new IMManagerImpl instance.
        impl.registerFriendListener(app, () -> changes[0]++);
    }

    /**
     * A call whose callback never fires makes this time out through runUntil.
     */
    private Object await() throws Exception {
        ImTestSupport.runUntil(app, () -> !results.isEmpty());
        return results.remove(0);
    }

    private long login(String uid) throws Exception {
        assertEquals(0, ImTestSupport.login(app, uid, "token-" + uid));
        return IMManager.getUK(app);
    }

    private void logout() throws Exception {
        assertEquals(0, ImTestSupport.logout(app));
    }

    private List<?> friends() throws Exception {
        // The callback packs [errorCode, uks] so the error code can be checked as 0 before the
        // list is returned.
        IMManager.getFriendList(app, (errorCode, msg, uks) -> results.add(Arrays.asList(errorCode, uks)));
        List<?> result = (List<?>) await();
        assertEquals(0, result.get(0));
        return (List<?>) result.get(1);
    }

    @Test
    public void requestConfirmFileAndDelete() throws Exception {
        // B logs in once first so the server has B's uk; A then sends the request to B.
        long b = login("6001");
        logout();
        long a = login("6002");
        IMManager.addFriend(app, new ChatUser(b, "6001", null), "hi", errorCode -> results.add(errorCode));
        assertEquals(0, await());
        // A's local copy of B holds status 0 once the request is sent.
        assertEquals(0, DBManager.getInstance().getChatUser(b).getStatus());
        logout();

        // B: the request comes through the poll, with A's profile.
        login("6001");
        // The first poll after B's login delivers A's request and fires the friend listener.
        ImTestSupport.runUntil(app, () -> changes[0] > 0);
        List<ChatUser> requests = impl.getFriendRequestList();
        assertEquals(1, requests.size());
        assertEquals(a, requests.get(0).getUserId());
        assertEquals("6002", requests.get(0).getUserName());
        impl.confirmFriendRequest(a, (errorCode, uid) -> results.add(errorCode));
        assertEquals(0, await());
        assertTrue(impl.getFriendRequestList().isEmpty());
        assertEquals(Collections.singletonList(a), friends());
        logout();

        // A: the acceptance comes through the poll.
        changes[0] = 0;
        login("6002");
        ImTestSupport.runUntil(app, () -> changes[0] > 0);
        // statusReverse 0 on A's copy of B records the acceptance.
        assertEquals(0, DBManager.getInstance().getChatUser(b).getStatusReverse());
        assertEquals(Collections.singletonList(b), friends());

        IMManager.createFriendGroup(app, "g1", new ArrayList<Long>(),
                (errorCode, msg, group, failed) -> results.add(group));
        long g = ((FriendGroupInfo) await()).getFriendGroupId();
        assertTrue(g > 0);
        IMManager.modifyFriendGroup(app, g, "g2", (errorCode, msg, group) -> results.add(group.getFriendGroupName()));
        assertEquals("g2", await());
        // The first query answers with an empty message. The second answers "already updated" with
        // the same group id from the local store.
        IMManager.queryFriendGroup(app, (errorCode, msg, groups) -> results.add(Arrays.asList(msg, groups)));
        List<?> listed = (List<?>) await();
        assertEquals("", listed.get(0));
        assertEquals("g2", ((List<FriendGroupInfo>) listed.get(1)).get(0).getFriendGroupName());
        IMManager.queryFriendGroup(app, (errorCode, msg, groups) -> results.add(Arrays.asList(msg, groups)));
        listed = (List<?>) await();
        assertEquals("stored once fetched", "already updated", listed.get(0));
        assertEquals(g, ((List<FriendGroupInfo>) listed.get(1)).get(0).getFriendGroupId());

        // 12345 is not a friend: only b is reported as moved, and b's local friendGroup becomes g.
        IMManager.assignFriendGroup(app, g, new ArrayList<Long>(Arrays.asList(b, 12345L)),
                (errorCode, msg, fgId, moved) -> results.add(moved));
        assertEquals(Collections.singletonList(b), await());
        assertEquals(g, DBManager.getInstance().getChatUser(b).getFriendGroup());
        impl.queryFriendGroupMember(g, (errorCode, msg, fgId, uks) -> results.add(uks));
        assertEquals(Collections.singletonList(b), await());
        // Dropping the group resets b's friendGroup to 0 and leaves no local friend groups.
        IMManager.dropFriendGroup(app, g, (errorCode, msg, fgId) -> results.add(errorCode));
        assertEquals(0, await());
        assertEquals(0, DBManager.getInstance().getChatUser(b).getFriendGroup());
        assertTrue(DBManager.getInstance().getFriendGroups().isEmpty());

        // After deleting with fgId 0, both the server list and the local list are empty.
        IMManager.delFriend(app, b, 0, (errorCode, msg, uk, fgId) -> results.add(errorCode));
        assertEquals(0, await());
        assertTrue(friends().isEmpty());
        assertTrue(impl.getLocalFriendList().isEmpty());
        IMManager.clear(app);
    }

    @Test
    public void errors() throws Exception {
        // Without a login, dropFriendGroup answers 1000.
        IMManager.dropFriendGroup(app, 1, (errorCode, msg, fgId) -> results.add(errorCode));
        assertEquals(1000, await());

        login("6003");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Offline, assignFriendGroup answers 1001 and its moved argument equals the requested
        // list.
        shadowOf(cm).setActiveNetworkInfo(null);
        ArrayList<Long> uks = new ArrayList<Long>(Arrays.asList(5L));
        IMManager.assignFriendGroup(app, 1, uks, (errorCode, msg, fgId, moved) -> results.add(Arrays.asList(errorCode, moved)));
        assertEquals(Arrays.asList(1001, uks), await());
        shadowOf(cm).setActiveNetworkInfo(network);

        // Group 99 was never created: 1005 with a null group.
        IMManager.modifyFriendGroup(app, 99, "x", (errorCode, msg, group) -> results.add(Arrays.asList(errorCode, group)));
        assertEquals(Arrays.asList(1005, null), await());
        // Confirming a request that never came answers 1005 and creates no local user for that uk.
        impl.confirmFriendRequest(ImServer.ukOf("6001"), (errorCode, uid) -> results.add(errorCode));
        assertEquals("no request to confirm", 1005, await());
        assertNull(DBManager.getInstance().getChatUser(ImServer.ukOf("6001")));
        IMManager.clear(app);
    }
}
