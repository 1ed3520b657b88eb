/*
 * Robolectric tests of the chat screen's image and voice messages. Each test starts its own
 * ImServer on a free port, points the SDK and the audio host at it, and logs accounts in and out
 * with AppTestSupport.login. One account sends, and the other, after switching, finds the message
 * in its chat. The tests drive ChatFragment through clicks, grid picks and raw touch events, then
 * wait with ImTestSupport.runUntil on the rows of the list view. Media shapes the media store, and
 * the shadows for the media player, recorder, bitmap decoder and environment act as camera,
 * microphone, speaker and card.
 */
package com.baidu.android.imbclient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.imbclient.ui.activities.ChatActivity;
import com.baidu.android.imbclient.ui.activities.IMImagePreviewActivity;
import com.baidu.android.imbclient.ui.fragment.ChatFragment;
import com.baidu.android.imbclient.ui.widget.AudioChatErrorDialogWidget;
import com.baidu.android.imbclient.ui.widget.gestureimageview.GestureImageView;
import com.baidu.android.imbclient.utils.Utils;
import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.GroupInfo;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.ImTestSupport;

import org.junit.After;
import org.junit.Before;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stub.ImServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Images and voice between two accounts through ChatFragment; Robolectric's shadows are the devices. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.App.class)
public class ChatMediaTest {
    /**
     * The application under test, a fresh AppTestSupport.App for each test.
     */
    private BClientApplication app;
    private ImServer server;
    /**
     * Answers collected from SDK callbacks; open removes the user it waited for, keeping the list
     * empty between calls.
     */
    private final List<Object> results = new ArrayList<Object>();
    /**
     * Every MediaPlayer made during the test, in creation order, so a test can inspect the one a
     * tap created.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception {
        app = (BClientApplication) RuntimeEnvironment.getApplication();
        // Port 0 picks a free port. The SDK and the audio host both read their server address from
        // the system properties set next.
        server = new ImServer(0);
        System.setProperty("imsdk.server", "http://127.0.0.1:" + server.port());
        System.setProperty("imbclient.audio.host", "http://127.0.0.1:" + server.port());
        // The host lists the app's own task, whose top the notifier asks for.
        AppTestSupport.taskOnTop(app, new ComponentName(app, ChatActivity.class));
        // The device's media store, asked when the camera is started and when the album answers.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        // The device has its card in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The speaker: any file plays for 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The create listener runs for each new player, so no player escapes the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The device's media store: the album's item is the picked file; a file it scans keeps its file address. */
    public static class Media extends ContentProvider {
        /**
         * The file the next query returns. It is static and outlives a test, so each test that
         * picks from the album sets it first.
         */
        static File picked;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Whatever the method, the answer is the file address of the path passed as arg, under
            // EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI or selection, returns one row holding the picked
            // file's path in the DATA column; picked must be set before it runs.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picked.getPath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations store nothing: no type, nothing inserted, no rows changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() throws Exception {
        // The SDK state is cleared before the server stops, so the next test starts with no
        // logged-in client.
        ImTestSupport.reset(app);
        server.stop();
    }

    private long login(String uid) throws Exception {
        // Every account uses app id 7, so the accounts of one test belong to the same app and can
        // reach each other.
        return AppTestSupport.login(app, uid, 7);
    }

    private void logout() throws Exception {
        // Logout must return 0.
        assertEquals(0, ImTestSupport.logout(app));
    }

    private void await(BooleanSupplier done) throws Exception {
        ImTestSupport.runUntil(app, done);
    }

