/*
 * Builds the main screen inside an overlay side drawer whose menu holds a LightAppFragment, and
 * switches the content area between a chat-record tab and a contacts tab. setTabSelection is the
 * one place that swaps tabs: it recolors tab icons and labels, hides the other tab's fragment,
 * adds or shows the chosen one, and sets the drawer's touch mode from that fragment.
 * mCurActiveView records the selected tab so a repeated selection returns early. The authorization
 * listener is registered while the activity is resumed; on success it drops both fragments and
 * rebuilds the current tab. Startup also loads the avatar and opens NoLappDialogActivity when no
 * light apps exist.
 */
package com.baidu.android.imbclient.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.imbclient.BClientApplication;
import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.common.IMConfig;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.ui.fragment.ChatRecordFragment;
import com.baidu.android.imbclient.ui.fragment.ContactsFragment;
import com.baidu.android.imbclient.ui.fragment.IMContacterFragment;
import com.baidu.android.imbclient.ui.fragment.LightAppFragment;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.shell.callback.GetUserInfoCallBack;
import com.baidu.sapi2.shell.response.GetUserInfoResponse;

import net.simonvt.menudrawer.MenuDrawer;

public class IMMainActivity extends BaseActivity implements View.OnClickListener {

	private MenuDrawer mMenuDrawer;

	private Fragment mMenuFragment;

	private View mLeftNavView;

	private ImageView mAvatarIV;

	private TextView mTitleTV;
	private View mTongjiView;
	private View mAddFGroupView;

	private View mChatLayout;

	private ImageView mChatIconIV;

	private TextView mChatTV;

	private ChatRecordFragment mChatRecordFragment = null;

	private View mContactLayout;

	private ImageView mContactIconIV;

	private TextView mContactTV;

	private IMContacterFragment mContacterFragment = null;

	/**
	 * Tab layout currently shown, mChatLayout or mContactLayout; null before the first selection
	 * and during the rebuild in mIMAuthListener, which is what lets setTabSelection run again for
	 * the same tab.
	 */
	private View mCurActiveView;

