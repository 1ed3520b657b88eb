/*
 * Lets the user pick a friend group, either when adding a friend or when moving one. The list
 * starts with a default group. The groups returned by IMManager.queryFriendGroup are then passed
 * through mHandler, given pinyin names and sorted. A group created from the dialog is inserted in
 * sorted place and selected. Confirm returns the selected group's id as "group_id" with RESULT_OK,
 * while cancel and back return RESULT_CANCELED, each closing with a slide-down animation.
 */
package com.baidu.android.imbclient.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.imbclient.BListenerManager;
import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.adapters.FriendGroupAdapter;
import com.baidu.android.imbclient.common.MyAlgorithmic;
import com.baidu.android.imbclient.ui.widget.GroupWidget;
import com.baidu.android.imsdk.FriendGroupInfo;
import com.baidu.android.imsdk.ICreateFriendGroupListener;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.IQueryFriendGroupListener;
import com.baidu.android.imsdk.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * 类名称：FriendGroupActivity.java
 * 类描述：分组界面
 */
public class FriendGroupActivity extends BaseActivity {

    /**
     * Message code for mHandler: obj carries the ArrayList of queried groups.
     */
    public static final int MSG_ID_ADD_GROUPS = 0;
    /**
     * Values of the "type" extra; they set the title and subtitle wording.
     */
    public static final int TYPE_ADD_FRIEND = 0; //添加好友时，点击确认按钮的标识
    public static final int TYPE_ASSIGN_FRIEND_GROUP = 1; //移动到分组时，点击确认按钮的标识
    
    private Activity mActivity;
    private TextView mTitleTV;
    private TextView mSubTitleTipsTV;
    private View mCreateNewGroupView;
    private ListView mListView;
    private FriendGroupAdapter mAdapter;
    /**
     * Source of the adapter's rows; the default group is added first in onActivityCreate and
     * queried or created groups follow.
     */
    private ArrayList<FriendGroupInfo> mFGroupInfos = new ArrayList<FriendGroupInfo>();
    private FriendGroupInfo mSelectedFg = null;
    
