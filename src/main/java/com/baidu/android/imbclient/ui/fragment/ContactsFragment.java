/*
 * Shows the signed-in user's friends, grouped into an expandable list, and keeps the list in step
 * with IM server results and local friend events. A reload runs as a chain. refreshUI posts a
 * runnable that queues a clear and the default group, then asks for the friend id list, then the
 * group list, then the users' profiles. Each result comes back through a listener and is turned
 * into a Message for MyHandler, so every list change except a rename is applied in the order it
 * was sent. Long clicks open small popups whose actions call IMManager and report back the same
 * way.
 */
package com.baidu.android.imbclient.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.baidu.android.imbclient.BListenerManager;
import com.baidu.android.imbclient.BListenerManager.FriendListener;
import com.baidu.android.imbclient.BListenerManager.RecordListener;
import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.adapters.ContactsAdapter;
import com.baidu.android.imbclient.common.MyAlgorithmic;
import com.baidu.android.imbclient.common.MyAlgorithmic.ComparatorChatUser;
import com.baidu.android.imbclient.common.MyAlgorithmic.ComparatorFGroup;
import com.baidu.android.imbclient.ui.activities.FriendGroupActivity;
import com.baidu.android.imbclient.ui.activities.IMMainActivity;
import com.baidu.android.imbclient.ui.activities.UiHelper;
import com.baidu.android.imbclient.ui.widget.GroupWidget;
import com.baidu.android.imbclient.ui.widget.GroupWidget.GroupWidgetListener;
import com.baidu.android.imbclient.utils.FGroupUitlls;
import com.baidu.android.imbclient.utils.Utils;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.FriendGroupInfo;
import com.baidu.android.imsdk.IAssignFriendGroupListener;
import com.baidu.android.imsdk.ICreateFriendGroupListener;
import com.baidu.android.imsdk.IDelFriendListener;
import com.baidu.android.imsdk.IDelMsgListener;
import com.baidu.android.imsdk.IDropFriendGroupListener;
import com.baidu.android.imsdk.IFriendChangeListener;
import com.baidu.android.imsdk.IGetFriendListListener;
import com.baidu.android.imsdk.IGetUsersProfileBatchListener;
import com.baidu.android.imsdk.IMConstants;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.IMModifyFriendGroupListener;
import com.baidu.android.imsdk.IQueryFriendGroupListener;
import com.baidu.android.imsdk.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Contacts tab: an expandable list of friend groups (mFriendGroup) with their members (mChildren,
 * keyed by group id). Both collections are changed on the main thread, inside MyHandler, apart from
 * the rename result, which edits names in a runnable run on the UI thread.
 */
public class ContactsFragment extends Fragment implements OnClickListener, IFriendChangeListener{
	
	/**
	 * Request code for the assign-group screen. onActivityResult acts only on this code together
	 * with a RESULT_OK result.
	 */
	public static final int ASSIGNFRIENDGROUP = 1001;
	
	private Activity mActivity;
	private ExpandableListView mListView;
	/**
	 * What codes for MyHandler. Each value selects one case in handleMessage, so the values must
	 * stay distinct.
	 */
	private final int MSG_ID_ADD_FRIEND = 0;
	private final int MSG_ID_CLEAR_FRIEND =1;
	private final int MSG_ID_REFRESH = 3;
	private final int MSG_ID_ADD_FRIEND_GROUP = 4;
	private final int MSG_ID_MODIFY_FGINFO_FAILED = 5;
	private final int MSG_ID_DEL_FGINFO_SUCESS = 6;
	private final int MSG_ID_DEL_FGINFO_FAILED = 7;
	private final int MSG_ID_ASSIGN_FGROUP = 8;
	private final int MSG_ID_DEL_FRIEND_SUCESS = 9;
	private final int MSG_ID_DEL_FRIEND_FAILED = 10;
	private final int MSG_ID_ADD_FRIEND_GROUP_BATCH = 11;
	
