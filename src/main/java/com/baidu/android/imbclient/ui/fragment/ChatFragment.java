/*
 * Runs the chat screen for one conversation, either a single chat (category 0) or a group
 * (category 1): it shows mMsgList through ChatAdapter and lets the user send text, camera or
 * gallery images, and held-down voice recordings. IMManager callbacks, upload and download
 * listeners and timers don't touch the list or views directly. They post android.os.Message codes
 * to mHandler, and MyHandler.handleMessage inserts, sorts, updates or clears mMsgList and notifies
 * the adapter on the handler's thread. The input bar is driven by mMode, which switchMode turns
 * into the mShowMoreMode and mAudioMode flags and matching view visibility. UploadTask requests a
 * put and get URL, shows the message, uploads the file and then posts the send. DownloadTask
 * reuses a cached file or downloads one, tracking each message id in mTaskMap, and then previews
 * the image, plays the audio through the shared mPlayer or opens the video.
 */
package com.baidu.android.imbclient.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.adapters.ChatAdapter;
import com.baidu.android.imbclient.adapters.ShowMoreAdapter;
import com.baidu.android.imbclient.ui.activities.IMImagePreviewActivity;
import com.baidu.android.imbclient.ui.widget.AudioChatErrorDialogWidget;
import com.baidu.android.imbclient.ui.widget.IMListView;
import com.baidu.android.imbclient.ui.widget.ImageButtonText;
import com.baidu.android.imbclient.utils.Base64Util;
import com.baidu.android.imbclient.utils.CompressPic;
import com.baidu.android.imbclient.utils.ImageUtil;
import com.baidu.android.imbclient.utils.ResourceUtils;
import com.baidu.android.imbclient.utils.Utils;
import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.GroupInfo;
import com.baidu.android.imsdk.IDownLoadTransferListener;
import com.baidu.android.imsdk.IFetchMessageListener;
import com.baidu.android.imsdk.IGenBcsObjectUrlListener;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.IMessageReceiveListener;
import com.baidu.android.imsdk.ISendGroupMessageListener;
import com.baidu.android.imsdk.ISendMessageListener;
import com.baidu.android.imsdk.IUploadTransferListener;
import com.baidu.android.imsdk.internal.IMSettings;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces itself, so the same instance is handed to IMManager,
 * ChatAdapter, IMListView and the input widgets, and each callback lands in a method of this
 * class.
 */
