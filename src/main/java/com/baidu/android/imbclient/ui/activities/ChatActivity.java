/*
 * Shows a one-to-one chat: the target user comes from the "user" extra, a ChatFragment for that
 * user fills the content area, and the title shows the user's name. When the add button is shown,
 * it opens FriendGroupActivity to pick a group. The returned group id leads to an IMManager
 * add-friend call and then a group assignment, and each success is passed to the registered friend
 * listeners. A new intent rebuilds the views and fragment for the user it carries.
 */
package com.baidu.android.imbclient.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.imbclient.BListenerManager;
import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.ui.fragment.ChatFragment;
import com.baidu.android.imbclient.utils.Utils;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.IAddFriendListener;
import com.baidu.android.imsdk.IAssignFriendGroupListener;
import com.baidu.android.imsdk.IMConstants;
import com.baidu.android.imsdk.IMManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类名称：ChatActivity.java
 * 类描述：单聊界面
 */
public class ChatActivity extends BaseActivity {

    /**
     * Request code for the group picker; onActivityResult matches on it.
     */
    private final int mAddFriendReuqest = 0; //添加好友请求
    /**
     * Static, so one value is shared by every ChatActivity instance and outlives them; the last
     * intent carrying a "user" extra sets it.
     */
    public static ChatUser mUser;
    /**
     * Only ever set to 0 here, the category for which createChatFragment passes the user to the
     * fragment.
     */
    private int mCategory;
    
    private ChatFragment mChatFragment;
    private FragmentManager fragmentManager;
    
    private Activity mActivity;
    private TextView mTitleTV;
    private LinearLayout mBackLL;
    
    private ImageView mAddFriend;
    
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.bd_im_chat_activity_layout);
        init();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // init reads getIntent(), so the new intent must be stored first. Each call also replaces
        // the ChatFragment with a new one.
        setIntent(intent);
        init();
    }

    /**
     * The intent must be read before the views and fragment are built, since both read mUser and
     * mCategory.
     */
    private void init() {
        mActivity = this;
        parameterIntent(getIntent());
        initViews();
        initFragment();
        
        mTitleTV.setText(Utils.getUserName(mUser));
    }
    
    private void initViews() {
        mTitleTV = (TextView)findViewById(R.id.bd_im_chat_title);
        mBackLL = (LinearLayout)findViewById(R.id.bd_im_chat_backLL);
        mBackLL.setOnClickListener(mBackListener);
        
        mAddFriend = (ImageView)findViewById(R.id.bd_im_chat_add_friend);
        setAddFriendState();
    }
    
    /**
     * Example: status 1 with a user that is not anonymous shows the button; status 0, or any
     * anonymous user, hides it. A successful add sets status to 0, so calling this again hides the
     * button.
     */
    private void setAddFriendState() {
        if (mUser.getStatus() != 0 && !mUser.isAnonymousUser()) {
            mAddFriend.setVisibility(View.VISIBLE);
            mAddFriend.setOnClickListener(mAddFriendListener);
        } else {
            mAddFriend.setVisibility(View.GONE);
        }
    }
    
    /**
     * replace removes whatever fragment sits in the content area, so repeated calls from
     * onNewIntent leave one ChatFragment; commitAllowingStateLoss lets the commit go through even
     * after the activity's state has been saved, where commit would throw.
     */
    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        mChatFragment = createChatFragment(mCategory, mUser);
        transaction.replace(R.id.bd_im_chat_main_content, mChatFragment)
                   .show(mChatFragment);
        transaction.commitAllowingStateLoss();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with a group_id other than -1 starts the add; a cancel from the picker
        // does nothing.
        if (requestCode == mAddFriendReuqest && Activity.RESULT_OK == resultCode) {
            final long fgId = data.getLongExtra("group_id", -1L);
            if (fgId != -1L) {
                // The user is kept here, as a new intent may replace mUser before the answer.
                final ChatUser user = mUser;
                IMManager.addFriend(mActivity, user, "", new IAddFriendListener() {
                    
                    @Override
                    public void onAddFriendResult(int errorCode) {
                        // Zero means success: the local user object gets status 0 and the default
                        // group before the listeners hear of it.
                        if (0 == errorCode) {
                            user.setStatus(0);
                            user.setFriendGroup(IMConstants.DEFAULT_FRIEND_GROUP_ID);
                            ArrayList<Long> members = new ArrayList<Long>();
                            members.add(user.getUserId());
                            // setAddFriendState changes a view, so it is posted to the UI thread
                            // rather than run on the callback's thread.
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    setAddFriendState();
                                }
                            });
                            List<BListenerManager.FriendListener> listeners = BListenerManager.getInstance().getFriendListeners();
                            for (BListenerManager.FriendListener f : listeners) {
                                if (f != null) {
                                    f.onFriendAdd(user);
                                }
                            }
                            
                            // Assigns the new friend to the group picked in FriendGroupActivity;
                            // members holds just this one user id.
                            IMManager.assignFriendGroup(mActivity, fgId, members, new IAssignFriendGroupListener() {
                                
                                @Override
                                public void onAssignFriendGroupResult(int errorCode, String strMsg, long fgId, 
                                        ArrayList<Long> members) {
                                    if (0 == errorCode) {
                                        List<BListenerManager.FriendListener> listeners = BListenerManager.getInstance().getFriendListeners();
                                        for (BListenerManager.FriendListener f : listeners) {
                                            if (f != null) {
                                                for (Long m : members) {
                                                    f.onAssignFGroup(fgId, m);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            // On failure only a toast shows; the button state is left unchanged.
                            ChatActivity.this.runOnUiThread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    UiHelper.getInstance().makeToast(mActivity, "添加好友失败");
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * For category 0, obj must be a ChatUser or the cast throws; any other category yields a
     * fragment with only its category set.
     */
    private ChatFragment createChatFragment(int category, Object obj) {
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.setCategory(category);
        if (category == 0) {
            ChatUser user = (ChatUser) obj;
            chatFragment.setUser(user);
        }
        return chatFragment;
    }
    
    /**
     * Without a "user" extra both mUser and mCategory keep their earlier values, so the screen
     * reuses the last user.
     */
    private void parameterIntent(Intent intent) {
        if (intent.hasExtra("user") ) {
            mUser = intent.getParcelableExtra("user");
            mCategory = 0;
        }
    }
    
    private View.OnClickListener mBackListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    
    /**
     * Opens the picker in add-friend mode with the user's name for its prompt; the chosen group
     * comes back through onActivityResult under mAddFriendReuqest.
     */
    private View.OnClickListener mAddFriendListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mActivity, FriendGroupActivity.class);
            intent.putExtra("type", FriendGroupActivity.TYPE_ADD_FRIEND);
            intent.putExtra("user_name", mUser.getUserName());
            startActivityForResult(intent, mAddFriendReuqest);
            overridePendingTransition(R.anim.in_from_down, R.anim.bd_im_activity_static);
        }
    };
    
    /**
     * No per-screen work on resume or pause; BaseActivity already updates the foreground flag.
     */
    @Override
    protected void onActivityResume() {
        
    }
    
    @Override
    protected void onActivityPause() {
        
    }

}