	private ProgressBar mProgressBar;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		// The layout is set on the drawer, not on the activity, so it lands in the drawer's
		// content area; findViewById in initViews only finds these views after that call.
		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY);
		mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
		mMenuFragment = new LightAppFragment();
		// The md__menu container exists only once the drawer is attached, so this must follow
		// attach.
		getSupportFragmentManager().beginTransaction().add(R.id.md__menu, mMenuFragment).commit();
		mMenuDrawer.setContentView(R.layout.bd_im_main_layout);
		mMenuDrawer.setMenuSize((int) getResources().getDimension(
				R.dimen.menudrawer_width));
		// initViews must run first because setTabSelection reads the tab views it fills in; the
		// chat tab is the initial selection.
		initViews();
		setTabSelection(mChatLayout);

		// Loads the avatar for the current session: a non-empty portrait is displayed, a system
		// error displays a fixed URL, and every other outcome leaves the avatar unchanged.
		SapiAccountManager.getInstance().getAccountService()
				.getUserInfo(new GetUserInfoCallBack() {

					@Override
					public void onSuccess(GetUserInfoResponse response) {
						if (response != null
								&& !TextUtils.isEmpty(response.portrait)) {
							String avatarUrl = response.portrait;
							BClientApplication.getImageLoader().displayImage(
									avatarUrl, mAvatarIV,
									BClientApplication.getImageOptions());
						}
					}

					@Override
					public void onBdussInvalid() {
					}

					@Override
					public void onSystemError(int errType) {
						BClientApplication
								.getImageLoader()
								.displayImage(
										"http://tb.himg.baidu.com/sys/portraitn/item/",
										mAvatarIV,
										BClientApplication.getImageOptions());
					}

					@Override
					public void onNetworkFailed() {

					}

					@Override
					public void onFinish() {

					}
				},
						SapiAccountManager.getInstance().getSession()
.bduss);

		// Zero or fewer apps opens the drawer and the no-app dialog with request code 1000. On a
		// first login with apps, exactly one app closes the drawer and two or more open it; e.g. 3
		// apps on first login opens it and clears the flag. Later logins leave the drawer as it
		// is.
		int lappCount = LappManger.getInstance().getLappCount();
		if (lappCount <= 0) {
			if (!mMenuDrawer.isMenuVisible()) {
				mMenuDrawer.toggleMenu();
			}
			startActivityForResult(new Intent(this, NoLappDialogActivity.class),
					1000);
		} else if (IMConfig.getInstance(this).isFirstLogin()) {
			// 首次登陆
			IMConfig.getInstance(this).setFirstLogined();
			if (lappCount == 1) {
				if (mMenuDrawer.isMenuVisible()) {
					mMenuDrawer.toggleMenu();
				}
			} else {
				if (!mMenuDrawer.isMenuVisible()) {
					mMenuDrawer.toggleMenu();
				}
			}
		}
	}

	@Override
	protected void onActivityResume() {
		// Registered only while resumed, so authorization results that arrive while paused do not
		// reach this screen.
		LappManger.getInstance().addIMAuthorizationListener(mIMAuthListener);
	}

	@Override
	protected void onActivityPause() {
		LappManger.getInstance().removeIMAuthorizationListener(mIMAuthListener);
	}

	private void initViews() {
		mLeftNavView = findViewById(R.id.bd_im_left_view);
		mAvatarIV = (ImageView) findViewById(R.id.bd_im_avatar_iv);
		mTitleTV = (TextView) findViewById(R.id.bd_im_title);
		mTongjiView = findViewById(R.id.rightIconView);
		mChatLayout = findViewById(R.id.bd_im_chat_layout);
		mChatIconIV = (ImageView) findViewById(R.id.bd_im_chat_image);
		mChatTV = (TextView) findViewById(R.id.bd_im_chat_tv);
		mContactLayout = findViewById(R.id.bd_im_contact_layout);
		mContactIconIV = (ImageView) findViewById(R.id.bd_im_contact_image);
		mContactTV = (TextView) findViewById(R.id.bd_im_contact_tv);
		mProgressBar = (ProgressBar) findViewById(R.id.processBar);
		 mAddFGroupView = findViewById(R.id.bd_im_add_fg_view);
		mChatLayout.setOnClickListener(this);
		mContactLayout.setOnClickListener(this);
		mLeftNavView.setOnClickListener(this);
		mTongjiView.setOnClickListener(this);
		 mAddFGroupView.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1000 matches the no-app dialog started at startup; RESULT_OK from it closes this
		// screen too. Other results are forwarded only for ASSIGNFRIENDGROUP once the contacts
		// fragment exists, and the rest are dropped.
		if (requestCode == 1000
				&& resultCode == RESULT_OK) {
			finish();
		} else if (mContacterFragment != null
				&& requestCode == ContactsFragment.ASSIGNFRIENDGROUP) {
			mContacterFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void showProcessBar() {
		// The null check covers calls before initViews; visibility is changed only when it
		// differs, and GONE also frees the bar's layout space.
		if (mProgressBar != null && mProgressBar.getVisibility() != View.VISIBLE) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideProcessBar() {
		if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		LappManger.getInstance().removeIMAuthorizationListener(mIMAuthListener);
		super.onDestroy();
	}

	public void toggleMenu() {
		mMenuDrawer.toggleMenu();
	}

	@Override
	public void onClick(View v) {
		// Both tab layouts go through setTabSelection, the left view toggles the drawer, the right
		// icon opens UserSummaryActivity, and the add view asks the contacts fragment for its
		// create-group dialog.
		switch (v.getId()) {
		case R.id.bd_im_chat_layout: {
			setTabSelection(mChatLayout);
			break;
		}
		case R.id.bd_im_contact_layout: {
			setTabSelection(mContactLayout);
			break;
		}
		case R.id.bd_im_left_view: {
			toggleMenu();
			break;
		}
		case R.id.rightIconView: {
			startActivity(new Intent(this, UserSummaryActivity.class));
			break;
		}
		case R.id.bd_im_add_fg_view: {
			addFriendGroup();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long exitTime = 0;

	/**
	 * 按两次返回键退出应用程序
	 */
	@Override
	public void onBackPressed() {
		// An open drawer is closed first. Otherwise a press more than 2000 ms after the last toast
		// shows the toast again, and a second press within that window exits: toast at 10000,
		// press at 11500 gives 1500, so the activity finishes and the process is killed; press at
		// 12500 gives 2500, so the toast shows again.
		if (mMenuDrawer.isMenuVisible()) {
			mMenuDrawer.toggleMenu();
		} else {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(),
						"再按一次离开" + getResources().getString(R.string.app_name),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				getApplication().onTerminate();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	private void addFriendGroup() {
		// The contacts fragment is reached through IMContacterFragment; the add view that leads
		// here is made visible only on the contacts tab.
		ContactsFragment contactsFragment = (ContactsFragment) mContacterFragment.getContactFragment();
		contactsFragment.makeDialogForCreateFg();
	}

	private void setTabSelection(View view) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		switch (view.getId()) {
		case R.id.bd_im_chat_layout:
			// Returning here leaves the transaction uncommitted, so nothing about the screen
			// changes.
			if (mCurActiveView == view) {
				return;
			}
			mChatIconIV
					.setImageResource(R.drawable.bd_im_chat_icon_highlight);
			mChatTV.setTextColor(Color.parseColor("#5ab0f8"));
			mContactIconIV
					.setImageResource(R.drawable.bd_im_contact_icon);
			mContactTV.setTextColor(Color.parseColor("#7c7c7c"));
			if (mContacterFragment != null) {
				transaction.hide(mContacterFragment);
			}
			// A newly created fragment gets full-screen drawer touch; an existing one reports
			// whether the drawer may slide over it.
			boolean hasResideMenu = true;
			if (mChatRecordFragment == null) {
				mChatRecordFragment = new ChatRecordFragment();
				transaction.add(R.id.bd_im_main_content, mChatRecordFragment);
			} else {
				hasResideMenu = mChatRecordFragment.isMenuResideable();
				transaction.show(mChatRecordFragment);
			}
			enableResideMenu(hasResideMenu);
			mTitleTV.setText("聊天");
			mAddFGroupView.setVisibility(View.GONE);
			mTongjiView.setVisibility(View.VISIBLE);
			break;

		case R.id.bd_im_contact_layout:
			if (mCurActiveView == view) {
				return;
			}
			mChatIconIV.setImageResource(R.drawable.bd_im_chat_icon);
			mChatTV.setTextColor(Color.parseColor("#7c7c7c"));
			mContactIconIV
					.setImageResource(R.drawable.bd_im_contact_icon_highlight);
			mContactTV.setTextColor(Color.parseColor("#5ab0f8"));
			if (mChatRecordFragment != null) {
				transaction.hide(mChatRecordFragment);
			}
			// Switch cases share one block, so the variable declared in the chat case is reused
			// here, not redeclared.
			hasResideMenu = true;
			if (mContacterFragment == null) {
				mContacterFragment = new IMContacterFragment();
				transaction.add(R.id.bd_im_main_content, mContacterFragment);
			} else {
				hasResideMenu = mContacterFragment.isMenuResideable();
				transaction.show(mContacterFragment);
			}
			enableResideMenu(hasResideMenu);
			mTitleTV.setText("通讯录");
			mAddFGroupView.setVisibility(View.VISIBLE);
			mTongjiView.setVisibility(View.GONE);
			break;
		}
		mCurActiveView = view;
		// Committing allowing state loss keeps the switch from throwing if it runs after the
		// activity state was saved.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * true lets a touch anywhere open the drawer and enables the menu offset; false limits opening
	 * to an edge swipe and turns the offset off.
	 */
	public void enableResideMenu(boolean enable) {
		if (enable) {
			mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
		} else {
			mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
		}
		mMenuDrawer.setOffsetMenuEnabled(enable);
	}

	private LappManger.IMAuthorizationListener mIMAuthListener = new LappManger.IMAuthorizationListener() {
		@Override
		public void onSuccess() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Skips the rebuild once the activity is finishing, so no fragments are added
					// to a closing screen.
					if (isFinishing()) {
						return;
					}
					// Both fragments are removed and forgotten, so the next setTabSelection
					// creates new ones.
					if (mChatRecordFragment != null) {
						getSupportFragmentManager().beginTransaction()
								.remove(mChatRecordFragment)
								.commitAllowingStateLoss();
						mChatRecordFragment = null;
					}
					if (mContacterFragment != null) {
						getSupportFragmentManager().beginTransaction()
								.remove(mContacterFragment)
								.commitAllowingStateLoss();
						mContacterFragment = null;
					}
					// mCurActiveView is cleared before the call so the same-tab check does not
					// return early; if no tab was ever selected, nothing is rebuilt.
					if (mCurActiveView == mChatLayout) {
						mCurActiveView = null;
						setTabSelection(mChatLayout);
					} else if (mCurActiveView == mContactLayout) {
						mCurActiveView = null;
						setTabSelection(mContactLayout);
					}
				}
			});
		}

		@Override
		public void onError(final int errorCode) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A failed login hides the progress bar and reports the numeric error code in
					// a toast.
					hideProcessBar();
					Toast.makeText(IMMainActivity.this, "登录失败:" + errorCode,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	};

}
