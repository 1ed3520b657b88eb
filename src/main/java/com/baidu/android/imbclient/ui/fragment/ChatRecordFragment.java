package com.baidu.android.imbclient.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.baidu.android.imbclient.BListenerManager;
import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.adapters.ChatRecordAdapter;
import com.baidu.android.imbclient.ui.activities.IMMainActivity;
import com.baidu.android.imbclient.ui.activities.UiHelper;
import com.baidu.android.imbclient.ui.widget.SwipeListView;
import com.baidu.android.imbclient.utils.Utils;
import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatRecord;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.IChatRecordChangeListener;
import com.baidu.android.imsdk.IDelMsgListener;
import com.baidu.android.imsdk.IGetUserListener;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.IMessageReceiveListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 最近对话
 */
public class ChatRecordFragment extends AbstractFragment implements IMessageReceiveListener, IChatRecordChangeListener {


    private static final int MSG_ID_UPDATE_RECORD = 1;
    private static final int MSG_ID_ADD_RECORD_INIT = 0;
    private static final int MSG_ID_UPDATE_HEAD = 2;
    private static final int MSG_ID_CLEAR_DATA = 3;
    private static final int MSG_ID_RECORD_ALL_SHOWED = 5;
    private static final int MSG_ID_SHOW_TOAST = 6;
    private static final int MSG_ID_ADD_RECORD_LOADMORE = 7;
    private static final int MSG_ID_DELETE_RECORD = 8;
    private SwipeListView mListView;
    protected BaseAdapter mAdapter;
    private ArrayList<ChatRecord> mRecords = new ArrayList<ChatRecord>();
    private MyHandler mHandler = new MyHandler();
    private long mMyUid;
    private View mEmptyView;
    private ConnectivityManager mConnectivityManager;
    private View mNoNetworkView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        mRecords.clear();
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.bd_im_chat_record_fragment_layout, null);
        mListView = (SwipeListView) mMainView.findViewById(R.id.bd_im_chat_record_listview);
        // The same width is passed to the adapter below.
        mListView.setRightViewWidth(Utils.dip2px(getActivity(), 149.0F));
        mListView.setOnSwipeViewChangeListener(mOnSwipeViewChangeListener);
        mEmptyView = mMainView.findViewById(R.id.emptyView);
        mNoNetworkView = mMainView.findViewById(R.id.nonetworkLayout);
        mAdapter = new ChatRecordAdapter(mActivity, mRecords, mRecordToTopListener, mListView.getRightViewWidth());
        mListView.setAdapter(mAdapter);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroyView, so each created view has exactly one
        // registration.
        getActivity().registerReceiver(mNetworkReceiver, filter);
        return mMainView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mNetworkReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IMMainActivity activity = (IMMainActivity) getActivity();
        if (activity.isFinishing()) {
            return;
        }
        mMyUid = IMManager.getUK(mActivity);
        // The progress bar is hidden again in the initData runnable.
        activity.showProcessBar();
        NetworkInfo networkinfo = mConnectivityManager.getActiveNetworkInfo();
        // Only the initial state; later changes come from mNetworkReceiver.
        if (networkinfo == null) {
            mNoNetworkView.setVisibility(View.VISIBLE);
        } else {
            mNoNetworkView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from the local store with a full clear and re-add.
        initData(true);
        // Listeners are registered on resume but removed only in onDestroy.
        IMManager.registerMessageReceiveListener(mActivity, this);
        IMManager.registerRecordListener(mActivity, this);
        BListenerManager.getInstance().registerRecordListener(mRecordListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any swiped-open row when the fragment leaves the foreground. onHiddenChanged does
        // the same when it is hidden.
        mListView.hideOpenedItem();
    }

    /**
     * 初始化本地缓存
     */
    private void initData(final boolean reOreder) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChatRecord> records = IMManager.getChatRecords(mActivity, 0L, -1L);
                IMMainActivity activity = (IMMainActivity) getActivity();
                activity.hideProcessBar();
                if (reOreder) {
                    Message clearMsg = mHandler.obtainMessage(MSG_ID_CLEAR_DATA);
                    clearMsg.sendToTarget();
                    if (records != null && records.size() > 0) {
                        for (int i = 0; i < records.size(); i++) {
                            Message addMsg = mHandler.obtainMessage(MSG_ID_ADD_RECORD_INIT);
                            addMsg.obj = records.get(i);
                            addMsg.sendToTarget();

                        }
                    }
                } else {
                    if (records != null && records.size() > 0) {
                        for (int i = 0; i < records.size(); i++) {
                            // Without reordering, the list is not cleared and records with
                            // contacter 0 are skipped.
                            if (0 != records.get(i).getContacter()) {
                                Message addMsg = mHandler.obtainMessage(MSG_ID_ADD_RECORD_INIT);
                                addMsg.obj = records.get(i);
                                addMsg.sendToTarget();
                            }
                        }
                    }
                }
                // This runs before the queued messages are handled, so it sees mRecords as they
                // were. The clear and each ADD_RECORD_INIT refresh it again.
                updateEmptyUI();
            }
        });
    }

    /**
     * Returns the first index matching both category and contacter, or -1 if none does.
     */
    private int indexOfRecord(int category, long contacter) {
        int index = -1;
        for (int i = 0; i < mRecords.size(); i++) {
            if (mRecords.get(i).getCategory() == category && mRecords.get(i).getContacter() == contacter) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Keeps mRecords sorted by weight, highest first, then by last message time, newest first. A
     * record goes after every entry that ranks the same or higher. Example: inserting weight 0,
     * time 5 into [w2, w0 t9, w0 t3] puts it at index 2, before the t3 entry.
     */
    private void insertChatRecord(ChatRecord record) {
        int i = 0;
        int index = 0;
        while (i < mRecords.size()) {
            if (mRecords.get(i).getWeight() < record.getWeight()) {
                break;
            } else if (mRecords.get(i).getWeight() == record
                    .getWeight()) {
                if (mRecords.get(i).getLastMsgTime() < record.getLastMsgTime()) {
                    break;
                }
            }
            index++;
            i++;
        }
        mRecords.add(index, record);
    }

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean noConnectivity = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                // The extra defaults to false, so a broadcast without it shows the list as
                // connected.
                if (noConnectivity) {
                    mNoNetworkView.setVisibility(View.VISIBLE);
                } else {
                    mNoNetworkView.setVisibility(View.GONE);
                }
            }
        }
    };

    private SwipeListView.OnSwipeViewChangeListener mOnSwipeViewChangeListener = new SwipeListView.OnSwipeViewChangeListener() {

        @Override
        public void onChanged(boolean visible) {
            IMMainActivity mainActivity = (IMMainActivity) getActivity();
            // The reside menu is disabled while a row's swipe view is open, so the two gestures do
            // not compete.
            mainActivity.enableResideMenu(!visible);
        }
    };


    private ChatRecordAdapter.RecordChangeListener mRecordToTopListener = new ChatRecordAdapter.RecordChangeListener() {

        @Override
        public void moveToTop(int pos) {
            mListView.hideOpenedItem();
            if (pos < mRecords.size()) {
                ChatRecord record = mRecords.get(pos);
                // One more than the current top weight makes the record sort first. pos < size
                // means the list is not empty here. The new weight is persisted through IMManager.
                int maxWeight = mRecords.get(0).getWeight();
                record.setWeight(maxWeight + 1);
                mRecords.remove(pos);
                mRecords.add(0, record);
                IMManager.updateChatRecord(mActivity, record);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void cancelToTop(int pos) {
            mListView.hideOpenedItem();
            ChatRecord record = mRecords.remove(pos);
            // Weight 0 drops the pin, and insertChatRecord puts the record back by weight and
            // time.
            record.setWeight(0);
            insertChatRecord(record);
            IMManager.updateChatRecord(mActivity, record);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void deletemsg(int pos) {
            mListView.hideOpenedItem();
            if (pos < mRecords.size()) {
                ChatRecord record = mRecords.get(pos);
                // The record is not removed here. It leaves the list only when delListener reports
                // errorCode 0 and sendDeleteMsg posts DELETE_RECORD.
                if (record.getUser().getStatus() == 0) {
                    IMManager.deleteMsg(mActivity,
                            2,
                            record.getCategory(),
                            record.getContacter(), delListener);
                } else {
                    IMManager.deleteMsg(mActivity,
                            1,
                            record.getCategory(),
                            record.getContacter(), delListener);
                }
            }
        }

        @Override
        public void onItemClick(ChatRecord record, int pos) {
            mListView.hideOpenedItem();
            if (pos < mRecords.size()) {
                // Clears the unread count and persists it before opening the chat.
                mRecords.get(pos).setNewMsgSum(0L);
                IMManager.updateChatRecord(mActivity, mRecords.get(pos));
                UiHelper.getInstance().startChatActivity(mActivity, mRecords.get(pos).getUser());
                mAdapter.notifyDataSetChanged();
            }
        }

    };
    private IDelMsgListener delListener = new IDelMsgListener() {

        @Override
        public void onDelGroupMemberResult(int errorCode, String strMsg, int category, long contacter) {
            if (errorCode == 0) {
                sendDeleteMsg(category, contacter);
            }
        }
    };

    private void updateEmptyUI() {
        if (mRecords == null || mRecords.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            mListView.hideOpenedItem();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRecords != null) {
            mRecords.clear();
        }
        IMManager.unregisterMessageReceiveListener(mActivity, this);
        IMManager.unregisterRecordListener(mActivity, this);
        BListenerManager.getInstance().unRegisterRecordListener(mRecordListener);
    }

    @Override
    public void onReceiveMessage(int errorCode, int type,
                                 ArrayList<ChatMsg> messages) {
        if (null != messages) {
            // Groups the batch by (category, peer uid). Each group holds the message count and the
            // message with the highest msgId. Example: messages from uid 42 with ids 10, 12, 11
            // give count 3 and the id-12 message. MyPair is used because its fields can be
            // reassigned.
            HashMap<Pair<Integer, Long>, MyPair<Integer, ChatMsg>> msgMap = new HashMap<Pair<Integer, Long>, MyPair<Integer, ChatMsg>>();
            for (int i = 0; i < messages.size(); i++) {
                ChatMsg msg = messages.get(i);
                Pair<Integer, Long> pair = null;
                // Only category 0 produces a key. Messages of any other category are dropped from
                // this batch.
                switch (msg.getCategory()) {
                    case 0:
                        long uid;
                        // The peer is the contacter when this user sent the message, otherwise the
                        // sender, so both directions of one conversation share a key.
                        if (mMyUid == msg.getFromUser()) {
                            uid = msg.getContacter();
                        } else {
                            uid = msg.getFromUser();
                        }
                        pair = new Pair<Integer, Long>(msg.getCategory(), uid);
                        break;

                }
                if (null != pair) {
                    if (msgMap.containsKey(pair)) {
                        MyPair<Integer, ChatMsg> msgPair = msgMap
                                .get(pair);
                        msgPair.first = msgPair.first + 1;
                        if (msgPair.second.getMsgId() < messages.get(i)
                                .getMsgId()) {
                            msgPair.second = messages.get(i);
                            msgMap.put(pair, msgPair);
                        }
                    } else {
                        MyPair<Integer, ChatMsg> msgPair = new MyPair<Integer, ChatMsg>(
                                1, messages.get(i));
                        msgMap.put(pair, msgPair);
                    }
                }
            }
            Pair<Integer, Long> pair;
            MyPair<Integer, ChatMsg> value = null;
            int category;
            long contacter;
            int newMsgNum;
            ChatMsg msg;
            // Size is read once, before the loop. An index equal to it means no record matches.
            int size = mRecords.size();
            for (Iterator<Map.Entry<Pair<Integer, Long>, MyPair<Integer, ChatMsg>>> iter = msgMap
                    .entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<Pair<Integer, Long>, MyPair<Integer, ChatMsg>> entry = iter
                        .next();
                pair = entry.getKey();
                category = pair.first;
                contacter = pair.second;
                value = entry.getValue();
                newMsgNum = value.first;
                msg = value.second;
                int index = 0;
                for (ChatRecord chatRecord : mRecords) {
                    if (chatRecord.getCategory() == category
                            && chatRecord.getContacter() == contacter) {
                        break;
                    }
                    index++;
                }
                if (index == size || size == 0) {
                    final int fNewMsgNum = newMsgNum;
                    // A new record is built only for users IMManager already knows. The user is
                    // loaded asynchronously, and the unread count starts at the batch count.
                    if (IMManager.isUserExist(mActivity, contacter)) {
                        final int fcategory = category;
                        final long fcontacter = contacter;
                        final ChatMsg fmsg = msg;
                        IMManager.getUser(mActivity, contacter, new IGetUserListener() {

                            @Override
                            public void onGetUserResult(int errorCode,
                                                        ChatUser user) {
                                if (errorCode == 0) {
                                    ChatRecord record = new ChatRecord(
                                            fcategory, fcontacter,
                                            Utils.getUserName(user));
                                    record.setNewMsgSum(fNewMsgNum);
                                    record.setLastMsgTime(fmsg.getMsgTime());
                                    record.setLastOpenTime(fmsg.getMsgTime());
                                    record.setLastMsg(Utils.getMsgContent(
                                            mActivity, fmsg));
                                    record.setUser(user);
                                    onChatRecordUpdate(1, record);
                                }
                            }
                        });
                    }
                } else {
                    ChatRecord record = mRecords.get(index);
                    // An existing record adds the batch count to its unread total. It takes the
                    // newest message as its last message and open time.
                    record.setNewMsgSum(record.getNewMsgSum() + newMsgNum);
                    record.setLastMsgTime(msg.getMsgTime());
                    record.setLastOpenTime(msg.getMsgTime());
                    record.setLastMsg(Utils.getMsgContent(mActivity, msg));
                    onChatRecordUpdate(1, record);
                }
            }
        }

    }

    @Override
    public void onChatRecordUpdate(int type, ChatRecord record) {
        // All changes to mRecords go through mHandler, so list edits and notifyDataSetChanged
        // happen on the handler's thread, in posting order.
        Message msg = mHandler.obtainMessage(MSG_ID_UPDATE_RECORD);
        msg.obj = record;
        msg.sendToTarget();
    }

    class MyPair<K, V> {
        public K first;
        public V second;

        public MyPair(K k, V v) {
            this.first = k;
            this.second = v;
        }
    }

    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ID_UPDATE_RECORD:
                    ChatRecord record = (ChatRecord) msg.obj;
                    if (record != null) {
                        // Removes any entry with the same category and contacter, then re-inserts
                        // it. The record moves to its sorted position and appears only once.
                        int index = indexOfRecord(record.getCategory(),
                                record.getContacter());
                        if (-1 != index) {
                            mRecords.remove(index);
                        }
                        insertChatRecord(record);
                        mAdapter.notifyDataSetChanged();
                        updateEmptyUI();
                        if (record.getNewMsgSum() != 0) {
                        }
                    }
                    break;
                case MSG_ID_ADD_RECORD_INIT:
                    record = (ChatRecord) msg.obj;
                    insertChatRecord(record);
                    mAdapter.notifyDataSetChanged();
                    updateEmptyUI();
                    // Posted to the list so the selection is applied after the adapter change has
                    // been handled.
                    mListView.post(new Runnable() {

                        @Override
                        public void run() {
                            mListView.setSelection(0);
                        }
                    });
                    break;
                case MSG_ID_ADD_RECORD_LOADMORE:
                    record = (ChatRecord) msg.obj;
                    // Appends without sorting, unlike the other add paths, then scrolls to the new
                    // last row.
                    mRecords.add(record);
                    mAdapter.notifyDataSetChanged();
                    final int index = mRecords.size() - 1;
                    mListView.post(new Runnable() {

                        @Override
                        public void run() {
                            mListView.setSelection(index);
                        }
                    });
                    break;
                case MSG_ID_CLEAR_DATA:
                    mRecords.clear();
                    mAdapter.notifyDataSetChanged();
                    updateEmptyUI();
                    break;
                case MSG_ID_SHOW_TOAST:

                    if (msg.obj != null) {
                        String toast = (String) msg.obj;
                        Toast.makeText(getActivity(), toast,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case MSG_ID_DELETE_RECORD:
                    // The keys "category" and "contacter" must match the ones written in
                    // sendDeleteMsg.
                    Bundle bundle = msg.getData();
                    long contacter = bundle.getLong("contacter");
                    int category = bundle.getInt("category");
                    int index2 = indexOfRecord(category, contacter);
                    if (-1 != index2) {
                        mRecords.remove(index2);
                    }
                    mAdapter.notifyDataSetChanged();
                    updateEmptyUI();
                    break;
            }
        }

    }

    public boolean isMenuResideable() {
        // False before the view exists or while a swiped row is open.
        return mListView != null && !mListView.isSwipeViewShown();
    }

    private BListenerManager.RecordListener mRecordListener = new BListenerManager.RecordListener() {
        @Override
        public void onRecordDel(int category, long contacter) {
            sendDeleteMsg(category, contacter);
        }
    };

    /**
     * Used both by a successful delete callback and by BListenerManager record deletions. Both
     * reach the list through the handler.
     */
    private void sendDeleteMsg(int category, long contacter) {
        Bundle b = new Bundle();
        b.putInt("category", category);
        b.putLong("contacter", contacter);
        Message msg = mHandler.obtainMessage(MSG_ID_DELETE_RECORD);
        msg.setData(b);
        msg.sendToTarget();
    }
}