@SuppressWarnings("deprecation")
public class ChatFragment extends AbstractFragment implements TextWatcher, View.OnClickListener, ISendMessageListener,
        IFetchMessageListener, IMessageReceiveListener, AdapterView.OnItemClickListener, View.OnLongClickListener,
        View.OnTouchListener, IMListView.IMListViewListener, ChatAdapter.IMsgItemClickListener,
        ISendGroupMessageListener, ChatAdapter.IUpdateUIListener, ChatAdapter.IReSendMsgListener {

    /**
     * Both are built in onCreateView; the adapter holds mMsgList, so every change to that list
     * must be followed by notifyDataSetChanged on the handler's thread.
     */
    protected IMListView mListView;
    protected ChatAdapter mAdapter;

    private ImageButtonText mInputRightBtn;
    private EditText mInputTxt;
    private ImageButton mInputLeftBtn;
    private Button mInputAudio;
    private GridView mGridView;
    private long mMyUid;
    private GestureDetector mGestureDetector;
    private View mShowMoreLayout;

    private RelativeLayout mAudioLayout;
    private ImageView mAudioContentIV;
    private TextView mAudioContentTxt;

    /**
     * These captions and resource ids are reloaded at the start of every recording in startAudio
     * and reused by showCancelAudioTip while the finger moves.
     */
    private String mAudioRecordingStr = null;
    private String mAudioLoosenToCancelStr = null;
    private String mAudioSlideUpToCancelStr = null;
    private int mAudioDelImgId = 0;
    private int mAudioAnimId = 0;
    /**
     * mAudioInCancelArea records which overlay is currently drawn, so showCancelAudioTip redraws
     * only when the finger crosses the boundary; mAudioInCountDown is true from the first
     * countdown tick until stopAudioCountDown.
     */
    private boolean mAudioInCancelArea = false;
    private boolean mAudioInCountDown = false;

    /**
     * Values of Message.what that MyHandler switches on; each posting helper below sends exactly
     * one of them.
     */
    private final int MSG_ID_SHOW_AND_SEND_MSG = 0;
    private final int MSG_ID_RECEIVE_MSG = 1;
    private final int MSG_ID_UPDATE_MSG_STATUS = 2;
    private final int MSG_ID_CLEAR_DATA = 4;
    private final int MSG_ID_SHOW_MSG = 5;
    private final int MSG_ID_SEND_MSG = 6;
    private final int MSG_ID_UPDATE_UI = 7;
    private final int MSG_ID_START_AUDIO_ANIM = 8;
    private final int MSG_ID_STOP_AUDIO_ANIM = 9;
    private final int MSG_ID_FETCH_MESSAGE_COMPLETE = 10;
    private final int MSG_ID_SHOW_ERROR_MSG = 11;
    private final int MSG_ID_AUDIO_COUNT_DOWN_MSG = 12;
    private final int MSG_ID_FETCH_MSG = 14;
    private final int MSG_ID_SCROLL_BOTTOM = 15;

    /**
     * Set when a successful fetch returns no messages and reset to false in reuse when the
     * conversation changes.
     */
    private boolean noMoreMessage = false;

    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private static final int PICK_IMAGE_ACTIVITY = 101;
    private static final int CAPTURE_IMAGE_ACTIVITY = 100;

    private static final String TAG = "ChatFragment";

    private int mInputLeftId = 0;
    private int mInputAudioId = 0;

    /**
     * Output file handed to the camera in startCamera; onActivityResult uploads its path after a
     * successful capture.
     */
    private Uri mUri = null;
    /**
     * These flags describe what is on screen, while mMode is the mode asked for next; switchMode
     * reads mMode and the mode methods update the flags.
     */
    private boolean mShowMoreMode = false;
    private boolean mAudioMode = false;
    /**
     * Set by onLongClick on the audio button and cleared on ACTION_UP; while it is true, onTouch
     * tracks finger moves for the cancel area and stops recording on release.
     */
    private boolean mIsLongClick = false;
    /**
     * True while the finger is outside the audio button's area; stopAudio then deletes the
     * recording instead of uploading it.
     */
    private boolean mCancelSendAudio = false;
    private long mAudioStartTime = 0;
    private long mAudioEndTime = 0;
    private String mAudioPath = null;
    /**
     * Seconds left in the final countdown. At 50 s the tick shows 10, then 9, and so on each
     * second down to 0, after which stopAudio runs, so recording ends near 60 s.
     */
    private int mCountDownTime = 10;
    /**
     * Milliseconds of recording before the ten-second countdown begins.
     */
    private final int MAX_AUDIO_DURATION = 50 * 1000;

    /**
     * Positions in the show-more grid that onItemClick maps to the camera and the gallery.
     */
    private static final int START_CAPTURE_POSITION = 0;
    private static final int START_GALLERY_POSITION = 1;

    /**
     * Messages in display order. The fetch and receive inserts keep it sorted by ascending message
     * id, while new local messages are appended at the end.
     */
    private ArrayList<ChatMsg> mMsgList;

    /**
     * Requested input-bar states. ENTRY is like NORMAL but hides the keyboard instead of showing
     * it.
     */
    private final int MODE_NORMAL = 0;
    private final int MODE_SHOW_MORE = 1;
    private final int MODE_AUDIO = 2;
    private final int MODE_ENTRY = 3;

    private int mMode = MODE_NORMAL;
    public int currentMinMsgid = -1;

    /**
     * Written into the "format" field of the audio and video JSON content and set on the message.
     */
    public static final int FORMAT_MP3 = 0;
    public static final int FORMAT_AMR = 1;
    public static final int FORMAT_AAC = 2;
    public static final int FORMAT_MP4 = 0;

    /**
     * mPlayer is shared by all DownloadTask instances; the one in mAudioPlayTask owns it while it
     * plays.
     */
    MediaRecorder mediaRecorder;
    MediaPlayer mPlayer;

    /**
     * The DownloadTask whose audio is playing, or null; onPause, onHiddenChanged and onLongClick
     * stop it through this reference.
     */
    private DownloadTask mAudioPlayTask = null;
    /**
     * Download state per message id. An entry exists while a download runs or after it failed, and
     * DownloadTask.onFinished removes it.
     */
    private HashMap<Long, DownLoadState> mTaskMap = new HashMap<Long, DownLoadState>();

    /**
     * Keys of the map passed to UploadTask.onGenBcsUrlResult: the put URL is the upload target and
     * the get URL goes into the message content.
     */
    protected static final String PUT_URL = "put_url";
    protected static final String GET_URL = "get_url";

    /**
     * mRetryNum starts at 1 on the first download, so a failed message can be retried by tapping
     * while it is below 3: three attempts in all, and later taps do nothing.
     */
    private final int MAX_RETRY_NUM = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list is created here, before onCreateView, because ChatAdapter is built over this
        // same instance and keeps it.
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mMsgList = new ArrayList<ChatMsg>();
        mMsgList.clear();
        mTaskMap.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Some views are found by R.id and others by name through ResourceUtils.getResId; both
        // lookups must resolve in the inflated layout, or the casts below get null.
        mMainView = inflater.inflate(R.layout.bd_im_chat_fragment_layout, null);
        mGestureDetector = new GestureDetector(getActivity(), mOnGestureListener);

        mAudioLayout = (RelativeLayout) mMainView.findViewById(ResourceUtils.getResId(mActivity,
                "bd_im_chat_audio_layout"));
        mAudioContentIV = (ImageView) mMainView.findViewById(R.id.bd_im_chat_audio_content_img);
        mAudioContentTxt = (TextView) mMainView.findViewById(ResourceUtils.getResId(mActivity,
                "bd_im_chat_audio_content_txt"));

        mListView = (IMListView) mMainView.findViewById(R.id.bd_im_listView);
        // mCategory and mUser must already be set on the fragment; this is passed three times as
        // the item-click, UI-update and resend listener.
        mAdapter = new ChatAdapter(mActivity, mMsgList, mCategory, mUser, this, this, this);
        // Pulling down calls onRefresh to load older history, while pull-up loading stays off, so
        // onLoadMore is never needed.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(true);
        mListView.setIMListViewListener(this);
        mListView.setAdapter(mAdapter);

        // Touches on the list go to onTouch, which feeds mGestureDetector, so a confirmed single
        // tap on the messages closes the keyboard and panels.
        mListView.setOnTouchListener(this);
        mListView.setSelector(new ColorDrawable(0)); // back被选中时为透明色

        mInputLeftId = ResourceUtils.getResId(getActivity(), "bd_im_chat_input_left_btn");
        mInputLeftBtn = (ImageButton) mMainView.findViewById(mInputLeftId);
        mInputLeftBtn.setOnClickListener(this);

        // 聊天消息输入框
        mInputTxt = (EditText) mMainView.findViewById(ResourceUtils.getResId(getActivity(), "bd_im_chat_input_txt"));
        // 设置ListView的聚焦点为最后一项
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

        // 点击聊天输入框切换mode

        mInputTxt.setOnTouchListener(new View.OnTouchListener() {
            // Touching the text field always asks for normal mode, which closes the grid or audio
            // button and shows the keyboard. Returning false lets the EditText still take focus
            // and place the cursor.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mMode = MODE_NORMAL;
                switchMode();
                return false;
            }
        });


        mInputAudioId = ResourceUtils.getResId(getActivity(), "bd_im_chat_input_audio");
        mInputAudio = (Button) mMainView.findViewById(mInputAudioId);
        // The long click starts recording, and the touch listener gives pressed colours, tracks
        // moves into the cancel area and stops recording on release.
        mInputAudio.setOnLongClickListener(this);
        mInputAudio.setOnTouchListener(this);


        mInputRightBtn = (ImageButtonText) mMainView.findViewById(R.id.bd_im_chat_input_right_btn);
        mInputRightBtn.setOnClickListener(this);

        mShowMoreLayout = mMainView.findViewById(ResourceUtils.getResId(getActivity(), "bd_im_chat_showmore_layout"));
        mGridView = (GridView) mMainView.findViewById(ResourceUtils.getResId(getActivity(), "bd_im_chat_gridview"));
        ShowMoreAdapter moreAdapter = new ShowMoreAdapter(mActivity);
        mGridView.setAdapter(moreAdapter);
        mGridView.setOnItemClickListener(this);
        moreAdapter.notifyDataSetChanged();
        // Marks the conversation read as soon as its view is built; onPause does it again on
        // leaving.
        IMManager.setNewMsgReaded(mActivity, mCategory, mContacter);
        return mMainView;
    }

    @Override
    public void onReSendMsg(ChatMsg msg) {
        msg.setReSend();
        if (msg.getMsgType() == 1) {
            String url = msg.getImgUrl();
            if (url != null) {
                if (url.startsWith("file://")) {
                    uploadImgMsg(url.substring(7), msg);
                } else {
                    uploadImgMsg(msg.getLocalUrl(), msg);
                }
            }
        } else {
            sendMsg(msg);
        }

        msg.setStatus(1);
        sendRefreshMsg();
    }

    /**
     * A confirmed single tap selects entry mode, hiding the keyboard and grid, except in audio
     * mode, where switchMode reruns audioMode and the hold-to-talk button stays.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mMode != MODE_AUDIO) {
                mMode = MODE_ENTRY;
            }
            switchMode();
            return super.onSingleTapConfirmed(e);
        }

    };

    @Override
    public void onResume() {
        // A text watcher is added and the receive listener registered on every resume, before
        // refreshUI loads the newest messages if the list is empty.
        super.onResume();
        mInputTxt.addTextChangedListener(this);
        IMManager.registerMessageReceiveListener(mActivity, this);
        refreshUI();
    }

    /**
     * Points this fragment at another conversation: category 0 expects a ChatUser and category 1 a
     * GroupInfo, and any other value changes only the category. The adapter's category is set
     * first so the rows drawn after reuse match the new conversation.
     */
    public void reuseFragment(int category, Object obj) {
        mAdapter.setCategory(category);
        mCategory = category;
        if (category == 0) {
            setUser((ChatUser) obj);
        } else if (1 == category) {
            setGroup((GroupInfo) obj);
        }
        reuse();
    }

    /**
     * Empties the list and input so refreshUI sees an empty list and fetches the new
     * conversation's newest messages; mContacter is recomputed after the user or group has
     * changed.
     */
    private void reuse(){
        mMsgList.clear();
        mAdapter.notifyDataSetChanged();
        mContacter = getContacter();
        mInputTxt.setText("");
        noMoreMessage = false;
        refreshUI();
    }

    /**
     * Does nothing until the fragment is resumed and has a user or group. An empty list requests
     * 20 messages starting at id 0; a non-empty one is left alone. mMyUid is reread here and is
     * later compared against senders of group messages.
     */
    public void refreshUI() {
        if (isResumed() && (mUser != null || mGroupInfo != null)) {
            updateInputRightBtnState(mInputTxt.getText());
            if (mMsgList.size() == 0) {
                IMManager.fetchMessage(mActivity, mCategory, mContacter, 0L, 20, this);
            }
            mMyUid = IMManager.getUK(mActivity);
        }
    }

    @Override
    public void onPause() {
        // Any playing audio is stopped so it does not keep going after the screen is left.
        super.onPause();
        if (mAudioPlayTask != null) {
            mAudioPlayTask.stopAudioPlay();
        }
        IMManager.setNewMsgReaded(mActivity, mCategory, mContacter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && mAudioPlayTask != null) {
            mAudioPlayTask.stopAudioPlay();
        } else if (!hidden) {
            mMode=MODE_ENTRY;
            switchMode();
        } else {
            Utils.hideKeyboard(mActivity, mInputTxt);
        }
    }

    @Override
    public void onDestroy() {
        // Stops incoming messages from reaching this fragment once it is gone.
        IMManager.unregisterMessageReceiveListener(mActivity, this);
        super.onDestroy();
    }

    /**
     * Ends the pull indicators; it runs through MSG_ID_FETCH_MESSAGE_COMPLETE after every fetch
     * result, including failed ones.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    @Override
    public void onRefresh() {

        // With messages loaded, it passes the id of the first, lowest-id entry and a count of -20;
        // with none, it requests from id 0 with a count of 20, as refreshUI does. Results come
        // back in onFetchMessageResult.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mListView.setRefreshTime();
                if (mMsgList.size() > 0) {
                    IMManager.fetchMessage(mActivity, mCategory, mContacter, mMsgList.get(0).getMsgId(), -20,
                            ChatFragment.this);
                } else {
                    IMManager.fetchMessage(mActivity, mCategory, mContacter, 0L, 20, ChatFragment.this);
                }
            }
        });
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ChatFragment.CAPTURE_IMAGE_ACTIVITY && resultCode == Activity.RESULT_OK) {
            if (mUri != null && !TextUtils.isEmpty(mUri.getPath())) {
                uploadImgMsg(mUri.getPath(), null);
            }
        } else if (requestCode == ChatFragment.PICK_IMAGE_ACTIVITY && resultCode == Activity.RESULT_OK) {
            String filePath = null;
            Uri gallaryUri = null;
            if (data != null && (gallaryUri = data.getData()) != null) {
                // A content URI is resolved through MediaStore to a file path because UploadTask
                // opens the image as a File.
                if (gallaryUri.getScheme().equals("content")) {
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getActivity().getContentResolver()
                            .query(gallaryUri, filePathColumn, null, null, null);

                    if (cursor != null && cursor.moveToNext()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        filePath = cursor.getString(columnIndex);
                    }
                    // The cursor is closed whether or not a row was read, and a failing close is
                    // only logged.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            Log.e(TAG, "onActivityResult", e);
                        }
                    }
                } else if (gallaryUri.getScheme().equals("file")) {
                    filePath = Uri.decode(gallaryUri.getEncodedPath());
                }
            }
            if (!TextUtils.isEmpty(filePath)) {
                uploadImgMsg(filePath, null);
            } else {
                String tip = getString(ResourceUtils.getStringId(mActivity, "bd_im_pick_picture_fail"));
                showErrorToast(tip);
            }
        }
        // Runs for every request and result, including cancelled ones. With the show-more panel
        // still open from the grid, this takes the right button's close branch and returns to
        // normal mode; when the panel is closed and the field has text, the same call sends that
        // text.
        onClick(mInputRightBtn);
    }

    /**
     * Starts an image (type 1) upload. A given message is reused, so a resend updates that message
     * instead of showing a new one.
     */
    private void uploadImgMsg(String filePath, ChatMsg msg) {
        UploadTask task = new UploadTask(filePath, 1);
        if (msg != null) {
            task.setMsg(msg);
        }
        task.execute();
    }

    /**
     * Builds video content as JSON with url, format, duration and a Base64 thumbnail. An empty
     * url, or a JSONException, gives the empty string.
     */
    private String getVideoContent(String url, int format, int duration, byte[] thumnail) {
        if (!TextUtils.isEmpty(url)) {
            JSONObject json;
            try {
                json = new JSONObject();
                json.put("url", url);
                json.put("format", format);
                json.put("duration", duration);
                json.put("thumbnail", Base64Util.encode(thumnail));
                return json.toString();
            } catch (JSONException e) {
                Log.e(TAG, "getVideoContent", e);
            }
        }
        return "";
    }

    // 获取位置信息的文本原文
    public String getLocationContent(byte[] locationThumbnail, double mLongitude, double mLatitude, String title) {
        if (!TextUtils.isEmpty(title)) {
            JSONObject locationContentObj = new JSONObject();
            try {
                locationContentObj.put("x", mLatitude);
                locationContentObj.put("y", mLongitude);
                locationContentObj.put("thumbnail", Base64Util.encode(locationThumbnail));
                locationContentObj.put("title", title);
                return locationContentObj.toString();
            } catch (JSONException e) {
                Log.e(TAG, "getLocationContent", e);
            }
        }
        return "";
    }


    /**
     * Picks the right button's look by priority: an open grid shows the cancel icon; audio mode,
     * or text that is empty after trimming such as "  ", shows the show-more icon; any other text
     * makes it a white-text send button. The background is cleared first, so leaving the send
     * style removes its background.
     */
    private void updateInputRightBtnState(CharSequence s) {
        if (mInputRightBtn != null) {
            mInputRightBtn.setBackgroundDrawable(null);
            if (mShowMoreMode) {
                mInputRightBtn.setImageResource(ResourceUtils.getDrawableId(getActivity(), "bd_im_show_more_cancel"));
                mInputRightBtn.setText("");
            } else if (mAudioMode) {
                mInputRightBtn.setImageResource(ResourceUtils.getDrawableId(getActivity(), "bd_im_show_more"));
                mInputRightBtn.setText("");
            } else if (TextUtils.isEmpty(s.toString().trim())) {
                mInputRightBtn.setText("");
                mInputRightBtn.setImageResource(ResourceUtils.getDrawableId(getActivity(), "bd_im_show_more"));

            } else
            {
                mInputRightBtn.setImageDrawable(null);
                mInputRightBtn.setBackgroundResource(R.drawable.bd_im_send_btn_bg);
                mInputRightBtn.setTextSize(getResources().getDimension(R.dimen.bd_im_right_btn_text_size));
                mInputRightBtn.setColor(Color.parseColor("#ffffff"));
                mInputRightBtn.setText(getString(R.string.bd_im_conversation_send));
            }
        }
     }

    /**
     * The single place where mMsgList and the adapter are changed; every callback and task posts
     * here rather than touching them.
     */
    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            // A locally composed message is appended, its list position is stored for the later
            // status update, and the list scrolls to the end. The send starts only after the
            // message is in the list, through sendMessage for category 0 and sendGroupMessage
            // otherwise.
            case MSG_ID_SHOW_AND_SEND_MSG:
                if (msg.obj != null) {
                    ChatMsg chatMsg = (ChatMsg) msg.obj;
                    mMsgList.add(chatMsg);
                    int index = mMsgList.indexOf(chatMsg);
                    chatMsg.setArrayIndex(index);
                    mAdapter.notifyDataSetChanged();
                    goToListViewPositionPost(mListView.getAdapter().getCount() - 1);
                    if (chatMsg.getCategory() == 0) {
                        IMManager.sendMessage(mActivity, chatMsg, ChatFragment.this);
                    } else {
                        IMManager.sendGroupMessage(mActivity, chatMsg, ChatFragment.this);
                    }
                }
                break;
            // Inserts each incoming message before the first entry with a larger id and drops one
            // whose id already exists. Example: ids [5, 9] and incoming 7: 7 is not below 5, so
            // index becomes 1; 7 is below 9, so it stops, giving [5, 7, 9]. An incoming 9 is
            // dropped. Messages with id 0 are skipped entirely.
            case MSG_ID_RECEIVE_MSG:
                if (msg.obj != null) {
                    ArrayList<ChatMsg> chatMsgArrayList = (ArrayList<ChatMsg>) msg.obj;
                    int index;
                    boolean find;
                    long maxMsgid = 0l;
                    for (int i = 0; i < chatMsgArrayList.size(); i++) {
                        ChatMsg chatMsg = chatMsgArrayList.get(i);
                        index = 0;
                        if (0 != chatMsg.getMsgId()) {
                            for (ChatMsg c : mMsgList) {
                                if (chatMsg.getMsgId() == c.getMsgId()) {
                                    index = -1;
                                    break;
                                }

                                if (chatMsg.getMsgId() < c.getMsgId()) {
                                    break;
                                } else {
                                    index++;
                                }
                            }

                            if (-1 != index) {
                                if (maxMsgid < chatMsg.getMsgId()) {
                                    maxMsgid = chatMsg.getMsgId();
                                }
                                mMsgList.add(index, chatMsg);
                            }
                        }
                    }

                    // Finds the first entry with the largest inserted id and scrolls to it. When
                    // nothing was inserted, maxMsgid stays 0, so the list refreshes only if some
                    // entry has id 0.
                    index = 0;
                    find = false;
                    for (ChatMsg c : mMsgList) {
                        if (maxMsgid == c.getMsgId()) {
                            find = true;
                            break;
                        } else {
                            index++;
                        }
                    }

                    if (find) {
                        mAdapter.notifyDataSetChanged();
                        goToListViewPositionPost(index);
                    }
                }
                break;
            // Same sorted insert as for received messages, but a duplicate must match both message
            // id and row id, and equal ids are ordered by row id. Example: an entry (id 8, row 4)
            // and an incoming (id 8, row 2) is placed before it.
            case MSG_ID_FETCH_MSG:
                if (msg.obj != null) {
                    ArrayList<ChatMsg> chatMsgArrayList = (ArrayList<ChatMsg>) msg.obj;
                    int index;
                    boolean find;
                    long maxMsgid = 0l;
                    for (int i = 0; i < chatMsgArrayList.size(); i++) {
                        ChatMsg chatMsg = chatMsgArrayList.get(i);
                        index = 0;
                        if (0 != chatMsg.getMsgId()) {
                            for (ChatMsg c : mMsgList) {
                                if (chatMsg.getMsgId() == c.getMsgId() && chatMsg.getRowId() == c.getRowId()) {
                                    index = -1;
                                    break;
                                }

                                if (chatMsg.getMsgId() < c.getMsgId()
                                        || ((chatMsg.getMsgId() == c.getMsgId()) && (chatMsg.getRowId() < c.getRowId()))) {
                                    break;
                                } else {
                                    index++;
                                }
                            }

                            if (-1 != index) {
                                if (maxMsgid < chatMsg.getMsgId()) {
                                    maxMsgid = chatMsg.getMsgId();
                                }
                                mMsgList.add(index, chatMsg);
                            }
                        }
                    }

                    index = 0;
                    find = false;
                    for (ChatMsg c : mMsgList) {
                        if (maxMsgid == c.getMsgId()) {
                            find = true;
                            break;
                        } else {
                            index++;
                        }
                    }
                    // When the entry right after the newest fetched one has id 0, every id-0 entry
                    // from there on takes maxMsgid. Example: [3, 8, 0, 0] with max 8 at index 1
                    // becomes [3, 8, 8, 8], so these local messages carry the newest fetched id,
                    // which getMaxMsgId later returns.
                    if (mMsgList.size() > index + 1 && mMsgList.get(index + 1).getMsgId() == 0) {
                        for (int i = index + 1; i < mMsgList.size(); i++) {
                            if (mMsgList.get(i).getMsgId() == 0) {
                                mMsgList.get(i).setMsgId(maxMsgid);
                            }
                        }
                    }

                    if (find) {
                        mAdapter.notifyDataSetChanged();
                        goToListViewPositionPost(index);
                    }
                }
                break;
            // Applies a send result. The stored array index is only range-checked; the entry
            // itself is found by row id. Status 2 replaces it in place, while any other status
            // removes it and appends the callback's message at the end.
            case MSG_ID_UPDATE_MSG_STATUS:
                if (msg.obj != null) {
                    ChatMsg chatMsg = (ChatMsg) msg.obj;

                    if ((chatMsg.getArrayIndex() >= 0) && (chatMsg.getArrayIndex() < mMsgList.size())) {
                        if (chatMsg.getStatus() == 2) {
                            mMsgList.set(getMsgIndex(chatMsg), chatMsg);
                        } else {
                            mMsgList.remove(getMsgIndex(chatMsg));
                            mMsgList.add(chatMsg);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Posted by onReceiveMessage ahead of a large receive batch, so the list is emptied
            // before that batch is inserted.
            case MSG_ID_CLEAR_DATA:
                mMsgList.clear();
                mAdapter.notifyDataSetChanged();
                break;
            // Like MSG_ID_SHOW_AND_SEND_MSG but without sending: uploads show their message first
            // and post the send only after the file is uploaded.
            case MSG_ID_SHOW_MSG:
                if (msg.obj != null) {
                    ChatMsg chatMsg = (ChatMsg) msg.obj;
                    mMsgList.add(chatMsg);
                    int index = mMsgList.indexOf(chatMsg);
                    chatMsg.setArrayIndex(index);
                    mAdapter.notifyDataSetChanged();
                    goToListViewPositionPost(mListView.getAdapter().getCount() - 1);
                }
                break;
            case MSG_ID_SEND_MSG:
                if (msg.obj != null) {
                    ChatMsg chatMsg = (ChatMsg) msg.obj;
                    if (chatMsg.getCategory() == 0) {
                        IMManager.sendMessage(mActivity, chatMsg, ChatFragment.this);
                    } else {
                        IMManager.sendGroupMessage(mActivity, chatMsg, ChatFragment.this);
                    }
                }
                break;
            case MSG_ID_UPDATE_UI:
                mAdapter.notifyDataSetChanged();
                break;
            case MSG_ID_START_AUDIO_ANIM:
                if (msg.obj != null) {
                    mAdapter.startAudioAnim(msg.obj);
                }
                break;
            case MSG_ID_STOP_AUDIO_ANIM:
                if (msg.obj != null) {
                    mAdapter.stopAudioAnim(msg.obj);
                }
                break;
            case MSG_ID_FETCH_MESSAGE_COMPLETE:
                ChatFragment.this.onLoad();
                break;
            case MSG_ID_SHOW_ERROR_MSG:
                if (msg.obj != null) {
                    Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
                }
                break;
            // One countdown tick. It shows the remaining seconds unless the finger is in the
            // cancel area, then decrements and posts the next tick a second later. At 0 it calls
            // stopAudio, ending the recording as a release would. The runnable is stored so
            // stopAudioCountDown can remove the pending tick.
            case MSG_ID_AUDIO_COUNT_DOWN_MSG:
                if (mAudioInCountDown) {
                    if (!mCancelSendAudio) {
                        int resId = ResourceUtils.getStringId(mActivity, "bd_im_audio_count_down_time");
                        String tip = String.format(getString(resId),mCountDownTime);
                        mAudioContentTxt.setText(tip);
                    }
                    if (mCountDownTime > 0) {
                        --mCountDownTime;
                        mCountDownRunnable = new Runnable() {

                            @Override
                            public void run() {
                                android.os.Message msg = mHandler.obtainMessage(MSG_ID_AUDIO_COUNT_DOWN_MSG);
                                msg.sendToTarget();
                            }
                        };
                        mHandler.postDelayed(mCountDownRunnable, 1000);
                    } else {
                        stopAudio();
                    }
                }
                break;
            // Requested by the adapter through onScrollUI; position 0 or less is ignored.
            case MSG_ID_SCROLL_BOTTOM:
                int position = msg.arg1;
                if (mMsgList != null && position > 0) {
                    mListView.smoothScrollToPosition(position);
                }
                break;
            }
        }
    }

    private Runnable mCountDownRunnable;
    MyHandler mHandler = new MyHandler();

    /**
     * Wraps typed text as {"text": ...}; empty input gives the empty string. Example: "hi" becomes
     * {"text":"hi"}.
     */
    private String getTextContent(String contentStr) {
        if (!TextUtils.isEmpty(contentStr)) {
            JSONObject json;
            try {
                json = new JSONObject();
                json.put("text", contentStr);
                return json.toString();
            } catch (JSONException e) {
                Log.e(TAG, "getTextContent", e);
            }
        }
        return "";
    }

    @Override
    public void onClick(View v) {

        if (R.id.bd_im_chat_input_right_btn == v.getId()) {
            String content = mInputTxt.getText().toString().trim();
            if (mAudioMode || TextUtils.isEmpty(content) || mShowMoreMode) {
                if (mShowMoreMode) {
                    mMode = MODE_NORMAL;
                } else {
                    mMode = MODE_SHOW_MORE;
                }
            } else {
                mInputTxt.setText("");
                long time = System.currentTimeMillis() / 1000;
                ChatMsg msg = new ChatMsg(mCategory, 0, mContacter, mMyUid, getTextContent(content));
                msg.setMsgTime(time);
                msg.setStatus(1);
                msg.setMsgId(getMaxMsgId());
                showAndSendMsg(msg);
                mMode = MODE_NORMAL;
            }
        } else if (mInputLeftId == v.getId()) {
            if (!mAudioMode) {
                mMode = MODE_AUDIO;
            } else {
                mMode = MODE_NORMAL;
            }
        }
        switchMode();
    }

    /**
     * Turns the requested mMode into views; the mode methods below own the mShowMoreMode and
     * mAudioMode flags.
     */
    private void switchMode() {
        switch (mMode) {
        case MODE_NORMAL:
            normalMode();
            break;
        case MODE_SHOW_MORE:
            showMoreMode();
            break;
        case MODE_AUDIO:
            audioMode();
            break;
        case MODE_ENTRY:
            entryMode();
            break;
        }
    }

    private void entryMode() {
        normalModeUtil(false);
    }

    private void normalMode() {
        normalModeUtil(true);
    }

    /**
     * Closes the grid and the hold-to-talk button if either is open and restores the text field
     * and speech icon. It refreshes the right button, then shows the keyboard for normal mode or
     * hides it for entry mode, and jumps to the last row.
     */
    private void normalModeUtil(boolean isNormalMode){
        if (mShowMoreMode) {
            mShowMoreMode = false;
            mShowMoreLayout.setVisibility(View.GONE);
            mInputRightBtn.setImageResource(ResourceUtils.getDrawableId(getActivity(), "bd_im_show_more"));
            mInputRightBtn.setText("");
        }
        if (mAudioMode) {
            mAudioMode = false;
            mInputAudio.setVisibility(View.GONE);
            mInputTxt.setVisibility(View.VISIBLE);
            int resId = ResourceUtils.getDrawableId(mActivity, "bd_im_speech");
            mInputLeftBtn.setImageResource(resId);
        }
        updateInputRightBtnState(mInputTxt.getText().toString().trim());
        if (isNormalMode){
            Utils.showKeyboard(mActivity, mInputTxt);
        } else {
            Utils.hideKeyboard(mActivity, mInputTxt);
        }

        mListView.setSelection(mListView.getAdapter().getCount() - 1);
    }

    /**
     * Replaces the text field with the hold-to-talk button and shows the input icon on the left.
     * An open grid is closed, and the keyboard, already hidden when the grid opened, is hidden
     * otherwise.
     */
    private void audioMode() {
        mAudioMode = true;
        mInputAudio.setVisibility(View.VISIBLE);
        mInputTxt.setVisibility(View.GONE);
        int resId = ResourceUtils.getDrawableId(mActivity, "bd_im_input_icon");
        mInputLeftBtn.setImageResource(resId);

        if (mShowMoreMode) {
            mShowMoreMode = false;
            mShowMoreLayout.setVisibility(View.GONE);
        } else {
            Utils.hideKeyboard(mActivity, mInputTxt);
        }
        updateInputRightBtnState(mInputTxt.getText().toString().trim());
    }

    /**
     * Hides the keyboard and shows the grid; coming from audio mode it first restores the text
     * field and speech icon, so audio mode and the grid are never both set.
     */
    private void showMoreMode() {
        mInputTxt.clearFocus();
        Utils.hideKeyboard(mActivity, mInputTxt);
        mShowMoreMode = true;
        if (mAudioMode) {
            mInputTxt.clearFocus();
            mAudioMode = false;
            mInputAudio.setVisibility(View.GONE);
            mInputTxt.setVisibility(View.VISIBLE);
            int resId = ResourceUtils.getDrawableId(mActivity, "bd_im_speech");
            mInputLeftBtn.setImageResource(resId);
        }
        mShowMoreLayout.setVisibility(View.VISIBLE);
        updateInputRightBtnState(mInputTxt.getText().toString().trim());
    }

    /**
     * These helpers only post to mHandler, so callers on any thread can ask for a list change, a
     * refresh or a send without touching views.
     */
    private void showMsg(ChatMsg msg) {
        android.os.Message message = mHandler.obtainMessage(MSG_ID_SHOW_MSG);
        message.obj = msg;
        message.sendToTarget();
    }

    private void sendRefreshMsg() {
        android.os.Message message = mHandler.obtainMessage(MSG_ID_UPDATE_UI);
        message.sendToTarget();
    }

    private void showAndSendMsg(ChatMsg msg) {
        android.os.Message message = mHandler.obtainMessage(MSG_ID_SHOW_AND_SEND_MSG);
        message.obj = msg;
        message.sendToTarget();
    }

    private void sendMsg(ChatMsg msg) {
        android.os.Message message = mHandler.obtainMessage(MSG_ID_SEND_MSG);
        message.obj = msg;
        message.sendToTarget();
    }

    private void startCamera() {
        // The camera writes the full picture to mUri through EXTRA_OUTPUT, and onActivityResult
        // uploads it; without an output file only a toast is shown.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mUri = Utils.getOutputMediaFileUri(Utils.MEDIA_TYPE_IMAGE);
        if (mUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
            startActivityForResult(intent, ChatFragment.CAPTURE_IMAGE_ACTIVITY);
        } else {
            Toast.makeText(mActivity, "Sdcard not mounted,pls check!", Toast.LENGTH_LONG).show();
        }
    }

    private void updateMsgStatus(ChatMsg msg) {
        android.os.Message message = mHandler.obtainMessage(MSG_ID_UPDATE_MSG_STATUS);
        message.obj = msg;
        message.sendToTarget();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ConnectManager.isNetworkConnected(mActivity)) {
            if (position == START_CAPTURE_POSITION) {
                startCamera();
            } else if (position == START_GALLERY_POSITION) {
                startGallery();
            }
        } else {
            int resId = ResourceUtils.getStringId(mActivity, "bd_im_network_error");
            showErrorToast(getString(resId));
        }
    }

    private void startGallery() {
         // Below API 19 it asks for any openable image with GET_CONTENT; from 19 on it picks from
         // the external MediaStore images. onActivityResult handles both content and file URIs.
         Intent intent;
         if (Build.VERSION.SDK_INT < 19) {
             intent = new Intent(Intent.ACTION_GET_CONTENT);
             intent.addCategory(Intent.CATEGORY_OPENABLE);
             intent.setType("image/*");
         } else {
             intent = new Intent(Intent.ACTION_PICK);
             intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
         }
         startActivityForResult(intent, ChatFragment.PICK_IMAGE_ACTIVITY);
    }

    @Override
    public void onSendGroupMessageResult(int errorCode, String msg, ChatMsg chatMsg) {
        // 1001: network error
        if (1001 == errorCode) {
            int resId = ResourceUtils.getStringId(mActivity, "bd_im_network_error_send_msg_fail");
            showErrorToast(getString(resId));
        }
        // The status update is posted for any non-null message, whatever the error code, so the
        // row shows the outcome the SDK set on it.
        if (chatMsg != null) {
            updateMsgStatus(chatMsg);
        }
    }

    /**
     * Toasts go through the handler so they can be asked for from any callback thread.
     */
    private void showErrorToast(String msg) {
        android.os.Message message = mHandler.obtainMessage(MSG_ID_SHOW_ERROR_MSG);
        message.obj = msg;
        message.sendToTarget();
    }

    /**
     * Returns the id of the last entry rather than a scan for the largest, and 0 for an empty
     * list.
     */
    private long getMaxMsgId() {
        long msgId = 0;
        if (mMsgList.size() == 0){
            return msgId;
        }else {
            ChatMsg msg = mMsgList.get(mMsgList.size() - 1);
            return msg.getMsgId();
        }
    }

    /**
     * Searches from the end by row id, where recent messages sit, and returns -1 when no entry
     * matches.
     */
    private int getMsgIndex(ChatMsg msg) {
        int index = -1;
        for (int i = mMsgList.size() - 1; i >= 0; i--) {
            if (msg.getRowId() == mMsgList.get(i).getRowId()) {
                index  = i;
                break;
            }
        }
        return index;
    }


    /**
     * setSelection runs 50 ms later on the list's thread instead of at once, after the
     * notifyDataSetChanged that each caller makes just before.
     */
    private void goToListViewPositionPost(int position) {
        mListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mListView.setSelection(position);
            }
        }, 50);
    }

    /**
     * Accepts text (0), image (1) only with a non-empty image URL, and audio (2) only with a
     * non-empty audio URL. A null message or any other type, such as 3, gives false.
     */
    private boolean isSupportMsgType(ChatMsg msg) {
        boolean supported = false;
        // 0: text, 1: image, 2: audio
        int[] supports = { 0, 1, 2 };
        if (msg != null) {
            for (int i = 0; i < supports.length; i++) {
                if (supports[i] == msg.getMsgType()) {
                    if (msg.getMsgType() == 1) {
                        supported = !TextUtils.isEmpty(msg.getImgUrl());
                    } else if (msg.getMsgType() == 2 && TextUtils.isEmpty(msg.getAudioUrl())) {
                        supported = false;
                    } else {
                        supported = true;
                    }
                    break;
                }
            }
        }
        return supported;
    }

    @Override
    public void onSendMessageResult(int errorCode, ChatMsg chatMsg) {
        // 1001: network error
        if (1001 == errorCode) {
            int resId = ResourceUtils.getStringId(mActivity, "bd_im_network_error_send_msg_fail");
            showErrorToast(getString(resId));
        }

        if (chatMsg != null) {
            updateMsgStatus(chatMsg);
        }
    }

    @Override
    public void onFetchMessageResult(int errorCode, ArrayList<ChatMsg> messages) {
        if (errorCode == 0) {
            if (messages != null && messages.size() > 0) {
                ArrayList<ChatMsg> chatArrayList = new ArrayList<ChatMsg>();
                for (int i = 0; i < messages.size(); i++) {
                    ChatMsg msg = messages.get(i);
                    chatArrayList.add(msg);
                }

                if (chatArrayList.size() > 0) {
                    sendFetch(chatArrayList);
                }
            } else {
                noMoreMessage = true;
            }
        }
        android.os.Message message = mHandler.obtainMessage(MSG_ID_FETCH_MESSAGE_COMPLETE);
        message.sendToTarget();
    }

    private void sendFetch(ArrayList<ChatMsg> chatMsgs) {
        android.os.Message msg = mHandler.obtainMessage(MSG_ID_FETCH_MSG);
        msg.obj = chatMsgs;
        msg.sendToTarget();
    }

    @Override
    public void onReceiveMessage(int errorCode, int type, ArrayList<ChatMsg> messages) {
        ChatMsg msg;
        ArrayList<ChatMsg> chatArrayList = new ArrayList<ChatMsg>();
        // Only messages for the open conversation are kept. In a single chat (category 0) these
        // are the category-0 ones from the current user. In a group (category 1) they are the ones for this
        // group id not sent by this account, whose own messages are already added when sent.
        switch(mCategory){
        case 0:
            for (int i = 0; i < messages.size(); i++) {
                msg = messages.get(i);
                if (isSupportMsgType(msg) && msg.getCategory() == 0
                        && mUser.getUserId() == msg.getFromUser()) {
                    chatArrayList.add(msg);
                }
            }
            break;
        case 1:
            for (int i = 0; i < messages.size(); i++) {
                msg = messages.get(i);
                if (msg.getContacter() == mGroupInfo.getGroupId() && isSupportMsgType(msg) && 1 == mCategory && mMyUid != msg.getFromUser()) {
                    chatArrayList.add(msg);
                }
            }
            break;
        }

        // Type 0 posts the filtered messages. Type 1 does so only on success, and when 20 or more
        // messages arrived the clear is posted first, so the handler empties the list before
        // inserting. Example: 25 messages empty the list, then the filtered ones are inserted.
        if (type == 0) {
            if (messages != null && messages.size() > 0) {
                sendReceiveMsg(chatArrayList);
            }
        } else if (type == 1 && errorCode == 0) {
            if (messages != null && messages.size() >= 20) {
                android.os.Message message = mHandler.obtainMessage(MSG_ID_CLEAR_DATA);
                message.sendToTarget();
            }
            if (messages != null && messages.size() > 0) {
                sendReceiveMsg(chatArrayList);
            }
        }
    }

    /**
     * An empty filtered list posts nothing.
     */
    private void sendReceiveMsg(ArrayList<ChatMsg> chatArrayList) {
        if (chatArrayList.size() > 0) {
            android.os.Message msg = mHandler.obtainMessage(MSG_ID_RECEIVE_MSG);
            msg.obj = chatArrayList;
            msg.sendToTarget();
        }
    }

    @Override
    public void onScrollUI(int position) {
        android.os.Message msg = mHandler.obtainMessage(MSG_ID_SCROLL_BOTTOM);
        msg.arg1 = position;
        msg.sendToTarget();
    }

    @Override
    public void onMsgItemClick(View view, int position, boolean show) {
        ChatMsg chatMsg = null;
        if(position < mMsgList.size()){
            chatMsg = mMsgList.get(position);
        }
        if(chatMsg != null){
            switch (chatMsg.getMsgType())
            {
                case 1:
                    Intent intent=new Intent(getActivity(), IMImagePreviewActivity.class);
                    intent.putExtra("com.baidu.imsdk.img_file_path", chatMsg.getImgUrl());
                    startActivity(intent);
                    break;
                case 2:
                    onMsgItemDownLoad(chatMsg,view,position,show);
                    break;
                default:
                    break;
            }
        }
    }

    private void onMsgItemDownLoad(ChatMsg chatMsg,View view,int position,boolean show){
        // A failed entry is retried while mRetryNum is below MAX_RETRY_NUM and left alone after
        // that. An entry still downloading starts nothing.
        if(mTaskMap.containsKey(chatMsg.getMsgId()) && mTaskMap.get(chatMsg.getMsgId()).mState == DownLoadState.DOWNLOADFAILE){
            DownLoadState downLoadState = mTaskMap.get(chatMsg.getMsgId());
            if(downLoadState.mRetryNum < MAX_RETRY_NUM){
                DownloadTask task = new DownloadTask(chatMsg,view,show);
                downLoadState.mRetryNum++;
                mTaskMap.put(chatMsg.getMsgId(), downLoadState);
                task.execute();
            }

        }else if(!mTaskMap.containsKey(chatMsg.getMsgId())){
            DownloadTask task = new DownloadTask(chatMsg,view,show);
            task.execute();

            if(chatMsg.getMsgType() == 2 && chatMsg.getFromUser() != mMyUid){
                if(position < mMsgList.size()){
                    mMsgList.get(position).setMsgReaded(1);
                    mAdapter.notifyDataSetChanged();
                    IMManager.updateMsgReadStatus(mActivity, chatMsg.getMsgId(), 1);
                }

            }
        }
    }

    /**
     * Per-message record in mTaskMap; mRetryNum counts download attempts, starting at 1.
     */
    class DownLoadState{
        public static final int DOWNLOADING = 0;
        public static final int DOWNLOADSUC = 1;
        public static final int DOWNLOADFAILE = 2;
        public int mState;
        public int mRetryNum;
    }

    /**
     * Created for each tap; it is both the download listener and, for audio, the MediaPlayer
     * completion listener.
     */
    class DownloadTask implements IDownLoadTransferListener, MediaPlayer.OnCompletionListener {
        private ChatMsg mMsg;
        private String mFilePath;
        private boolean mShow;
        private View mView;

        DownloadTask(ChatMsg msg, View view, boolean show) {
            mMsg = msg;
            mView = view;
            mShow = show;
        }

        /**
         * Builds "/audio/?url=" plus the URL-encoded source and "&pf=mp3" on the host in the
         * "imbclient.audio.host" system property, or its default. Example: "a b" is encoded as
         * "a+b". Any exception falls back to the source URL.
         */
        private String genNewAudioUrl(String sourceUrl) {
            String s = null;
            try {
                StringBuffer buff = new StringBuffer(System.getProperty("imbclient.audio.host", "http://203.0.113.10:8007") + "/audio/?url=");
                buff.append(URLEncoder.encode(sourceUrl, "UTF-8"));
                buff.append("&pf=mp3");
                s = buff.toString();
            } catch (Exception e) {
                Log.e(TAG, "genNewAudioUrl", e);
                s = sourceUrl;
            }

            return s;
        }

        public void execute() {
            String url = null;
            // For audio the cache path comes from the original URL before it is rewritten, so the
            // cached file is keyed by the message URL while the download uses the rewritten one.
            // Types without a branch leave mFilePath null and fail at once.
            if (mMsg.getMsgType() == 2) {
                url = mMsg.getAudioUrl();
                mFilePath = Utils.getMsgFilePath(url);
                url = genNewAudioUrl(url);
            } else if (mMsg.getMsgType() == 1) {
                url = mMsg.getImgUrl();
                mFilePath = Utils.getMsgFilePath(url);
            } else if (3 == mMsg.getMsgType()) {
                url = mMsg.getVideoUrl();
                mFilePath = Utils.getMsgFilePath(url);
            }

            if (!TextUtils.isEmpty(mFilePath)) {
                File file = new File(mFilePath);
                // A cached file is used directly only when no task entry exists for this id. Any
                // entry, downloading or failed, forces a new download, which marks the entry
                // DOWNLOADING, keeping its mRetryNum, or records a new one with mRetryNum set to 1.
                if (!mTaskMap.containsKey(mMsg.getMsgId()) && file.exists()){
                    onFinished(mFilePath);
                } else {
                    DownLoadState state = mTaskMap.get(mMsg.getMsgId());
                    if (state == null) {
                        state = new DownLoadState();
                        state.mRetryNum = 1;
                    }
                    state.mState = DownLoadState.DOWNLOADING;
                    mTaskMap.put(mMsg.getMsgId(), state);
                    IMManager.downloadFile(mActivity, url, mFilePath, this);
                }
            } else {
                // No cache path means nothing can be stored, so the message goes straight to
                // failed status 2.
                onFailed(-1);
            }
        }

        @Override
        public void onFailed(int errorCode) {
            // The partial file is deleted so execute will not treat it as cached. The entry, if
            // execute made one, is marked failed so the next tap can retry, and status 2 shows the
            // message as failed.
            if (!TextUtils.isEmpty(mFilePath)) {
                File file = new File(mFilePath);
                if (file.exists()) {
                    file.delete();
                }
            }
            if (mTaskMap.containsKey(mMsg.getMsgId())) {
                mTaskMap.get(mMsg.getMsgId()).mState =DownLoadState.DOWNLOADFAILE;
            }
            mMsg.setStatus(2);
            sendRefreshMsg();
        }

        @Override
        public void onProgress(long length, long doneLength, int progress) {
            // Only image and video rows show a progress value; audio downloads report none.
            if (1 == mMsg.getMsgType() || 3 == mMsg.getMsgType()) {
                mMsg.setProgress(progress);
                sendRefreshMsg();
            }
        }

        @Override
        public void onFinished(String filePath) {
            // Removing the entry lets a later tap use the cached file at once instead of
            // downloading again.
            mTaskMap.remove(mMsg.getMsgId());
            if (mMsg.getMsgType() == 1) {
                if (mShow) {
                    Intent intent=new Intent(mActivity, IMImagePreviewActivity.class);
                    intent.putExtra("com.baidu.imsdk.img_file_path", filePath);
                    startActivity(intent);
                }
            } else if (mMsg.getMsgType() == 2) {
                // Tapping the row that is playing stops it. Tapping another audio row stops the
                // current one and starts the new file, compared by cache path.
                if (mAudioPlayTask == null) {
                    startAudioPlay(filePath);
                } else {
                    boolean fileChanged = true;
                    if (mAudioPlayTask.mFilePath.equals(mFilePath)) {
                        fileChanged = false;
                    }
                    mAudioPlayTask.stopAudioPlay();
                    if (fileChanged) {
                        startAudioPlay(filePath);
                    }
                }
            }// 播放视频
            else if (3 == mMsg.getMsgType()) {
                // The video opens in any viewer for "video/mp4" from its local file URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String type = "video/mp4";
                intent.setDataAndType(Uri.parse("file://" + filePath), type);
                startActivity(intent);
            }

        }

        public void startAudioPlay(String filePath) {
            // This task becomes the owner of mPlayer before playback starts. prepare blocks until
            // the file is ready; on IOException the player is released and the owner cleared, so
            // nothing appears to be playing.
            mAudioPlayTask = DownloadTask.this;
            try {
                mPlayer = new MediaPlayer();
                mPlayer.setOnCompletionListener(this);
                mPlayer.setDataSource(filePath);
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.prepare();
                mPlayer.start();
                android.os.Message msg = mHandler.obtainMessage(MSG_ID_START_AUDIO_ANIM);
                msg.obj = mView;
                msg.sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "startAudioPlay", e);
                mPlayer.release();
                mPlayer = null;
                mAudioPlayTask = null;
            }
        }

        public void stopAudioPlay() {
            // Only acts while mPlayer exists, so repeated calls are harmless. It clears the owner
            // and posts the animation stop for this task's row view.
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                mAudioPlayTask = null;
                android.os.Message msg = mHandler.obtainMessage(MSG_ID_STOP_AUDIO_ANIM);
                msg.obj = mView;
                msg.sendToTarget();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            stopAudioPlay();

        }

    }

    /**
     * Uploads one file in three steps: execute asks IMManager for object URLs, onGenBcsUrlResult
     * builds or updates the message and uploads to the put URL, and onFinished posts the send.
     * mType selects image, audio or video handling throughout.
     */
    class UploadTask implements IGenBcsObjectUrlListener, IUploadTransferListener {
        private ChatMsg mMsg;
        private String mPutUrl;
        private String mGetUrl;
        private int mDuration = 0;
        private String mFilePath = null;
        private int mType = 0;// 0: default, 1: img, 2: audio, 3: video

        public UploadTask(String filePath, int type) {
            mFilePath = filePath;
            mType = type;
        }

        /**
         * duration is in seconds, as computed in stopAudio.
         */
        public UploadTask(String filePath, int type, int duration) {
            mFilePath = filePath;
            mType = type;
            mDuration = duration;
        }

        /**
         * Nothing is shown or sent for a missing file, only a toast. Image requests pass a null
         * extension, audio "amr" and video "mp4"; any other type does nothing.
         */
        public void execute() {
            File file = new File(mFilePath);
            if (file.exists()) {
                if (mType == 1) {
                    IMManager.genBcsObjectUrl(mActivity, null, this);
                } else if (mType == 2) {
                    IMManager.genBcsObjectUrl(mActivity, "amr", this);
                } else if (mType == 3) {
                    IMManager.genBcsObjectUrl(mActivity, "mp4", this);// 3->mp4
                }
            } else {
                String tip = getString(ResourceUtils.getStringId(mActivity, "bd_im_can_not_pick_this_file"));
                showErrorToast(tip);
            }

        }

        public ChatMsg getMsg() {
            return mMsg;
        }

        public void setMsg(ChatMsg msg) {
            mMsg = msg;
        }

        @Override
        public void onGenBcsUrlResult(int errorCode, HashMap<String, String> map) {
            if (errorCode == 0) {
                mGetUrl = map.get(GET_URL);
                mPutUrl = map.get(PUT_URL);
                byte[] thumnail = null;
                if (mType == 1) {
                    thumnail = ImageUtil.getByteThumbnailFromFile(mActivity, mFilePath);
                    String filePathLocal = ("file://" + mFilePath);
                    if (thumnail == null) {
                        String tip = getString(ResourceUtils.getStringId(mActivity, "bd_im_picture_decode_fail"));
                        showErrorToast(tip);
                        return;
                    } else {
                        if (mMsg == null) {
                            mMsg = new ChatMsg(mCategory, 1, mContacter, mMyUid, getImgContent(mGetUrl,
                                    thumnail));
                            mMsg.setImgThumbnail(thumnail);
                            mMsg.setProgress(1);
                            mMsg.setLocalUrl(mFilePath);
                            mMsg.setImgUrl(filePathLocal);
                            mMsg.setMsgId(getMaxMsgId());
                            mMsg.setStatus(1);
                            showMsg(mMsg);
                            String uploadCompressFilePath = CompressPic.genCompressThumbFilePath(mFilePath);
                            CompressPic.getCompressThumbnail(mFilePath, uploadCompressFilePath);
                            mFilePath = uploadCompressFilePath;
                        } else {
                            // A resend keeps its message but takes the new get URL into its
                            // content before the file is uploaded again.
                            mMsg.setMsgContent(getImgContent(mGetUrl, thumnail));
                            mMsg.setImgThumbnail(thumnail);
                            mMsg.setStatus(1);
                            mMsg.setProgress(1);
                            mMsg.setLocalUrl(mFilePath);
                            mMsg.setImgUrl(filePathLocal);
                            sendRefreshMsg();
                            // Only stores a single chat's message; the send follows the upload,
                            // and a group send stores its row itself.
                            if (mMsg.getCategory() == 0) {
                                IMManager.sendMessage(mActivity, mMsg);
                            }
                            String uploadCompressFilePath = CompressPic.genCompressThumbFilePath(mFilePath);
                            CompressPic.getCompressThumbnail(mFilePath, uploadCompressFilePath);
                            mFilePath = uploadCompressFilePath;
                        }

                    }

                } else if (mType == 2) {
                    // Audio carries the get URL, AMR format and duration in its content; the local
                    // path lets the row play the recording before it is uploaded.
                    mMsg = new ChatMsg(mCategory, 2, mContacter, mMyUid, getAudioContent(mGetUrl,
                            FORMAT_AMR, mDuration));
                    mMsg.setAudioDuration(mDuration);
                    mMsg.setAudioFormat(FORMAT_AMR);
                    mMsg.setAudioUrl(mGetUrl);
                    mMsg.setLocalUrl(mFilePath);// conversation show file
                    mMsg.setMsgId(getMaxMsgId());
                    mMsg.setStatus(1);
                    showMsg(mMsg);
                } else if (mType == 3) {
                    // The video thumbnail is taken from the file with ThumbnailUtils at MINI_KIND
                    // and stored both in the content and on the message.
                    Bitmap bm = ThumbnailUtils.createVideoThumbnail(mFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
                    thumnail = ImageUtil.getBitmapByte(bm);
                    mMsg = new ChatMsg(mCategory, 3, mContacter, mMyUid, getVideoContent(mGetUrl,
                            FORMAT_MP4, mDuration, thumnail));
                    mMsg.setVideoDuration(mDuration);
                    mMsg.setVideoFormat(FORMAT_MP4);
                    mMsg.setVideoUrl(mGetUrl);
                    mMsg.setLocalUrl(mFilePath);// conversation show file
                    mMsg.setImgThumbnail(thumnail);
                    mMsg.setStatus(1);
                    showMsg(mMsg);
                }
                // Time is stored in seconds, as for text messages; the upload starts only after
                // the message is set up and shown.
                mMsg.setMsgTime(System.currentTimeMillis() / 1000);
                sendRefreshMsg();

                IMManager.uploadFile(mActivity, mPutUrl, mType, mFilePath, this);

            } else if (mMsg != null) {
                mMsg.setStatus(2);
                sendRefreshMsg();
            }

        }

        @Override
        public void onFailed(int errorCode, int type, String filePath) {

            // Deletes the uploaded file only for images whose row shows a different local file,
            // which is the compressed copy; the original stays. The message is then marked failed.
            File file = new File(filePath);
            if (file.exists() && type == 1 && mMsg.getImgUrl().startsWith("file://")
                    && !mMsg.getImgUrl().equals("file://" + filePath)) {
                file.delete();
            }
            mMsg.setStatus(2);
            sendRefreshMsg();
        }

        @Override
        public void onFinished(int type, String filePath) {

            // Removes the compressed image copy once it is uploaded, as in onFailed, but only when
            // a cache path can be derived from the get URL. The send is then posted, and its
            // result arrives in onSendMessageResult or onSendGroupMessageResult.
            File file = new File(filePath);
            String newPath = Utils.getMsgFilePath(mGetUrl);
            if (!TextUtils.isEmpty(newPath) && file.exists() && type == 1
                    && mMsg.getImgUrl().startsWith("file://") && !mMsg.getImgUrl().equals("file://" + filePath)) {
                file.delete();
            }
            sendMsg(mMsg);

        }

        @Override
        public void onProgress(long length, long doneLength, int progress) {
            // Only image and video rows show upload progress.
            if (mType == 1 || mType == 3) {
                mMsg.setProgress(progress);
                sendRefreshMsg();
            }

        }

        /**
         * Image content as JSON with the get URL and a Base64 thumbnail; an empty URL or a null
         * thumbnail gives the empty string.
         */
        private String getImgContent(String fid, byte[] thumnail) {
            if (!TextUtils.isEmpty(fid) && thumnail != null) {
                JSONObject json;
                try {
                    json = new JSONObject();
                    json.put("url", fid);
                    json.put("thumbnail", Base64Util.encode(thumnail));
                    return json.toString();
                } catch (JSONException e) {
                    Log.e(TAG, "getImgContent JSONObject", e);
                }
            }
            return "";
        }

        /**
         * Audio content as JSON with url, format and duration; an empty URL gives the empty
         * string.
         */
        private String getAudioContent(String url, int format, int duration) {
            if (!TextUtils.isEmpty(url)) {
                JSONObject json;
                try {
                    json = new JSONObject();
                    json.put("url", url);
                    json.put("format", format);
                    json.put("duration", duration);
                    return json.toString();
                } catch (JSONException e) {
                    Log.e(TAG, "getAudioContent Json", e);
                }
            }
            return "";
        }
    }

    private void startAudio() {
        // Shows the recording overlay, resets both cancel flags and vibrates. The recorder is
        // configured in the order MediaRecorder requires: source, output format, encoder, output
        // file, then prepare and start. The start time is taken before start, and the mic-level
        // polling and countdown begin with it.
        mAudioLayout.setVisibility(View.VISIBLE);

        int resId = ResourceUtils.getStringId(mActivity, "bd_im_audio_recording");
        mAudioRecordingStr = getString(resId);

        resId = ResourceUtils.getStringId(mActivity, "bd_im_audio_loosen_to_cancel");
        mAudioLoosenToCancelStr = getString(resId);

        resId = ResourceUtils.getStringId(mActivity, "bd_im_audio_slide_up_to_cancel");
        mAudioSlideUpToCancelStr = getString(resId);

        mAudioDelImgId = ResourceUtils.getDrawableId(mActivity, "bd_im_del");
        mAudioAnimId = ResourceUtils.getAnimId(mActivity, "bd_im_anim_recording");

        mAudioInCancelArea = false;
        mCancelSendAudio = false;

        mAudioContentTxt.setText(mAudioSlideUpToCancelStr);
        mAudioContentIV.setImageDrawable(null);

        mInputAudio.setText(mAudioRecordingStr);
        Utils.startVibrator(mActivity);

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

        Uri uri = Utils.getOutputMediaFileUri(Utils.MEDIA_TYPE_AUDIO);
        if (uri != null) {
            mAudioPath = uri.getPath();
        }
        mediaRecorder.setOutputFile(mAudioPath);
        try {
            mediaRecorder.prepare();
            mAudioStartTime = System.currentTimeMillis();
            updateMicStatus();
            mediaRecorder.start();
            startAudioCountDown();
        } catch (Exception e) {
            Log.e(TAG, "prepare() failed");
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * BASE divides the recorder's peak amplitude before the decibel estimate; SPACE is the polling
     * interval in milliseconds. mIsInCaneclArea is true while polling is paused for the cancel
     * overlay.
     */
    private int BASE = 600;
    private int SPACE = 100;
    private boolean mIsInCaneclArea = false ;


    private Runnable mUpdateMicStatusTimer = new Runnable() {

        public void run() {
            updateMicStatus();
        }
    };

    /**
     * Estimates level as 20*log10(amplitude/600) in whole numbers and picks an image by db/4.
     * Example: 1800 gives ratio 3 and 9 dB, so 2 selects "bd_im_sound1"; 3000 gives ratio 5 and 13
     * dB, so 3 selects "bd_im_sound2"; 6000 gives 20 dB, so 5 falls to the default. It reposts
     * itself every 100 ms until the recorder is null.
     */
    private void updateMicStatus() {
        if (mediaRecorder != null) {
            int ratio = mediaRecorder.getMaxAmplitude() / BASE;
            int db = 0;// 分贝
            if (ratio > 1) {
                db = (int) (20 * Math.log10(ratio));
            }

            switch (db / 4)  {
            case 1:
                mAudioContentIV.setBackgroundResource(ResourceUtils.getDrawableId(mActivity, "bd_im_sound"));
                break;
            case 2:
                mAudioContentIV.setBackgroundResource(ResourceUtils.getDrawableId(mActivity, "bd_im_sound1"));
                break;
            case 3:
                mAudioContentIV.setBackgroundResource(ResourceUtils.getDrawableId(mActivity, "bd_im_sound2"));
                break;
            default:
                mAudioContentIV.setBackgroundResource(ResourceUtils.getDrawableId(mActivity, "bd_im_sound"));
                break;

            }
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }
    }

    /**
     * After 50 s of recording the first tick runs and sets mAudioInCountDown; MyHandler then
     * drives the ten one-second ticks.
     */
    private void startAudioCountDown() {
        mCountDownTime = 10;
        mAudioInCountDown = false;

        mCountDownRunnable = new Runnable() {

            @Override
            public void run() {
                mAudioInCountDown = true;
                android.os.Message msg = mHandler.obtainMessage(MSG_ID_AUDIO_COUNT_DOWN_MSG);
                msg.sendToTarget();
            }
        };

        mHandler.postDelayed(mCountDownRunnable, MAX_AUDIO_DURATION);
    }

    /**
     * Removes both a queued tick and a pending runnable, so no countdown step can run after
     * recording ends.
     */
    private void stopAudioCountDown() {
        mAudioInCountDown = false;
        mHandler.removeMessages(MSG_ID_AUDIO_COUNT_DOWN_MSG);
        if (mCountDownRunnable != null) {
            mHandler.removeCallbacks(mCountDownRunnable);
        }
    }

    /**
     * Only acts while a recorder exists. The overlay and countdown are ended here, while mic
     * polling stops on its next run because the recorder is then null.
     */
    private void stopAudio() {
        if (mediaRecorder != null) {
            mAudioEndTime = System.currentTimeMillis();
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Nothing was recorded: counted as too short, so nothing is sent.
                mAudioEndTime = mAudioStartTime;
            }
            mediaRecorder.release();

            mediaRecorder = null;

            stopAudioCountDown();

            mAudioLayout.setVisibility(View.GONE);
            int id = ResourceUtils.getStringId(mActivity, "bd_im_audio_normal");
            mInputAudio.setText(getResources().getString(id));

            if (mCancelSendAudio) {
                if (!TextUtils.isEmpty(mAudioPath)) {
                    File f = new File(mAudioPath);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            } else {
                // Duration is whole seconds, capped at 60. Example: 61500 ms gives 61, then 60;
                // 800 ms gives 0, so the error dialog shows and nothing is uploaded.
                int duration = (int) ((mAudioEndTime - mAudioStartTime) / 1000);
                if (duration > 60) {
                    duration = 60;
                }
                if (duration < 1 || TextUtils.isEmpty(mAudioPath)) {
                    AudioChatErrorDialogWidget.getInstance().show(getActivity());
                    return;
                }

                UploadTask task = new UploadTask(mAudioPath, 2, duration);
                task.execute();

            }
        }
    }

    /**
     * Changes the overlay only on a transition. Entering the cancel area pauses mic polling and
     * shows the delete image. Leaving it resumes polling, restores the caption unless the
     * countdown owns it, and restarts the recording animation. Staying on the same side only logs
     * in debug mode.
     */
    private void showCancelAudioTip(boolean isInCancelArea) {
        if (isInCancelArea && !mAudioInCancelArea) {
            if (!mIsInCaneclArea) {
                mIsInCaneclArea = true;
                mHandler.removeCallbacks(mUpdateMicStatusTimer);
            }
            mAudioInCancelArea = true;

            mAudioContentTxt.setText(mAudioLoosenToCancelStr);
            mAudioContentIV.setImageDrawable(null);
            mAudioContentIV.setBackgroundResource(mAudioDelImgId);

            mInputAudio.setText(mAudioLoosenToCancelStr);

        } else if (!isInCancelArea && mAudioInCancelArea) {
            if (mIsInCaneclArea) {
                mIsInCaneclArea = false;
                updateMicStatus();
            }
            mAudioInCancelArea = false;
            if (!mAudioInCountDown) {
                mAudioContentTxt.setText(mAudioSlideUpToCancelStr);
            }
            mAudioContentIV.setImageDrawable(null);

            mInputAudio.setText(mAudioRecordingStr);

            mAudioContentIV.setBackgroundResource(mAudioAnimId);

            AnimationDrawable dra = (AnimationDrawable) mAudioContentIV.getBackground();
            dra.setOneShot(false);
            if (!dra.isRunning()) {
                dra.start();
            }

        } else {
            if (IMSettings.isDebugMode()) {
                Log.d(TAG, "Current mode not changed,ignore !");
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {

        if (mInputAudioId == v.getId()) {
            if (ConnectManager.isNetworkConnected(mActivity)) {
                if (mAudioPlayTask != null) {
                    mAudioPlayTask.stopAudioPlay();
                }
                mListView.setSelection(mListView.getAdapter().getCount() - 1);
                mIsLongClick = true;
                mIsInCaneclArea = false ;
                startAudio();
            } else {
                int resId = ResourceUtils.getStringId(mActivity, "bd_im_network_error");
                showErrorToast(getString(resId));
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v.getId() == mInputAudioId) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInputAudio.setText(getResources().getString(R.string.bd_im_audio_recording));
                mInputAudio.setBackgroundColor(Color.parseColor("#e2e2e2"));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInputAudio.setText(getResources().getString(R.string.bd_im_audio_normal));
                mInputAudio.setBackgroundColor(Color.parseColor("#f2f2f2"));
                break;

            }
        }

        // During a long press, a move keeps recording while the finger is inside the button
        // horizontally and within 20 dp above or below it. Example: a button at y 1000 with height
        // 100 and 60 px of slack keeps y between 940 and 1160. Release stops recording. Both cases
        // consume the event.
        if (mIsLongClick) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX();
                float y = event.getRawY();

                int[] location = new int[2];
                mInputAudio.getLocationInWindow(location);
                int width = mInputAudio.getWidth();
                int height = mInputAudio.getHeight();
                int inaccurate = Utils.dip2px(mActivity, 20);

                if (x > location[0] && x < location[0] + width && y > location[1] - inaccurate
                        && y < location[1] + height + inaccurate) {
                    // still over the button: keep recording
                    mCancelSendAudio = false;
                    showCancelAudioTip(mCancelSendAudio);
                } else {
                    mCancelSendAudio = true;
                    showCancelAudioTip(mCancelSendAudio);
                }

                return true;

            case MotionEvent.ACTION_UP:
                mIsLongClick = false;
                stopAudio();
                return true;
            }
        }
        // Other touches go to the gesture detector, and returning false leaves normal touch
        // handling intact.
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateInputRightBtnState(s);
    }

}
