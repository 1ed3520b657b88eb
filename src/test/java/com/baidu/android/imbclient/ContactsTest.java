/*
 * Drives the contacts tab of IMMainActivity under Robolectric and checks friend groups and friends
 * as the user sees them, with a local ImServer and AppServer answering requests. Each test first
 * calls openContacts, which signs alice in, logs her IM session into lapp 10001, adds friends
 * directly through server handlers, and opens the tab. The helpers then read the
 * ExpandableListView as text with shown(), find rows by their tags with row(), act through
 * long-press popups and the group-name dialog, and poll with await(). The move-to flow goes
 * through FriendGroupActivity as an activity result with request code 1001, which the tests feed
 * back to main by hand. setUp points the IM SDK at the local server before any sign-in, and
 * tearDown resets the SDK and stops both servers.
 */
package com.baidu.android.imbclient;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.imbclient.common.IMConfig;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.ui.activities.ChatActivity;
import com.baidu.android.imbclient.ui.activities.FriendGroupActivity;
import com.baidu.android.imbclient.ui.activities.IMMainActivity;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.FriendGroupInfo;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.ImTestSupport;
import com.baidu.sapi2.SapiAccountManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stub.AppServer;
import stub.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts tab's friend groups and friends against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.App.class)
public class ContactsTest {
    private BClientApplication app;
    private ImServer imServer;
    private AppServer appServer;
    /**
     * Set by openContacts; every helper below assumes it has run.
     */
    private IMMainActivity main;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        app = (BClientApplication) RuntimeEnvironment.getApplication();
        // The port the server actually bound is read back through port() for the system property
        // below.
        imServer = new ImServer(0);
        appServer = AppTestSupport.appServer(new File("stubs/appserver.json"));
        // Set before any sign-in, so the IM calls made later in the test go to this server on
        // 127.0.0.1.
        System.setProperty("imsdk.server", "http://127.0.0.1:" + imServer.port());
        // No retries and no pause between them, so a request to a stopped server fails on its
        // first attempt; the failed-delete check after imServer.stop() relies on this.
        BClientApplication.getAsyncHttpClient().setMaxRetriesAndTimeout(0, 0);
    }

    @After
    public void tearDown() throws Exception {
        ImTestSupport.reset(app);
        imServer.stop();
        appServer.stop();
    }

    /** Alice signs in, logs into lapp 10001 as the app does, has the named friends, and opens her contacts. */
    private void openContacts(String... friends) throws Exception {
        // signInWithLapps returns alice's uid, and ImServer.ukOf turns it into the key of her user
        // on the server.
        String uid = AppTestSupport.signInWithLapps(app, "alice");
        // The lapp login is started by hand with the session's bduss and then polled for, because
        // it is only done once IMConfig records 10001 as the last login lapp.
        LappManger.getInstance().loginLapp(10001, SapiAccountManager.getInstance().getSession().bduss);
        ImTestSupport.runUntil(app, () -> IMConfig.getInstance(app).getLastLoginLappId(-1) == 10001);
        ImServer.User alice = imServer.user(ImServer.ukOf(uid));
        // Each friend is first created on the server through handler 50 with a uid and token, then
        // handler 53 is called as alice with that friend's uk as target_user; with no friends
        // given, the tab starts empty.
        for (String friend : friends) {
            imServer.handlers.get(50).handle(null, new JSONObject().put("uid", friend).put("token", "t"));
            imServer.handlers.get(53).handle(alice, new JSONObject().put("target_user", ImServer.ukOf(friend)));
        }
        // The activity is built only after the server holds the friends, so the tab's first load
        // can list them.
        main = Robolectric.buildActivity(IMMainActivity.class).setup().get();
        // The click switches to the contacts tab, and idling the main looper runs the work it
        // posts before the list is looked up.
        main.findViewById(R.id.bd_im_contact_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(R.id.bd_im_contact_listvew);
    }

    /** The list as text: each group's name with its members' names. */
    private String shown() {
        // Groups are joined by one space, each written as its name, a colon, then its members
        // joined by commas; for example the default group with bob and carol plus an empty group
        // work gives "默认分组:bob,carol work:". An empty group keeps its trailing colon.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // The casts assume the adapter's groups are FriendGroupInfo and its children ChatUser;
            // any other type throws ClassCastException.
            text.append(g > 0 ? " " : "").append(((FriendGroupInfo) adapter.getGroup(g)).getFriendGroupName())
                    .append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                text.append(c > 0 ? "," : "").append(((ChatUser) adapter.getChild(g, c)).getUserName());
            }
        }
        return text.toString();
    }

    /**
     * Polls through runUntil until the list text equals expected; if polling gives up with an
     * AssertionError, assertEquals repeats the comparison so the failure reports the expected and
     * the actual text.
     */
    private void await(String expected) throws Exception {
        try {
            ImTestSupport.runUntil(app, () -> expected.equals(shown()));
        } catch (AssertionError e) {
            assertEquals(expected, shown());
        }
    }

    /** The list's row of group g, child c (-1: the group's own row), all groups open. */
    private View row(int g, int c) {
        // Every group is expanded first, because a collapsed group's children have no row views to
        // find.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            list.expandGroup(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched on the Integer tags under R.id.xxx01 and R.id.xxx02; a missing tag
            // is null, and equals(null) just fails the match instead of throwing.
            if (Integer.valueOf(g).equals(row.getTag(R.id.xxx01)) && Integer.valueOf(c).equals(row.getTag(R.id.xxx02))) {
                return row;
            }
        }
        // Only child views the list has laid out are searched, so a row the list has not laid out
        // also ends here.
        throw new AssertionError("no row " + g + "/" + c);
    }

    /** A long press on a row, then a tap on id in the popup it opens. */
    private void longPress(int g, int c, int id) {
        // The long-click listener is called directly with the row's adapter position and item id,
        // as the list would pass them; the popup is the latest PopupWindow Robolectric recorded on
        // the application.
        View row = row(g, c);
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** Types name into the group dialog and submits it; returns the dialog. */
    private Dialog submit(String name) {
        // Acts on whichever dialog was shown last, so the caller must have just opened the group
        // dialog; the dialog is returned so a test can check that it stayed open after a refused
        // name.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bd_im_fg_name)).setText(name);
        dialog.findViewById(R.id.submitBtn).performClick();
        return dialog;
    }

    @Test
    public void groupsAndFriendsAreManagedFromTheTab() throws Exception {
        openContacts("bob", "carol");
        // Both friends start in the default group, 默认分组, listed as bob then carol.
        await("默认分组:bob,carol");

        // The new group is listed after the default group, with no members.
        main.findViewById(R.id.bd_im_add_fg_view).performClick();
        submit("work");
        await("默认分组:bob,carol work:");

        // Group 0, child 0 is bob; move-to in his popup starts FriendGroupActivity for a result
        // with request code 1001.
        longPress(0, 0, R.id.bd_im_fg_moveto);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        // The picker is built from the very intent main started, so it gets whatever extras main
        // put in it.
        FriendGroupActivity picker = Robolectric.buildActivity(FriendGroupActivity.class, request.intent).setup().get();
        final ListView groups = picker.findViewById(R.id.bd_im_fgroup);
        // Waiting for two rows makes sure work is listed before position 1 is clicked.
        ImTestSupport.runUntil(app, () -> groups.getAdapter().getCount() == 2);
        groups.performItemClick(null, 1, 1);
        picker.findViewById(R.id.bd_im_confirm).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between separately built activities, so the picker's
        // result code and intent are handed to main by hand.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        await("默认分组:carol work:bob");

        // Child index -1 picks group 1's own header row; rename opens the same name dialog that
        // submit fills.
        longPress(1, -1, R.id.bd_im_fg_rename);
        submit("team");
        await("默认分组:carol team:bob");

        // After the move, group 0, child 0 is carol; deleting her leaves the default group empty
        // but still listed.
        longPress(0, 0, R.id.bd_im_fg_delete);
        await("默认分组: team:bob");

        // Deleting team removes the group, and its member bob is listed back under the default
        // group.
        longPress(1, -1, R.id.bd_im_fg_delete);
        await("默认分组:bob");

        // A plain click on a friend's row opens ChatActivity with that friend as the ChatUser
        // extra "user".
        View bob = row(0, 0);
        list.performItemClick(bob, list.getPositionForView(bob), 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", ((ChatUser) chat.getParcelableExtra("user")).getUserName());
    }

    @Test
    public void theScreensRefuseBlankNamesAndNoChoiceAndKeepAFriendWhoseDeleteFailed() throws Exception {
        openContacts("bob");
        main.findViewById(R.id.bd_im_add_fg_view).performClick();
        // A name of only spaces is refused: the dialog stays open and shows the tip 分组组名不能为空
        // instead of creating a group.
        Dialog dialog = submit("   ");
        assertTrue(dialog.isShowing());
        assertEquals("分组组名不能为空", ((TextView) dialog.findViewById(R.id.bd_im_error_tip)).getText().toString());
        submit("work");
        await("默认分组:bob work:");

        longPress(0, 0, R.id.bd_im_fg_moveto);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        FriendGroupActivity picker = Robolectric.buildActivity(FriendGroupActivity.class, request.intent).setup().get();
        // Confirming with no group chosen shows the toast 请选择分组 and keeps the picker open.
        picker.findViewById(R.id.bd_im_confirm).performClick();
        assertEquals("请选择分组", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        // a group made in the picker is listed in both screens and becomes the choice
        picker.findViewById(R.id.addGroupView).performClick();
        submit("home");
        await("默认分组:bob home: work:");
        picker.findViewById(R.id.bd_im_confirm).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        await("默认分组: home:bob work:");

        // With the IM server stopped the delete request fails; since setUp set retries to zero,
        // the failure toast comes without a retry wait.
        imServer.stop();
        longPress(1, 0, R.id.bd_im_fg_delete);
        ImTestSupport.runUntil(app, () -> "删除好友失败".equals(ShadowToast.getTextOfLatestToast()));
        // bob is still under home, so a failed delete leaves the list as it was.
        assertEquals("默认分组: home:bob work:", shown());
    }

    @Test
    public void aFriendWhoAcceptsWhileTheTabIsOpenIsListed() throws Exception {
        openContacts("bob");
        await("默认分组:bob");
        // the notice rings while a screen is in front, and asks for the top task, as a device lists it
        AppTestSupport.taskOnTop(app, main.getComponentName());
        // IMManager.getUK gives alice's uk for finding her server user, as openContacts did
        // through her uid.
        ImServer.User alice = imServer.user(IMManager.getUK(app));
        imServer.handlers.get(50).handle(null, new JSONObject().put("uid", "dave").put("token", "t"));
        imServer.handlers.get(53).handle(alice, new JSONObject().put("target_user", ImServer.ukOf("dave")));
        // dave answers through handler 68 with alice's uk as target_user; await then checks that
        // the open tab reloads and lists him beside bob.
        imServer.handlers.get(68).handle(imServer.user(ImServer.ukOf("dave")),
                new JSONObject().put("target_user", alice.uk));
        await("默认分组:bob,dave");
    }

    @Test
    public void aFriendGoneBeforeThePickerAnswersIsNotMoved() throws Exception {
        openContacts("bob");
        main.findViewById(R.id.bd_im_add_fg_view).performClick();
        submit("work");
        await("默认分组:bob work:");
        longPress(0, 0, R.id.bd_im_fg_moveto);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        FriendGroupActivity picker = Robolectric.buildActivity(FriendGroupActivity.class, request.intent).setup().get();
        final ListView groups = picker.findViewById(R.id.bd_im_fgroup);
        ImTestSupport.runUntil(app, () -> groups.getAdapter().getCount() == 2);
        groups.performItemClick(null, 1, 1);
        // The picker has already set its result for work, but main receives it only after the list
        // has changed below.
        picker.findViewById(R.id.bd_im_confirm).performClick();
        // meanwhile bob is dropped on another device, and dave's accepting reloads the tab
        AppTestSupport.taskOnTop(app, main.getComponentName());
        ImServer.User alice = imServer.user(IMManager.getUK(app));
        // Handler 58 is called as alice with bob's uk; the await below shows bob gone from her
        // list once the tab reloads.
        imServer.handlers.get(58).handle(alice, new JSONObject().put("uid", ImServer.ukOf("bob")));
        imServer.handlers.get(50).handle(null, new JSONObject().put("uid", "dave").put("token", "t"));
        imServer.handlers.get(53).handle(alice, new JSONObject().put("target_user", ImServer.ukOf("dave")));
        imServer.handlers.get(68).handle(imServer.user(ImServer.ukOf("dave")),
                new JSONObject().put("target_user", alice.uk));
        // bob is gone and dave is in the default group, while work stays empty.
        await("默认分组:dave work:");
        // The stale result still names bob; delivering it must put no one into work, and idling
        // runs whatever it posts before the list is compared.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("默认分组:dave work:", shown());
    }
}