	/**
	 * Groups in display order. This list is handed to the adapter at view creation and is only
	 * changed in place afterwards, never reassigned.
	 */
	private List<FriendGroupInfo> mFriendGroup = new ArrayList<FriendGroupInfo>();
	private ContactsAdapter mAdapter;
	private MyHandler mHandler = new MyHandler();
	/**
	 * Member lists keyed by group id. addFriendGroup adds a key and its group together, and the
	 * drop case removes both. Friends whose group id has no key here are not shown.
	 */
	private Map<Long, List<ChatUser> > mChildren = new HashMap<Long, List<ChatUser> >();
	/**
	 * Friend ids from the last result with code 0, later sent in a batch profile request.
	 */
	private ArrayList<Long> mUidList = new ArrayList<Long>();
	
	private PopupWindow popupWindow;
	/**
	 * Set on long click: the row's group and child positions (child is -1 for a group row). For a
	 * friend row, the group id and user id are saved as well. The popup actions and
	 * onActivityResult use these values.
	 */
	private int mClickedGroupPos;
	private int mClickedChildPos;
	private long mClickedFGroupId;
	private long mClickedFriendId;
	
	/**
	 * First step of a reload, run on mHandler's thread.
	 */
	Runnable mGetFriendGroupRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Queued first so the old lists are emptied before the default group and the fetched
			// groups are added.
			Message msg = mHandler.obtainMessage(MSG_ID_CLEAR_FRIEND);
			msg.sendToTarget();
			sendAddFgMsg(MSG_ID_ADD_FRIEND_GROUP, createDefaultFriendGroupInfo());
			// The result arrives in mGetFriendListListener, which continues the chain.
			IMManager.getFriendList(mActivity, mGetFriendListListener);