    private ChatActivity open(long peer) throws Exception {
        // Fetches the peer's ChatUser through the SDK, since the chat screen is opened with it as
        // its "user" extra.
        IMManager.getUser(app, peer, (errorCode, user) -> results.add(user));
        await(() -> !results.isEmpty());
        ChatUser user = (ChatUser) results.remove(0);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("user", user)).setup().get();
        await(() -> true);
        return chat;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.bd_im_listView);
    }

    private static List<ChatMsg> rows(Activity a) {
        ListView list = list(a);
        List<ChatMsg> msgs = new ArrayList<ChatMsg>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter may hold items that are not messages; only ChatMsg items count as rows.
            if (list.getAdapter().getItem(i) instanceof ChatMsg) {
                msgs.add((ChatMsg) list.getAdapter().getItem(i));
            }
        }
        return msgs;
    }

    /** The row view of the last message, as the list draws it. */
    private static View lastRow(Activity a) {
        ListView list = list(a);
        int last = list.getAdapter().getCount() - 1;
        // Steps back past trailing items that are not messages.
        while (!(list.getAdapter().getItem(last) instanceof ChatMsg)) {
            last--;
        }
        // A null convertView makes the adapter build a fresh view, so the test sees the row as it
        // is drawn now rather than a recycled one.
        return list.getAdapter().getView(last, null, list);
    }

    /** The row view of message n, as the list draws it. */
    private static View row(Activity a, int n) {
        ListView list = list(a);
        // n is an offset from the first message's position, so it names message n only while no
        // other item sits between messages.
        int first = 0;
        while (!(list.getAdapter().getItem(first) instanceof ChatMsg)) {
            first++;
        }
        return list.getAdapter().getView(first + n, null, list);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and metaState is 0; no touch history is attached.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        e.setLocation(x, y);
        v.dispatchTouchEvent(e);
    }

    /** A tap on a row's bubble, confirmed once the double-tap wait has passed. */
    private void tap(View bubble) {
        touch(bubble, MotionEvent.ACTION_DOWN, 1, 1);
        touch(bubble, MotionEvent.ACTION_UP, 1, 1);
        // 400 ms of looper time pass the platform's 300 ms double-tap timeout, after which a
        // single tap is confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Opens the "more" grid and picks its item (0 camera, 1 album); returns the request to that app. */
    private static Intent more(ChatActivity chat, int item) {
        // With no text typed, the right button opens the grid of extra actions.
        chat.findViewById(R.id.bd_im_chat_input_right_btn).performClick();
        ((GridView) chat.findViewById(R.id.bd_im_chat_gridview)).performItemClick(null, item, item);
        // The returned intent is the one the chat started for a result. Passing it back to
        // receiveResult lets the shadow match the request code.
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    private static File jpeg(File file) throws Exception {
        // A 640 by 480 black RGB image written as a real JPEG, so the decoder accepts it.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void imageGoesFromAlbumToPreview() throws Exception {
        // 5001 logs in once and out again so it has a uk before 5002 logs in and writes to it.
        long b = login("5001");
        logout();
        long a = login("5002");
        ChatActivity chat = open(b);
        Media.picked = jpeg(new File(app.getCacheDir(), "photo.jpg"));
        // The album answers with a content URI; the chat asks Media for its path, which is the
        // picked file.
        shadowOf(chat).receiveResult(more(chat, 1), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The send is done when the row is marked sent and carries a positive msgid from the
        // server.
        await(() -> rows(chat).size() == 1 && rows(chat).get(0).isMsgSendSuccess()
                && rows(chat).get(0).getMsgId() > 0);
        ChatMsg sent = rows(chat).get(0);
        assertEquals(1, sent.getMsgType());
        // Progress reaches 100 once the image upload has finished.
        assertEquals(100, sent.getProgress());

        logout();
        // Switching to 5001 makes the same message appear on the other side.
        login("5001");
        ChatActivity chatB = open(a);
        await(() -> rows(chatB).size() == 1);
        ChatMsg got = rows(chatB).get(0);
        // Both sides carry the same content, image address included.
        assertEquals(sent.getMsgContent(), got.getMsgContent());
        View row = lastRow(chatB);
        ImageView thumb = (ImageView) row.findViewById(R.id.bd_im_chating_msg_content_img);
        // The thumbnail has been loaded into a bitmap drawable.
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);

        // Tapping the bubble opens the preview, which gets the image's address as its file path
        // extra.
        tap(row.findViewById(R.id.bd_im_chating_msg_content_layout));
        Intent show = shadowOf(chatB).getNextStartedActivity();
        assertEquals(got.getImgUrl(), show.getStringExtra(IMImagePreviewActivity.IMG_FILE_PATH));
        IMImagePreviewActivity preview = Robolectric.buildActivity(IMImagePreviewActivity.class, show).setup().get();
        GestureImageView photo = (GestureImageView) preview.findViewById(R.id.bd_im_preview_image);
        // The preview enables its image view only once the image is loaded.
        await(photo::isEnabled);
        assertEquals(View.GONE, preview.findViewById(R.id.downloadFailedLayout).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.downloadingLayout).getVisibility());
        // The shown bitmap has a real width.
        assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() > 0);
    }

    /** Holds the voice button: the long press starts the recorder; returns the file it records into. */
    private File hold(ChatActivity chat) throws Exception {
        View button = chat.findViewById(R.id.bd_im_chat_input_audio);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        // Looper time runs 10 ms past the long-press timeout, so the long press has fired while
        // the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        // The recorder must be recording by now.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf((MediaRecorder) field(chat, "mediaRecorder")).getState());
        // The path is read from the fragment, because the shadow recorder writes no file.
        return new File((String) field(chat, "mAudioPath"));
    }

    /** A field of the chat's fragment, where the recorder's file is named (the shadow keeps no path). */
    private static Object field(ChatActivity chat, String name) throws Exception {
        // Reads the private field by reflection from the ChatFragment shown in the chat's main
        // content.
        Field field = ChatFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(chat.getSupportFragmentManager().findFragmentById(R.id.bd_im_chat_main_content));
    }

    @Test
    public void voiceIsRecordedSentAndPlayed() throws Exception {
        long b = login("5001");
        logout();
        long a = login("5002");
        ChatActivity chat = open(b);
        // A delivered message first: the voice row takes its id until the server gives the voice one.
        ((EditText) chat.findViewById(R.id.bd_im_chat_input_txt)).setText("hi");
        // With text typed, the right button sends the text instead of opening the grid.
        chat.findViewById(R.id.bd_im_chat_input_right_btn).performClick();
        // The test waits for the server's msgid on the text message.
        await(() -> rows(chat).size() == 1 && rows(chat).get(0).isMsgSendSuccess() && rows(chat).get(0).getMsgId() > 0);
        // The left button switches the input to voice.
        chat.findViewById(R.id.bd_im_chat_input_left_btn).performClick();
        File voice = hold(chat);
        byte[] sound = "#!AMR\n recorded".getBytes("UTF-8");
        // These bytes go into the recorder's file and are compared after the other side downloads
        // them.
        Files.write(voice.toPath(), sound);
        // One second of speech, the shortest the chat sends (it times the recording by the wall clock).
        Thread.sleep(1000);
        // Looper time also advances one second, so the recording's delayed UI work runs as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Releasing the button ends the recording and sends it.
        touch(chat.findViewById(R.id.bd_im_chat_input_audio), MotionEvent.ACTION_UP, 1, 1);
        // The voice row has to get its own msgid, larger than the text's.
        await(() -> rows(chat).size() == 2 && rows(chat).get(1).getMsgId() > rows(chat).get(0).getMsgId());
        assertTrue(rows(chat).get(1).isMsgSendSuccess());
        assertEquals(2, rows(chat).get(1).getMsgType());
        // The duration is one second, the wall-clock time the button was held.
        assertEquals(1, rows(chat).get(1).getAudioDuration());

        logout();
        login("5001");
        ChatActivity chatB = open(a);
        // 5001 sees both messages, text first.
        await(() -> rows(chatB).size() == 2);
        ChatMsg got = rows(chatB).get(1);
        View row = lastRow(chatB);
        // The length label shows one second, formatted with the app's own string.
        assertEquals(String.format(chatB.getString(R.string.bd_im_audio_length), 1),
                ((TextView) row.findViewById(R.id.bd_im_chating_msg_audio_length)).getText().toString());
        // A voice not yet played shows its status mark.
        assertEquals(View.VISIBLE, row.findViewById(R.id.bd_im_chating_msg_audio_status).getVisibility());

        // Players made earlier are dropped, so only the one the tap makes is checked.
        players.clear();
        tap(row.findViewById(R.id.bd_im_chating_msg_content_layout));
        // The tap downloads the voice and starts a player for it.
        await(() -> !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
        // The file at the message's local path holds exactly the bytes written on the sending
        // side.
        assertArrayEquals(sound, Files.readAllBytes(new File(Utils.getMsgFilePath(got.getAudioUrl())).toPath()));
        // Once playing starts, the freshly drawn row hides the mark.
        assertEquals(View.INVISIBLE, lastRow(chatB).findViewById(R.id.bd_im_chating_msg_audio_status).getVisibility());
    }

    @Test
    public void failedUploadMarksTheRowFailed() throws Exception {
        long b = login("5001");
        // The shared upload handler 69 is kept so the wrapper can call it and then change its
        // answer.
        ImServer.Handler make = server.handlers.get(69);
        // The store refuses the upload: the put URL names an object it never made.
        server.handlers.put(69, (caller, req) -> make.handle(caller, req).put("put_url",
                "http://127.0.0.1:" + server.port() + "/bcs/refused"));
        // Only 5001 is logged in, and the chat's peer is that same account; the upload fails
        // before any send.
        ChatActivity chat = open(b);
        Intent camera = more(chat, 0);
        // The camera item asks for image capture into an output file.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes the photo into the output file, as a camera would.
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // With an output file given, the camera result carries no data, and the chat reads the
        // file.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // Status 2 marks a failed send.
        await(() -> rows(chat).size() == 1 && rows(chat).get(0).getStatus() == 2);
        // The failed row shows its send-status mark, which is also the resend button.
        assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.bd_im_chating_msg_send_status).getVisibility());
    }

    @Test
    public void pickedFileThatIsNoImageIsNotSent() throws Exception {
        long b = login("5001");
        ChatActivity chat = open(b);
        // A file with a .jpg name but text content.
        Media.picked = new File(app.getCacheDir(), "notes.jpg");
        Files.write(Media.picked.toPath(), "not a picture".getBytes("UTF-8"));
        // the decoder refuses what is no image, as a device's does
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The picked file reaches the decoder, which returns no bitmap for it.
        shadowOf(chat).receiveResult(more(chat, 1), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The chat reports the image it could not decode in a toast and adds no row.
        await(() -> "图片无法解码".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(chat).size());
    }

    @Test
    public void cameraWithoutAMediaFolderTellsTheUser() throws Exception {
        long b = login("5001");
        ChatActivity chat = open(b);
        // the card's root is a file, so no media folder can be made under it
        File card = new File(app.getCacheDir(), "card");
        Files.write(card.toPath(), new byte[] {1});
        ShadowEnvironment.setExternalStorageDirectory(card.toPath().resolve("sdcard"));
        // Picks the camera item without the more helper, since no activity is expected.
        chat.findViewById(R.id.bd_im_chat_input_right_btn).performClick();
        ((GridView) chat.findViewById(R.id.bd_im_chat_gridview)).performItemClick(null, 0, 0);
        // No camera app is started when the folder cannot be made.
        assertEquals(null, shadowOf(chat).getNextStartedActivityForResult());
        assertEquals("Sdcard not mounted,pls check!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooShortOrCancelledRecordingIsNotSent() throws Exception {
        long b = login("5001");
        ChatActivity chat = open(b);
        // Voice input.
        chat.findViewById(R.id.bd_im_chat_input_left_btn).performClick();
        View button = chat.findViewById(R.id.bd_im_chat_input_audio);
        File voice = hold(chat);
        // One byte in the file and a release at once, well under the one second the chat needs.
        Files.write(voice.toPath(), new byte[] {1});
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        // A recording that short shows the error dialog instead of being sent.
        assertTrue(AudioChatErrorDialogWidget.getInstance().isDialogShowing());

        // Slid up off the button, then let go: the recording is thrown away.
        voice = hold(chat);
        Files.write(voice.toPath(), new byte[] {1});
        // y -1000 lies far above the button, which the chat takes as sliding off it.
        touch(button, MotionEvent.ACTION_MOVE, 1, -1000);
        touch(button, MotionEvent.ACTION_UP, 1, -1000);
        // The discarded recording's file has been deleted.
        assertFalse(voice.exists());
        await(() -> true);
        // Neither recording made a row.
        assertEquals(0, rows(chat).size());
    }

    @Test
    public void resentGroupImageIsSentThroughTheGroupCall() throws Exception {
        long b = login("5001");
        logout();
        long a = login("5002");
        // Calls the server's group-creation handler 59 directly as account a, with b as the only
        // listed member; the reply carries the new group's id.
        long group = server.handlers.get(59).handle(server.user(a), new JSONObject().put("name", "g").put("description", "")
                .put("group_members", new JSONArray().put(new JSONObject().put("uid", b)))).getLong("group_id");
        // The upload is refused in the same way as in failedUploadMarksTheRowFailed.
        ImServer.Handler make = server.handlers.get(69);
        server.handlers.put(69, (caller, req) -> make.handle(caller, req).put("put_url",
                "http://127.0.0.1:" + server.port() + "/bcs/refused"));
        ChatActivity chat = open(b);
        ((ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.bd_im_chat_main_content))
                .reuseFragment(1, new GroupInfo(group));
        // The fragment was switched to category 1 with the group, so the photo goes to the group.
        Intent camera = more(chat, 0);
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        await(() -> rows(chat).size() == 1 && rows(chat).get(0).getStatus() == 2);

        // The working upload handler is back before the resend.
        server.handlers.put(69, make);
        // Tapping the failed mark resends the same message.
        lastRow(chat).findViewById(R.id.bd_im_chating_msg_send_status).performClick();
        // Status 0 with a server msgid means the resend reached the group.
        await(() -> rows(chat).get(0).getStatus() == 0 && rows(chat).get(0).getMsgId() > 0);
        // The resend reuses the row rather than adding one.
        assertEquals(1, rows(chat).size());
    }

    @Test
    public void voiceThatCannotBeFetchedOrPlayedFailsQuietly() throws Exception {
        long b = login("5001");
        logout();
        long a = login("5002");
        // Both accounts now exist on the server, and neither is logged in while the messages are
        // planted.
        logout();
        // B's two voices: one whose address names no file, one whose file the speaker cannot play
        String noName = "http://127.0.0.1:" + server.port() + "/bcs/?name=v1";
        String unplayable = "http://127.0.0.1:" + server.port() + "/bcs/v2";
        for (String url : new String[] {noName, unplayable}) {
            // Calls the send handler 55 directly as b. Each voice message, type 2, gets its
            // content as a JSON string holding the url, format 1 and a duration of 1.
            server.handlers.get(55).handle(server.user(b), new JSONObject().put("msg", new JSONObject().put("type", 2)
                    .put("contacter", a).put("content", new JSONObject().put("url", url).put("format", 1)
                            .put("duration", 1).toString())));
        }
        // The second voice's file is placed at the local path the chat derives from its URL.
        File cached = new File(Utils.getMsgFilePath(unplayable));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1});
        // Setting that file as a data source throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(cached.getPath()), new IOException("unplayable"));
        login("5002");
        ChatActivity chat = open(b);
        await(() -> rows(chat).size() == 2);

        // The first voice cannot be fetched, so its status becomes 2.
        tap(row(chat, 0).findViewById(R.id.bd_im_chating_msg_content_layout));
        await(() -> rows(chat).get(0).getStatus() == 2);
        players.clear();
        tap(row(chat, 1).findViewById(R.id.bd_im_chating_msg_content_layout));
        // The second tap makes exactly one player, which has to end in END after its data source
        // failed.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /** A microphone that has taken no sound yet: stop fails, as a device's does. */
    @Implements(MediaRecorder.class)
    public static class SilentMic extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Throws as a device's recorder does when it is stopped before taking any sound.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = SilentMic.class)
    public void pressReleasedBeforeAnySoundFreesTheMicAndSendsNothing() throws Exception {
        long b = login("5001");
        ChatActivity chat = open(b);
        chat.findViewById(R.id.bd_im_chat_input_left_btn).performClick();
        hold(chat);
        // Kept so its state can be checked after the release.
        MediaRecorder recorder = (MediaRecorder) field(chat, "mediaRecorder");
        touch(chat.findViewById(R.id.bd_im_chat_input_audio), MotionEvent.ACTION_UP, 1, 1);
        // Though stop threw, the recorder was released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // The user is told the recording failed.
        assertTrue(AudioChatErrorDialogWidget.getInstance().isDialogShowing());
        await(() -> true);
        // Nothing was sent.
        assertEquals(0, rows(chat).size());
        // the dialog closes itself, so the next test's dialog finds none of this one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
