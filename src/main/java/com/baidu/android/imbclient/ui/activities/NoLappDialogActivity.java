/*
 * Full-screen dialog shown when the user has no light apps. Its button or the back key sets
 * RESULT_OK, which makes IMMainActivity finish, then logs out of the account and the IM SDK and
 * opens LoginActivity. The activity finishes by one of two paths: a successful logout callback
 * while the fallback message is pending, or that message firing after 800 ms. Each path removes
 * the pending message, so only one runs the clear and finish.
 */
package com.baidu.android.imbclient.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.baidu.android.imbclient.R;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.ILoginListener;
import com.baidu.android.imsdk.IMManager;
import com.baidu.sapi2.SapiAccountManager;

public class NoLappDialogActivity extends Activity implements View.OnClickListener {

	private View mToLoginView;
	private boolean mIsKilled = true;

	@SuppressLint("HandlerLeak") 
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mHandler.removeMessages(0);
			IMManager.clear(NoLappDialogActivity.this);
			finish();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance is sent to SplashActivity, as in LoginActivity.
		if (savedInstanceState != null && mIsKilled) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		} else {
			mIsKilled = false;
			setContentView(R.layout.bd_im_nolapp_layout);
			getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			mToLoginView = findViewById(R.id.tologinBtn);
			mToLoginView.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tologinBtn: {
			doBack();
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The back key is consumed, returning true, so the default finish is replaced by the
		// logout path; other keys keep default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void doBack() {
		// The result is set before finishing so IMMainActivity's request 1000 receives RESULT_OK.
		setResult(Activity.RESULT_OK);
		doLogout();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing() && mIsKilled) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isFinishing() && mIsKilled) {
		}
	}
	
	public void doLogout() {
		if (SapiAccountManager.getInstance().isLogin()) {
			SapiAccountManager.getInstance().logout();
		}
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		IMManager.logout(this, new ILoginListener() {
			
			@Override
			public void onLogoutResult(int errorCode, String errorMsg) {
				if (errorCode == 0) {
					// A pending message means the fallback has not run yet; a non-zero code leaves
					// finishing to the fallback.
					if (mHandler.hasMessages(0)) {
						mHandler.removeMessages(0);
						IMManager.clear(NoLappDialogActivity.this);
						finish();
					}
				}
			}
			
			@Override
			public void onLoginResult(int errorCode, ChatUser user) {}
		});
		// Fallback: clear and finish if the logout callback does not arrive in time
		Message msg = mHandler.obtainMessage(0);
		mHandler.sendMessageDelayed(msg, 800);
	}

}