			IMMainActivity mainActivity = (IMMainActivity)getActivity();
			mainActivity.hideProcessBar();
		}
	};
	
    private IGetFriendListListener mGetFriendListListener = new IGetFriendListListener() {
		
		@Override
		public void onGetFriendListResult(int errorCode, String strMsg,
				ArrayList<Long> uids) {
			// Codes 0, 610 and 1001 all go on to the group query. Only 0 replaces mUidList, so
			// with the other two codes the previous ids are kept and loaded again.
			if (0 == errorCode || 610 == errorCode || 1001 == errorCode) {
				//获取好友
				if (0 == errorCode) {
					mUidList = uids;
				}
				IMManager.queryFriendGroup(mActivity, mQueryFgListener);
			}
		}
	};
	/**
	 * Last step of the chain: each returned user becomes its own add-friend message.
	 */
	private IGetUsersProfileBatchListener mUserInfoBatchListener =new IGetUsersProfileBatchListener() {
		
		@Override
		public void onGetUsersProfileBatchResult(int errorCode, String strMsg,
				ArrayList<ChatUser> users) {
			if (0 == errorCode) {
				sendAddFriendsMsg(users);
			}
			
		}
	};
	
	/**
	 * Posted after the batch-groups message on the same handler, so the groups are in place before
	 * any profile result files friends into them.
	 */
	Runnable getFriendRunnable = new Runnable() {
		
		@Override
		public void run() {
			//按照批量来获取用户资料
			if (null != mUidList && mUidList.size() > 0) {
				IMManager.getUsersProfileBatch(mActivity, mUidList, mUserInfoBatchListener);
			}
		}
	};
	
	
	private IQueryFriendGroupListener mQueryFgListener = new IQueryFriendGroupListener() {
		
		@Override
		public void onQueryFriendGroupResult(int errorCode, String strMsg,
				ArrayList<FriendGroupInfo> fgList) {
			// A nonzero code or a null list stops the chain here. Only the default group is then
			// left on screen.
			if (0 == errorCode && null != fgList) {
				sendAddFgMsg(MSG_ID_ADD_FRIEND_GROUP_BATCH, fgList);
				mHandler.post(getFriendRunnable);
			}
		}
	};
	
	/**
	 * Result of a move started from onActivityResult. On success, each moved id is re-filed
	 * through an assign message.
	 */
	private IAssignFriendGroupListener mAssignFgListener = new IAssignFriendGroupListener() {
		
		@Override
		public void onAssignFriendGroupResult(int errorCode, String strMsg,
				long fgId, ArrayList<Long> members) {
			if (0 == errorCode) {
				for (long m : members) {
					sendAssignMemberMsg(fgId, m);
				}
			}else {
				// runOnUiThread moves the toast to the main thread, because the result may arrive
				// on another thread.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						UiHelper.getInstance().makeToast(mActivity, "移动好友失败");
					}
				});
			}
		}
	};
	
	/**
	 * Rename result. On success, the name is changed directly on the UI thread rather than through
	 * MyHandler, and every group with that id gets the new name. The list order is left as it was.
	 */
	private IMModifyFriendGroupListener mModifyFgListener = new IMModifyFriendGroupListener() {
		
		@Override
		public void onModifyFriendGroupResult(int errorCode, String errorMsg,
				FriendGroupInfo fgInfo) {
			if(0 == errorCode){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						for (FriendGroupInfo fg  : mFriendGroup) {
							if (fg.getFriendGroupId() == fgInfo.getFriendGroupId()) {
								fg.setFriendGroupName(fgInfo.getFriendGroupName());
							}
						}
					    mAdapter.notifyDataSetChanged();	
					}
				});
			}else {
				modifyFgNameFailed();
			}
		}
	};
	

	/**
	 * A group made from makeDialogForCreateFg goes through the same path as any fetched group, so
	 * an id that is already listed is ignored.
	 */
	private ICreateFriendGroupListener mCreatefgListener = new ICreateFriendGroupListener() {
		
		@Override
		public void onCreateFriendGroupResult(int errorCode, String strMsg,
				FriendGroupInfo fgInfo, ArrayList<Long> members) {
			if(0 == errorCode){	
				sendAddFgMsg(MSG_ID_ADD_FRIEND_GROUP, fgInfo);
			}else {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						UiHelper.getInstance().makeToast(getActivity(), "分组添加失败");
						
					}
				});
			}
		}
	};

	private IDelFriendListener delFriendListener = new IDelFriendListener() {
		
		@Override
		public void onDelFriendResult(int errorCode, String strMsg, long toUser,
				long fgId) {
			if (0 == errorCode) {
				// Removing the row is queued first. Message deletion runs separately, and its
				// result only notifies record listeners.
				sendDelFriendSucMsg(toUser, fgId);
				IMManager.deleteMsg(mActivity, 
						1, 
						0, 
						toUser, delMsgListener);
			}else {
				sendDelFriendFailedMsg();
			}
		}
	};
	
	/**
	 * On success, tells each registered record listener that the records for this category and
	 * contact were deleted.
	 */
	private IDelMsgListener delMsgListener = new IDelMsgListener() {
		
		@Override
		public void onDelGroupMemberResult(int errorCode, String strMsg,
				int category, long contacter) {
			if (errorCode == 0) {
				List<RecordListener> listeners = BListenerManager.getInstance()
						.getRecordListeners();
				for (RecordListener l : listeners) {
					l.onRecordDel(category, contacter);
				}
			}
			
		}
	};

	/**
	 * Group deletion result. On success, MyHandler removes the group and moves its members to the
	 * default group.
	 */
	private IDropFriendGroupListener dropFgListener = new IDropFriendGroupListener() {
		
		@Override
		public void onDropFriendGroupResult(int errorCode, String strMsg, long fgId) {
			if (0 == errorCode) {
				sendDropFgSuscess(fgId);
			}else {
				sendDropFgFail();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here and used as the Context for IMManager calls and toasts.
		mActivity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.bd_im_contacts_fragment_layout, null);
		mListView = (ExpandableListView)mainView.findViewById(R.id.bd_im_contact_listvew);
		// mFriendGroup and mChildren are handed to the adapter here. Later changes edit them in
		// place and then call notifyDataSetChanged.
		mAdapter = new ContactsAdapter(mActivity, mFriendGroup, mChildren, mListView);
		mListView.setAdapter(mAdapter);
		mListView.setGroupIndicator(null);
		
		initView();
		// Two sources of updates: local friend events arrive through friendListener, and server
		// changes arrive through onFriendChangeResult, which reloads everything. Both are removed
		// in onDestroyView.
		BListenerManager.getInstance().registerFriendListener(friendListener);
		IMManager.registerFriendListener(mActivity, this);
		return mainView;
	} 
	
	@Override
	public void onDestroyView() {
		BListenerManager.getInstance().unRegisterFriendListener(friendListener);
		IMManager.unregisterFriendListener(mActivity, this);
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast requires the host activity to be IMMainActivity.
		IMMainActivity mainActivity = (IMMainActivity)getActivity();

		if(!mainActivity.isFinishing()){
			//已登录且需要刷新或列表为空时重新加载
			if(IMManager.isLogin(mActivity)){
				// Reloads only when logged in and either the refresh flag is set or nothing is
				// loaded yet. The reload hides the progress bar again.
				if (FGroupUitlls.isNeedGetFriendList(mActivity) || mFriendGroup.size() == 0) {
					mainActivity.showProcessBar();
					refreshUI();			
				}
			}
		}
	}
	
	public void initView() {
		
		mListView.setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Clicking a friend opens a chat with that user. Returning false leaves the list's
				// default click handling in place.
				ChatUser u = (ChatUser) mAdapter.getChild(groupPosition, childPosition);
				UiHelper.getInstance().startChatActivity(mActivity, u);
				return false;
			}
		});
		
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions are read from the row's view tags R.id.xxx01 and R.id.xxx02. A child
				// value of -1 marks a group row.
				mClickedGroupPos = (Integer) view.getTag(R.id.xxx01);
				mClickedChildPos = (Integer) view.getTag(R.id.xxx02);
				//触发的是Group(parent)的item
			    if(mClickedChildPos == -1){
			    	// The group at position 0 gets no menu, so it cannot be renamed or deleted
			    	// from here.
			    	if(mClickedGroupPos != 0)
					    showGroupPopupWindow(view);	
			    } else {
			    	// For a friend row, the group id and user id are saved as well.
			    	// onActivityResult finds the user again by these ids rather than by position.
			    	mClickedFGroupId = mFriendGroup.get(mClickedGroupPos).getFriendGroupId();
			    	mClickedFriendId = mChildren.get(mClickedFGroupId).get(mClickedChildPos).getUserId();
					showChildQuickActionBar(view);
			    }
				// Returning true consumes the long click.
				return true;
			}
		});
		//监听列表页是否滚动
		mListView.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	
	@Override
	public void onResume() {	
		super.onResume();
	}
	
	@Override
	public void onFriendChangeResult() {
		this.refreshUI();
	}
	
	/**
	 * Can be called from any thread, because the work is only posted to mHandler.
	 */
	public void refreshUI() {
		mHandler.post(mGetFriendGroupRunnable);
	}
	
	/**
	 * A null or empty list adds nothing.
	 */
	private void sendAddFriendsMsg(ArrayList<ChatUser> users) {
		if (null != users && users.size() > 0) {
			for (ChatUser u : users) {
				sendAddFriendMsg(u);
			}
		}
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created the fragment.
	 */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_ID_ADD_FRIEND:			
				ChatUser chatUser = (ChatUser) msg.obj;
				chatUser.setUserNamePy(PinyinUtils.getPingYin(chatUser.getUserName()));
				// A user id of -1 is not filed, but the list is still refreshed.
				if (-1 != chatUser.getUserId()) {
					// A user already present in any group is skipped without a refresh. Repeated
					// add events and overlapping reloads therefore do not duplicate rows.
					if(isFriendExist(chatUser.getUserId())) {
						break;
					}
					
					long fGroupId = chatUser.getFriendGroup();
					// Friends whose group is not listed are dropped. For example, a user with
					// group 7 who arrives before group 7 was added is not shown.
					if (mChildren.containsKey(fGroupId)) {
						MyAlgorithmic.addItemSTOB(mChildren.get(fGroupId), chatUser, new ComparatorChatUser());
					}
				}
				mAdapter.notifyDataSetChanged();
				break;
	

			// Sent only by mGetFriendGroupRunnable, at the start of a reload.
			case MSG_ID_CLEAR_FRIEND:
				mFriendGroup.clear();
				mChildren.clear();
				mAdapter.notifyDataSetChanged();
				break;
				
			case MSG_ID_REFRESH:
				mAdapter.notifyDataSetChanged();
				break;
				
			case MSG_ID_ADD_FRIEND_GROUP:
				FriendGroupInfo fgInfo = (FriendGroupInfo) msg.obj;
				addFriendGroup(fgInfo);
			
				mAdapter.notifyDataSetChanged();
				break;
				
			case MSG_ID_MODIFY_FGINFO_FAILED:
				UiHelper.getInstance().makeToast(mActivity, "分组重命名失败");
				break;
				
			// Group drop success: the group's row goes, and its members move into the default
			// group.
			case MSG_ID_DEL_FGINFO_SUCESS:
				long fgId = (Long) msg.obj;
				
				Iterator<FriendGroupInfo> iterator = mFriendGroup.iterator();
				while (iterator.hasNext()) {
					FriendGroupInfo group = iterator.next();
					if (group.getFriendGroupId() == fgId) {
						// The removal through the list is followed at once by break, so the
						// iterator is not used again after the change.
						mFriendGroup.remove(group);
						break;
					}
				}
				
			    //将分组中的用户移动至默认分组
				for (ChatUser u : mChildren.get(fgId)) {
					// Members get the default group id, so later moves and deletes look them up in
					// the right list.
					u.setFriendGroup(IMConstants.DEFAULT_FRIEND_GROUP_ID);
				}			
				List<ChatUser> uList = mChildren.remove(fgId);
				
				// Example: dropping group 5 with members A and C appends both to the default list.
				// That list is then sorted with the same comparator that is used for inserts.
				mChildren.get(IMConstants.DEFAULT_FRIEND_GROUP_ID).addAll(uList);
				Collections.sort(mChildren.get(IMConstants.DEFAULT_FRIEND_GROUP_ID), new ComparatorChatUser());
				mAdapter.notifyDataSetChanged();
				break;
				
			case MSG_ID_DEL_FGINFO_FAILED:
				UiHelper.getInstance().makeToast(mActivity, "删除分组失败");
				break;
				
			// Moves one user: every group list is scanned, the user is taken out wherever found
			// and inserted into the target group's list.
			case MSG_ID_ASSIGN_FGROUP:
				Bundle b = msg.getData();
				long fgroupId = b.getLong("fgroupId");
				long uid = b.getLong("uid");
				for (Entry<Long, List<ChatUser>> entry : mChildren.entrySet()) {
					ChatUser user = null;
					List<ChatUser> userLists = entry.getValue();
					int index = 0;
					for(ChatUser u : userLists) {
						if (u.getUserId() == uid) {
							// Removed by index, and the loop is left at once, so the for-each
							// iterator does not advance over the changed list.
							user  = userLists.remove(index);
							break;
						}
						index++;
					}
					if (user != null) {
						user.setFriendGroup(fgroupId);
						// If the target group has no list, the user is left out of every list
						// until the next reload.
						if (mChildren.get(fgroupId) != null) {
							MyAlgorithmic.addItemSTOB(mChildren.get(fgroupId), user, new ComparatorChatUser());
						}
					}
				}
				mAdapter.notifyDataSetChanged();
				break;
				
			// Removes the deleted friend from the group the server named.
			case MSG_ID_DEL_FRIEND_SUCESS:
				Bundle delBundle = msg.getData();
				long toUser = delBundle.getLong("uid");
				long groupId = delBundle.getLong("fgroup_id");
				for (ChatUser u : mChildren.get(groupId)) {
					if (toUser == u.getUserId()) {
						// The break right after the removal stops the for-each before it moves on
						// over the changed list.
						mChildren.get(groupId).remove(u);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
				break;
				
			case MSG_ID_DEL_FRIEND_FAILED:
				UiHelper.getInstance().makeToast(mActivity, "删除好友失败");
				break;
				
			// Fetched groups are added one by one. Ids that are already present are skipped by
			// addFriendGroup.
			case MSG_ID_ADD_FRIEND_GROUP_BATCH:
				ArrayList<FriendGroupInfo> fgInfos = (ArrayList<FriendGroupInfo>) msg.obj;
				for (FriendGroupInfo fginfo : fgInfos) {
					addFriendGroup(fginfo);
				}
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	/**
	 * Public so other components can file a user. The actual insert happens later, on mHandler.
	 */
	public void sendAddFriendMsg(ChatUser user) {
		Message msg = mHandler.obtainMessage(MSG_ID_ADD_FRIEND);
		msg.obj = user;
		msg.sendToTarget();
	}
	
	/**
	 * Shared by the single-group and batch-group cases. what selects the case, and obj is either a
	 * FriendGroupInfo or an ArrayList of them.
	 */
	private void sendAddFgMsg(int what, Object obj) {
		Message addFgMsg = mHandler.obtainMessage(what);
		addFgMsg.obj = obj;
		addFgMsg.sendToTarget();
	}
	
	/**
	 * Every reload starts with this entry under IMConstants.DEFAULT_FRIEND_GROUP_ID. The group
	 * drop case moves members into this group's list.
	 */
	private FriendGroupInfo createDefaultFriendGroupInfo() {
		return new FriendGroupInfo(IMConstants.DEFAULT_FRIEND_GROUP_ID, "默认分组");
	}
	
	/**
	 * Linear scan over every member of every group. Returns true on the first matching id.
	 */
	private boolean isFriendExist(long uid) {
		boolean found = false;
		for (Entry<Long, List<ChatUser>> entry : mChildren.entrySet()) {
			List<ChatUser> userLists = entry.getValue();
			for (ChatUser u : userLists) {
				if (u.getUserId() == uid) {
					found = true;
					return found;
				}
			}
		}
		return found;
	}
	
  /**
   * Stores the pinyin of the group name, then adds the group to mFriendGroup with ComparatorFGroup
   * and creates its empty member list.
   */
  private void addFriendGroup(FriendGroupInfo fgInfo) {
      fgInfo.setFriendGroupNamePy(PinyinUtils.getPingYin(fgInfo.getFriendGroupName()));
      // A group whose id is already listed is not added again, and its member list is kept.
      if(!mChildren.containsKey(fgInfo.getFriendGroupId())) {
          MyAlgorithmic.addItemSTOB(mFriendGroup, fgInfo, new ComparatorFGroup());
          mChildren.put(fgInfo.getFriendGroupId(), new ArrayList<ChatUser>());
      }
  }
	
	/**
	 * Local events from BListenerManager. Each becomes a handler message, so it joins the same
	 * queue as server results.
	 */
	public FriendListener friendListener = new FriendListener() {
		
		@Override
		public void onFriendAdd(ChatUser user) {
			sendAddFriendMsg(user);
		}
		
		@Override
		public void onAssignFGroup(long groupId, long member) {
			sendAssignMemberMsg(groupId, member);
		}

		@Override
		public void onFriendGroupAdd(FriendGroupInfo fgInfo) {
			sendAddFgMsg(MSG_ID_ADD_FRIEND_GROUP, fgInfo);
			
		}
	};
	
	@Override
	public void onDestroy() {
		BListenerManager.getInstance().unRegisterFriendListener(friendListener);
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ASSIGNFRIENDGROUP && Activity.RESULT_OK == resultCode) {
			// -1 is the fallback when the extra is missing, and it means no group was picked.
			long fgId = data.getLongExtra("group_id", -1);
			if (fgId != -1) {
				// The user is found by the ids saved on long click. This gives null if that user
				// is no longer in that group, and then nothing is reassigned.
				ChatUser user = getChatUser(mClickedFGroupId, mClickedFriendId);
				if (user != null) {
					ArrayList<Long> members = new ArrayList<Long>();
					members.add(user.getUserId());
					IMManager.assignFriendGroup(mActivity, fgId, members, mAssignFgListener);
				}
			}
		}
	}
	
	/**
	 * Returns null when uid is not in that group or the group id has no member list.
	 */
	private ChatUser getChatUser(long fgroupId, long uid) {
		List<ChatUser> userLists = mChildren.get(fgroupId);
		if (userLists == null) {
			return null;
		}
		for (ChatUser u : userLists) {
			if (u.getUserId() == uid) {
				return u;
			}	
		}
		return null;
	}
	
	/**
	 * Popup for a friend row, offering move and delete actions.
	 */
	private void showChildQuickActionBar(View view) {
		View v = LayoutInflater.from(mActivity).inflate(R.layout.bd_im_child_popup_window_layout, null);
		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The size is 136 by 50 dp, converted to pixels by Utils.dip2px.
		popupWindow = new PopupWindow(v, Utils.dip2px(mActivity, 136), Utils.dip2px(mActivity, 50));
		popupWindow.setOutsideTouchable(true);
		// A touch on the popup content dismisses the popup. Returning false leaves the event
		// unconsumed.
		popupWindow.getContentView().setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(popupWindow != null && popupWindow.isShowing()){
				    popupWindow.dismiss();
				}
				return false;
			}
		});
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// Centres the popup over the row and places it just above. For example, a row at x 0 and y
		// 900 that is 720 px wide, with a popup of 408 by 150 px, gives x = 0 + |720 - 408| / 2 =
		// 156 and y = 900 - 150 = 750.
		int x= location[0] + Math.abs(view.getWidth() - popupWindow.getWidth())/2;
		int y= location[1] - popupWindow.getHeight();
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);;
		
		v.findViewById(R.id.bd_im_fg_moveto).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow != null && popupWindow.isShowing()){
				    popupWindow.dismiss();
				}
				// Reads the user by the saved group id and child position. The name goes to the
				// picker screen for display.
				ChatUser user = mChildren.get(mClickedFGroupId).get(mClickedChildPos);
				Intent intent = new Intent(mActivity, FriendGroupActivity.class);
				intent.putExtra("type", FriendGroupActivity.TYPE_ASSIGN_FRIEND_GROUP);
				intent.putExtra("user_name", user.getUserName());
				// Started from the activity, not the fragment, with ASSIGNFRIENDGROUP as the
				// request code.
				getActivity().startActivityForResult(intent, ASSIGNFRIENDGROUP);
				mActivity.overridePendingTransition(R.anim.in_from_down, R.anim.bd_im_activity_static);
			}
		});
		
		v.findViewById(R.id.bd_im_fg_delete).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow != null && popupWindow.isShowing()){
				    popupWindow.dismiss();
				}
				// Here the group id is read again from the saved group position, not from
				// mClickedFGroupId.
				long fgroupId = mFriendGroup.get(mClickedGroupPos).getFriendGroupId();
				ChatUser user = mChildren.get(fgroupId).get(mClickedChildPos);
				IMManager.delFriend(mActivity, user.getUserId(), fgroupId, delFriendListener);
			}
		});
	}
	
	/**
	 * Popup for a group row, offering rename and delete actions. It is sized and placed the same
	 * way as the friend popup.
	 */
	private void showGroupPopupWindow(View view) {
		View v = LayoutInflater.from(mActivity).inflate(R.layout.bd_im_fg_parent_popup_window_layout, null);
		popupWindow = new PopupWindow(v, Utils.dip2px(mActivity, 136), Utils.dip2px(mActivity, 50));
		popupWindow.setOutsideTouchable(true);
		popupWindow.getContentView().setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(popupWindow != null && popupWindow.isShowing()){
				    popupWindow.dismiss();
				}
				return false;
			}
		});
		int[] location = new int[2];
		view.getLocationInWindow(location);
		int x= location[0] + Math.abs(view.getWidth() - popupWindow.getWidth())/2;
		int y= location[1] - popupWindow.getHeight();
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);;
		
		v.findViewById(R.id.bd_im_fg_rename).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow != null && popupWindow.isShowing()){
				    popupWindow.dismiss();
				}
				long fgroupId = mFriendGroup.get(mClickedGroupPos).getFriendGroupId();
				String fGroupName = mFriendGroup.get(mClickedGroupPos).getFriendGroupName();
				makeDialogForModifyFg(fgroupId,fGroupName);
			}
		});
		
		v.findViewById(R.id.bd_im_fg_delete).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow != null && popupWindow.isShowing()){
				    popupWindow.dismiss();
				}
				// The group leaves the list only after dropFgListener reports success.
				long fgroupId = mFriendGroup.get(mClickedGroupPos).getFriendGroupId();
				IMManager.dropFriendGroup(mActivity, fgroupId, dropFgListener);
			}
		});
	}
	
	@Override
	public void onClick(View v) {	
	}
	
	/**
	 * The result goes to mCreatefgListener, which adds the group on success.
	 */
	private void createNewFgroup(String name, ArrayList<Long> members) {
		IMManager.createFriendGroup(mActivity, name, members, mCreatefgListener);
	}
	
	/**
	 * The result goes to mModifyFgListener, which renames the group locally on success.
	 */
	private void modifyFgroup(long fgId, String fgName) {
		IMManager.modifyFriendGroup(mActivity, fgId, fgName, mModifyFgListener);
	}
	
	private void modifyFgNameFailed() {
		Message msg = mHandler.obtainMessage(MSG_ID_MODIFY_FGINFO_FAILED);
		msg.sendToTarget();
	}
	
	/**
	 * Public so friendListener and the assign result can share it. The ids travel in a Bundle
	 * under fgroupId and uid, which the MSG_ID_ASSIGN_FGROUP case reads back.
	 */
	public void sendAssignMemberMsg(long groupId, long member) {
		Bundle b = new Bundle();
		b.putLong("fgroupId", groupId);
		b.putLong("uid", member);
		Message msg = mHandler.obtainMessage(MSG_ID_ASSIGN_FGROUP);
		msg.setData(b);
		msg.sendToTarget();
	}
	
	/**
	 * The keys uid and fgroup_id must match the keys read in the MSG_ID_DEL_FRIEND_SUCESS case.
	 */
	private void sendDelFriendSucMsg(long toUser, long fgId) {
		Message msg = mHandler.obtainMessage(MSG_ID_DEL_FRIEND_SUCESS);
		Bundle b = new Bundle();
		b.putLong("uid", toUser);
		b.putLong("fgroup_id", fgId);
		msg.setData(b);
		msg.sendToTarget();
	}
	
	private void sendDelFriendFailedMsg() {
		Message msg = mHandler.obtainMessage(MSG_ID_DEL_FRIEND_FAILED);
		msg.sendToTarget();
	}
	
	/**
	 * The id is boxed into obj here and unboxed as a Long by the handler.
	 */
	private void sendDropFgSuscess(long fgId) {
		Message msg = mHandler.obtainMessage(MSG_ID_DEL_FGINFO_SUCESS);
		msg.obj = fgId;
		msg.sendToTarget();
	}
	
	private void sendDropFgFail() {
		Message msg = mHandler.obtainMessage(MSG_ID_DEL_FGINFO_FAILED);
		msg.sendToTarget();
	}
	
	/**
	 * Opens the GroupWidget create dialog. The new group starts with no members.
	 */
	public void makeDialogForCreateFg() {
		GroupWidget.getInstance().showCreateNew(mActivity, new GroupWidgetListener() {

			@Override
			public void onSubmit(String text) {
				createNewFgroup(text, new ArrayList<Long>());
			}
		});
			
		}
	
	/**
	 * fgId is final so the dialog callback renames the group that was long-clicked.
	 */
	public void makeDialogForModifyFg(final long fgId,String groupName) {
		GroupWidget.getInstance().showModifyGroup(mActivity, groupName, new GroupWidgetListener() {
			
			@Override
			public void onSubmit(String text) {
				modifyFgroup(fgId,text);	
			}
		});
	}
	
	
}
