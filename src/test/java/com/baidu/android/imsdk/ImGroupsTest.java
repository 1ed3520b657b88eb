/*
 * Tests group creation, membership, group messages, removal and dropping across three accounts on
 * one ImServer with appid 9, plus local member storage and locally reported errors. The method as
 * switches accounts by logging out and then in. The method call starts a request and runs the
 * service until its callback writes code. Messages pushed to whichever account is logged in
 * collect in received through the listener registered in setUp. call sets code back to -1 first,
 * so a callback that never writes it makes runUntil time out.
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

import stub.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImGroupsTest extends ImTestSupport.ServerTest {
    private Application app;
    /**
     * -1 means no answer yet; callbacks store their error code here.
     */
    private final int[] code = {-1};
    /**
     * Receives the group id from createGroup.
     */
    private final long[] result = {-1};
    /**
     * False until the first switch, so that switch skips logout.
     */
    private boolean loggedIn;
    private final ArrayList<ChatMsg> received = new ArrayList<ChatMsg>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ImTestSupport.reset(app);
        IMManager.setAppid(app, 9);
        // Registered once and kept across account switches; the loop below clears received for
        // each account.
        IMManager.registerMessageReceiveListener(app, (errorCode, type, msgs) -> received.addAll(msgs));
    }

    private IMManagerImpl sdk() {
        return IMManagerImpl.getInstance(app);
    }

    /** Logs out the account in use, if any, and logs in uid. */
    private void as(String uid) throws Exception {
        if (loggedIn) {
            assertEquals(0, ImTestSupport.logout(app));
        }
        loggedIn = true;
        assertEquals(0, ImTestSupport.login(app, uid, "token-" + uid));
    }

    /** Starts a request and runs the service until its callback set code; asserts 0. */
    private void call(Runnable request) throws Exception {
        code[0] = -1;
        request.run();
        ImTestSupport.runUntil(app, () -> code[0] != -1);
        assertEquals(0, code[0]);
    }

    private ChatMsg text(long groupId, String text) {
        // An outgoing group text of category 1 from the current uk, starting at status 1. After a
        // successful send it is stored with status 0; offline it is stored with status 2.
        ChatMsg msg = new ChatMsg(1, 0, groupId, IMManager.getUK(app), "{\"text\":\"" + text + "\"}");
        msg.setStatus(1);
        return msg;
    }

    @Test
    public void groupLifeOfThreeAccounts() throws Exception {
        // b and c log in once before g-a creates the group, so the server knows all three
        // accounts.
        long b = ImServer.ukOf("g-b");
        long c = ImServer.ukOf("g-c");
        as("g-b");
        as("g-c");
        as("g-a");
        call(() -> sdk().createGroup(0, "team", "ours",
                new ArrayList<GroupMember>(Arrays.asList(new GroupMember(b, null, 0))), (e, m, id) -> {
                    result[0] = id;
                    code[0] = e;
                }));
        final long group = result[0];
        assertTrue(sdk().isGroupExist(group));
        // Two members: the creator and b.
        assertEquals(2, sdk().getLocalGroupMembers(group).size());
        // 12345 never logged in, so only c is reported as added.
        call(() -> sdk().addGroupMembersBatch(group, new ArrayList<Long>(Arrays.asList(c, 12345L)), (e, m, users) -> {
            assertEquals(Arrays.asList(c), users);
            code[0] = e;
        }));
        // c joins with role 0, and c's profile with user name "g-c" is stored locally.
        assertEquals(0, sdk().getLocalGroupMember(group, c).getRole());
        assertEquals("g-c", DBManager.getInstance().getChatUser(c).getUserName());

        ChatMsg hi = text(group, "hi");
        call(() -> IMManager.sendGroupMessage(app, hi, (e, m, msg) -> code[0] = e));
        // The server gives the stored message a positive msgid.
        ChatMsg stored = DBManager.getInstance().fetchMsg(1, group, 0, 10).get(0);
        assertTrue(stored.getMsgId() > 0);
        assertEquals(0, stored.getStatus());
        call(() -> sdk().listGroupMember(group, (e, m, members) -> {
            assertEquals(3, members.size());
            code[0] = e;
        }));
        call(() -> sdk().getGroupList((e, m, groups) -> {
            assertEquals("team", groups.get(0).getGroupName());
            code[0] = e;
        }));

        // Each member waits until messages have arrived and the local chat record for the group
        // carries the name "team". The first message received has notify cmd 10, and the last one
        // is "hi".
        for (String uid : new String[] {"g-b", "g-c"}) {
            as(uid);
            ImTestSupport.runUntil(app, () -> !received.isEmpty() && null != DBManager.getInstance().getChatRecord(1, group)
                    && "team".equals(DBManager.getInstance().getChatRecord(1, group).getName()));
            assertTrue(sdk().isGroupExist(group));
            assertEquals("hi", received.get(received.size() - 1).getTextContent());
            assertEquals(10, received.get(0).getNotifyCmd());
            received.clear();
        }

        as("g-a");
        call(() -> sdk().delGroupMember(group, c, (e, m, uid) -> code[0] = e));
        // Removing c leaves two local members, and c's next login finds the group gone.
        assertEquals(2, sdk().getLocalGroupMembers(group).size());
        as("g-c");
        ImTestSupport.runUntil(app, () -> !sdk().isGroupExist(group));

        as("g-a");
        call(() -> sdk().dropGroup(group, (e, m) -> code[0] = e));
        assertFalse(sdk().isGroupExist(group));
        // Once the group is dropped, batch info for it is an empty list.
        call(() -> sdk().getGroupsInfoBatch(new ArrayList<Long>(Arrays.asList(group)), (e, m, groups) -> {
            assertTrue(groups.isEmpty());
            code[0] = e;
        }));
        as("g-b");
        ImTestSupport.runUntil(app, () -> !sdk().isGroupExist(group));
    }

    @Test
    public void localMembersRemovedOneAndAll() throws Exception {
        as("g-e");
        // Works on the local store alone with group 77: uids 1 to 3 are added, removeGroupMember
        // takes only uid 1, and removeAllGroupMember takes the remaining 2 and 3.
        for (long uid = 1; uid <= 3; uid++) {
            DBManager.getInstance().addGroupMember(77, new GroupMember(uid, null, 0));
        }
        DBManager.getInstance().removeGroupMember(77, 1);
        assertFalse(DBManager.getInstance().isGroupMemberExist(77, 1));
        assertTrue(DBManager.getInstance().isGroupMemberExist(77, 2));
        DBManager.getInstance().removeAllGroupMember(77);
        assertFalse(DBManager.getInstance().isGroupMemberExist(77, 2));
        assertFalse(DBManager.getInstance().isGroupMemberExist(77, 3));
    }

    @Test
    public void localErrors() throws Exception {
        // These errors come back before the call returns, so code is checked with no runUntil: a
        // null name and group -1 give 1005, and dropGroup without a login gives 1000.
        code[0] = -1;
        sdk().createGroup(0, null, "ours", new ArrayList<GroupMember>(), (e, m, id) -> code[0] = e);
        assertEquals(1005, code[0]);
        sdk().listGroupMember(-1, (e, m, members) -> code[0] = e);
        assertEquals(1005, code[0]);
        sdk().dropGroup(1, (e, m) -> code[0] = e);
        assertEquals(1000, code[0]);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // finally restores the network even when an assertion fails.
        try {
            assertEquals(1001, ImTestSupport.login(app, "g-d", "token-g-d"));
            sdk().createGroup(0, "team", "ours", new ArrayList<GroupMember>(), (e, m, id) -> code[0] = e);
            assertEquals(1001, code[0]);
            ChatMsg msg = text(1, "offline");
            IMManager.sendGroupMessage(app, msg, (e, m, sent) -> code[0] = e);
            assertEquals(1001, code[0]);
            // The message sent offline is stored with status 2 in the conversation of group 1.
            assertEquals(2, DBManager.getInstance().fetchMsg(1, 1, 0, 10).get(0).getStatus());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
    }
}
