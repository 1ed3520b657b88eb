/*
 * Builds a side menu that lists the light apps held by LappManger, highlights the one currently
 * logged in, and shows the account's display name and avatar along with settings and logout
 * entries. Picking a different light app logs out of IM and then logs into the chosen one. Logout
 * from the menu signs out of both the account and IM and closes the activity. Both flows race an
 * asynchronous IM logout callback against an 800 ms handler message: whichever runs first does the
 * work and consumes the pending message, so the other does nothing. mCurLogLappId is shared
 * between the authorization listener, which refreshes it, and the adapter, which reads it to pick
 * each row's background.
 */
package com.baidu.android.imbclient.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.imbclient.BClientApplication;
import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.jsonbean.resp.lapp.LappsInfoResp;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.ui.activities.IMMainActivity;
import com.baidu.android.imbclient.ui.activities.LoginActivity;
import com.baidu.android.imbclient.ui.activities.SettingActivity;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.ILoginListener;
import com.baidu.android.imsdk.IMManager;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.shell.callback.GetUserInfoCallBack;
import com.baidu.sapi2.shell.response.GetUserInfoResponse;

import java.util.List;

public class LightAppFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView mLappListView;

	private ImageView mAvatarIV;

	private TextView mUserNameTV;

	private MyAdapter mAdapter;

	private View mSettingView;

	private View mLogoutView;

	/**
	 * Kept as a string so getView can compare it with each item's string id; mIMAuthListener
	 * refreshes it.
	 */
	private String mCurLogLappId; // 当前登录的lappid

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bd_im_lightapp_fragment, null);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		mAvatarIV = (ImageView) v.findViewById(R.id.bd_im_avatar);
		mUserNameTV = (TextView) v.findViewById(R.id.bd_im_user_name);
		mLappListView = (ListView) v.findViewById(R.id.bd_im_lightapp);
		mSettingView = v.findViewById(R.id.bd_im_setting_layout);
		mLogoutView = v.findViewById(R.id.bd_im_logout_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast means this fragment only works when hosted by IMMainActivity; a finishing host
		// skips all setup, so no adapter, click listeners or authorization listener are attached.
		IMMainActivity activity = (IMMainActivity) getActivity();
		if (activity.isFinishing()) {
			return;
		}
		// A null list is ignored by setDatas, so the menu then shows no rows.
		List<LappsInfoResp.LappsInfoRespData> datas = LappManger.getInstance().getLapps();
		mCurLogLappId = String.valueOf(LappManger.getInstance()
				.getCurLogLappId());
		mSettingView.setOnClickListener(this);
		mLogoutView.setOnClickListener(this);
		mAdapter = new MyAdapter(getActivity());
		mAdapter.setDatas(datas);
		mLappListView.setAdapter(mAdapter);
		mLappListView.setOnItemClickListener(this);
		// Logged-in users get the session name at once and the avatar later from an asynchronous
		// user-info request keyed by the session's bduss; logged-out users get a blank name and no
		// avatar request.
		if (SapiAccountManager.getInstance().isLogin()) {
			mUserNameTV.setText(SapiAccountManager.getInstance().getSession().displayname);
			SapiAccountManager.getInstance().getAccountService().getUserInfo(new GetUserInfoCallBack() {

				@Override
				public void onBdussInvalid() {

				}

				@Override
				public void onFinish() {

				}

				@Override
				public void onSuccess(GetUserInfoResponse response) {
					// Only a non-empty portrait address is loaded; a null response, an invalid
					// bduss or a network failure leaves the avatar unchanged.
					if (response != null) {
						if (!TextUtils.isEmpty(response.portrait)) {
							String url = response.portrait;
							BClientApplication.getImageLoader().displayImage(url, mAvatarIV, BClientApplication.getImageOptions());
						}
						return;
					}
				}

				@Override
				public void onNetworkFailed() {
				}

				// A system error falls back to a fixed default portrait address instead of leaving
				// the view blank.
				@Override
				public void onSystemError(int errorCode) {
					BClientApplication.getImageLoader().displayImage("http://tb.himg.baidu.com/sys/portraitn/item/", mAvatarIV, BClientApplication.getImageOptions());
				}

			}, SapiAccountManager.getInstance().getSession().bduss);
		} else {
			mUserNameTV.setText("");
		}

		// Registered only after mAdapter exists, because the listener calls notifyDataSetChanged
		// on it; onDestroyView removes it again.
		LappManger.getInstance().addIMAuthorizationListener(mIMAuthListener);
	}

	@Override
	public void onDestroyView() {
		LappManger.getInstance().removeIMAuthorizationListener(mIMAuthListener);
		super.onDestroyView();
	}

	/**
	 * After a successful light-app login, re-reads the current id and redraws the rows so the
	 * highlight moves; errors are only logged.
	 */
	private LappManger.IMAuthorizationListener mIMAuthListener = new LappManger.IMAuthorizationListener() {

		@Override
		public void onSuccess() {
			// Posting to the UI thread keeps the field write and the adapter refresh on the thread
			// that runs getView.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCurLogLappId = String.valueOf(LappManger.getInstance()
							.getCurLogLappId());
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onError(int errorCode) {
			Log.e("LightAppFragment", "login failed:" + errorCode);
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bd_im_setting_layout:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.bd_im_logout_layout:
			doLogout();
			break;
		}
	}

	/**
	 * Signs out of the account if logged in, opens the login screen, then starts the IM logout. A
	 * successful callback clears IM data and finishes the activity only while the 800 ms message
	 * is still pending, removing it first; otherwise mLogoutHandler does the same when the timer
	 * fires, so a failed or slow logout still closes the screen.
	 */
	private void doLogout() {
		if (SapiAccountManager.getInstance().isLogin()) {
			SapiAccountManager.getInstance().logout();
		}
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);

		IMManager.logout(getActivity(), new ILoginListener() {

			@Override
			public void onLoginResult(int errorCode, ChatUser user) {

			}

			@Override
			public void onLogoutResult(int errorCode, String errorMsg) {
				// A failed logout does nothing here and leaves the timeout message to close the
				// activity.
				if (0 == errorCode){
	                if (mLogoutHandler.hasMessages(0)){
	                    mLogoutHandler.removeMessages(0);
	                    IMManager.clear(getActivity());
	                    // 退出应用
	                    getActivity().finish();
	                }
				}
			}

		});
		// Queued after the logout call; if the callback has already run by then, it found no
		// message and skipped, and this timer still closes the activity.
		Message msg = mLogoutHandler.obtainMessage(0);
		mLogoutHandler.sendMessageDelayed(msg, 800L);
	}

	/**
	 * Timeout path for doLogout: clears IM data and finishes the host activity, and also drops any
	 * pending re-login message on mHandler.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mLogoutHandler = new Handler() {
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			mHandler.removeMessages(0);
            IMManager.clear(getActivity());
			//退出应用
			getActivity().finish();
		}
	};

	/**
	 * Without a login, the click opens the login screen and finishes the activity. With a login,
	 * it closes the menu and switches apps only if the item's id differs from the current light
	 * app's. For example, current 12 and clicked "15" compare unequal, so IM logs out and 15 is
	 * logged into. Clicking the already active app just closes the menu.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final LappsInfoResp.LappsInfoRespData data = (LappsInfoResp.LappsInfoRespData) parent
				.getItemAtPosition(position);

		if (SapiAccountManager.getInstance().isLogin()) {
			IMMainActivity activity = (IMMainActivity) getActivity();
			activity.toggleMenu();
			if (!String.valueOf(LappManger.getInstance().getCurLogLappId())
					.equals(data.getId())) {
				IMManager.logout(getActivity(), new ILoginListener() {

					@Override
					public void onLoginResult(int errorCode, ChatUser user) {

					}

					@Override
					public void onLogoutResult(int errorCode, String errorMsg) {
							// The error code is ignored here. Whichever of this callback and the
							// 800 ms message comes first removes the pending message and re-logs
							// in, so the switch happens once.
							if (mHandler.hasMessages(0)){
								mHandler.removeMessages(0);
								clearAndReLogin(data.getId());
							}
					}

				});

				Message msg = new Message();
				msg.what = 0;
				// The target id travels in obj so the fallback handler knows which app was picked.
				msg.obj = data.getId();
				mHandler.sendMessageDelayed(msg, 800L);
			}

		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
		}
	}

	/**
	 * Fallback path for a light-app switch; consuming the message makes a later logout callback
	 * find none pending and skip.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg){
			mHandler.removeMessages(0);
			String lappId = (String) msg.obj;
			clearAndReLogin(lappId);
		}
	};

	/**
	 * Parses the id first, so a non-numeric id throws before IM data is cleared. It then clears IM
	 * state, has the application register its listeners again, and logs into the light app with
	 * the session's bduss. Any exception along the way is logged and swallowed, so the switch
	 * stops at that step.
	 */
	private void clearAndReLogin(String lappId) {
		try {
			long lappIdNum = Long.parseLong(lappId);
			IMManager.clear(getActivity());

			BClientApplication application = (BClientApplication) getActivity().getApplication();
			if (application != null) {
				application.registerListener();
			}
			SapiAccount account = SapiAccountManager.getInstance().getSession();
			String accessToken = account.bduss;
			LappManger.getInstance().loginLapp(lappIdNum, accessToken);
		} catch (Exception e) {
			Log.e("LightAppFragment", "clearAndReLogin", e);
		}
	}

	/**
	 * Row views cached in each row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private View itemView;
		private ImageView lappIconIV;
		private TextView lappNameTV;
		private TextView badgeTV;
	}

	/**
	 * Adapter over the list passed to setDatas, holding that same list rather than a copy; item
	 * ids are just positions.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private List<LappsInfoResp.LappsInfoRespData> mDatas;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setDatas(List<LappsInfoResp.LappsInfoRespData> datas) {
			if (datas != null) {
				mDatas = datas;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mDatas == null ? 0 : mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			// The position must be within the list's range, and getView assumes the returned item
			// is non-null.
			return mDatas == null ? null : mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bd_im_lightapp_item,
						null);
				holder.itemView = convertView.findViewById(R.id.menuItemView);
				holder.lappIconIV = (ImageView) convertView
						.findViewById(R.id.bd_im_lightapp_head);
				holder.lappNameTV = (TextView) convertView
						.findViewById(R.id.bd_im_lightapp_name);
				holder.badgeTV = (TextView) convertView
						.findViewById(R.id.bd_im_lightapp_badge);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LappsInfoResp.LappsInfoRespData data = (LappsInfoResp.LappsInfoRespData) getItem(position);
			holder.lappNameTV.setText(data.getName());
			BClientApplication.getImageLoader().displayImage(data.getLogo(), holder.lappIconIV, BClientApplication.getImageOptions());

			// Both branches set a color because recycled rows keep the previous row's background;
			// "#00000000" is fully transparent.
			if (mCurLogLappId != null && mCurLogLappId.equals(data.getId())) {
				holder.itemView.setBackgroundColor(Color.parseColor("#303030"));
			} else {
				holder.itemView.setBackgroundColor(Color.parseColor("#00000000"));
			}
			// 小红点
			holder.badgeTV.setVisibility(View.GONE);
			return convertView;
		}
	}
}