    private int type;
    private String name;
    
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        // initView must run before parameterIntent, which writes into the title and subtitle views
        // it looks up; the default group is added before the query so it is present even if the
        // query fails.
        mActivity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bd_im_select_friend_group);
        initView();
        parameterIntent();
        mFGroupInfos.add(UiHelper.getInstance().createDefaultFGroupInfo());
        initData();
    }
    
    private void parameterIntent() {
        Intent intent = getIntent();
        // If the extra is absent, type keeps its field default of 0, which equals TYPE_ADD_FRIEND;
        // any value other than 0 or 1 leaves the title as laid out.
        if (intent.hasExtra("type")) {
            type = intent.getIntExtra("type", -1);
            if (type == TYPE_ADD_FRIEND) {
                mTitleTV.setText("聊天");
            } else if (type == TYPE_ASSIGN_FRIEND_GROUP) {
                mTitleTV.setText("通讯录");
            }
        }
        // Uses the type read above, so the extras must be handled in this order; for example name
        // X with TYPE_ASSIGN_FRIEND_GROUP gives "将X移动至".
        if (intent.hasExtra("user_name")) {
            name = intent.getStringExtra("user_name");
            if (type == TYPE_ADD_FRIEND) {
                mSubTitleTipsTV.setText("您将添加" + name + "为好友，请选择分组");
            } else if (type == TYPE_ASSIGN_FRIEND_GROUP) {
                mSubTitleTipsTV.setText("将" + name + "移动至");
            }
        }
    }

    private void initData() {
        IMManager.queryFriendGroup(mActivity, mQueryFgListener);
    }
    
    private IQueryFriendGroupListener mQueryFgListener = new IQueryFriendGroupListener() {
        
        @Override
        public void onQueryFriendGroupResult(int errorCode, String strMsg, ArrayList<FriendGroupInfo> fgInfos) {
            // On a non-zero code nothing is added, so the list shows only the default group.
            if (0 == errorCode) {
                addFriendGroupInfos(fgInfos);
            }
        }
    };
    
    private ICreateFriendGroupListener mCreatefgListener = new ICreateFriendGroupListener() {
        
        @Override
        public void onCreateFriendGroupResult(int errorCode, String strMsg, final FriendGroupInfo fgInfo, ArrayList<Long> members) {
            // The list and adapter are changed on the UI thread, while friend listeners are told
            // directly on the callback's thread, so they may hear of the group before its row
            // appears.
            if (0 == errorCode) {
                mActivity.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        fgInfo.setFriendGroupNamePy(PinyinUtils.getPingYin(fgInfo.getFriendGroupName()));
                        // addItemSTOB returns the position where the group went under
                        // ComparatorFGroup's order; that row becomes the selection.
                        int index = MyAlgorithmic.addItemSTOB(mFGroupInfos, fgInfo, new MyAlgorithmic.ComparatorFGroup());
                        mAdapter.setClickPosition(index);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                
                List<BListenerManager.FriendListener> listeners = BListenerManager.getInstance().getFriendListeners();
                if (fgInfo != null && listeners != null) {
                    for (BListenerManager.FriendListener l : listeners) {
                        l.onFriendGroupAdd(fgInfo);
                    }
                }
            }
        }
    };
    
    /**
     * Hands the list to mHandler, which was created on the UI thread while the activity was built,
     * so the list is changed there.
     */
    private void addFriendGroupInfos(ArrayList<FriendGroupInfo> fgInfos) {
        Message msg = mHandler.obtainMessage(MSG_ID_ADD_GROUPS);
        msg.obj = fgInfos;
        msg.sendToTarget();
    }
    
    private void initView() {
        mTitleTV = (TextView) findViewById(R.id.titleFriendGroupTV);
        mSubTitleTipsTV = (TextView) findViewById(R.id.subTitleTipsTV);
        mCreateNewGroupView = findViewById(R.id.addGroupView);
        mCreateNewGroupView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GroupWidget.getInstance().showCreateNew(mActivity, new GroupWidget.GroupWidgetListener() {
                    
                    @Override
                    public void onSubmit(String text) {
                        IMManager.createFriendGroup(mActivity, text, new ArrayList<Long>(), mCreatefgListener);
                    }
                });
            }
        });
        
        mListView = (ListView) findViewById(R.id.bd_im_fgroup);
        mAdapter = new FriendGroupAdapter(mActivity, mFGroupInfos);
        mListView.setAdapter(mAdapter);
        // A tap only marks the row; the selection is read when confirm is pressed.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.setClickPosition(position);
                mAdapter.notifyDataSetChanged();
            }
        });
        
        TextView cancelTV = (TextView)findViewById(R.id.bd_im_cancel);
        TextView confirmTV = (TextView)findViewById(R.id.bd_im_confirm);
        cancelTV.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancelSelection();
            }
        });
        
        confirmTV.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // When getClickItem yields null, only a toast shows and the screen stays open.
                mSelectedFg = mAdapter.getClickItem();
                if (mSelectedFg == null) {
                    UiHelper.getInstance().makeToast(mActivity, "请选择分组");
                } else {
                    Intent intent = new Intent();
                    // ChatActivity reads this extra, treating -1 as no group.
                    intent.putExtra("group_id", mSelectedFg.getFriendGroupId());
                    setResult(Activity.RESULT_OK, intent);
                    finishAndOut();
                }
            }
        });
        mAdapter.notifyDataSetChanged();
    }
    
    private void cancelSelection() {
        setResult(Activity.RESULT_CANCELED);
        finishAndOut();
    }
    
    /**
     * overridePendingTransition is called right after finish so the slide-down applies to this
     * exit.
     */
    private void finishAndOut() {
        finish();
        overridePendingTransition(0, R.anim.out_to_down);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_CANCELED like the cancel button; super.onKeyDown is never called, so
        // default key handling is skipped for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finishAndOut();
        }
        return false;
    }
    
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_ID_ADD_GROUPS:
                    // Each group gets its pinyin name before the whole list, default group
                    // included, is sorted with ComparatorFGroup.
                    if (msg.obj != null) {
                        ArrayList<FriendGroupInfo> infos = (ArrayList<FriendGroupInfo>) msg.obj;
                        if (infos != null) {
                            for (FriendGroupInfo fi : infos) {
                                fi.setFriendGroupNamePy(PinyinUtils.getPingYin(fi.getFriendGroupName()));
                                mFGroupInfos.add(fi);
                            }
                        }
                        Collections.sort(mFGroupInfos, new MyAlgorithmic.ComparatorFGroup());
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }

        }
    };
    
    /**
     * No extra work on resume or pause beyond BaseActivity's.
     */
    @Override
    protected void onActivityResume() {
        
    }
    
    @Override
    protected void onActivityPause() {
        
    }
}
