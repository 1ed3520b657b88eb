/*
 * Runs the login sequence: passport login in a web view, then a light-app list fetch, then an IM
 * server login whose outcome arrives through mIMAuthListener and, on success, opens
 * IMMainActivity. If the list fetch fails, a list loaded from disk lets the IM login go ahead. If
 * neither list is available, or the IM login fails, the account is logged out and the error is
 * shown. An instance recreated from saved state is sent to SplashActivity instead.
 */
package com.baidu.android.imbclient.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.dataproxy.DataCallbackListener;
import com.baidu.android.imbclient.jsonbean.req.lapp.LappsInfoReq;
import com.baidu.android.imbclient.jsonbean.resp.lapp.LappsInfoResp;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.service.LappService;
import com.baidu.android.imbclient.ui.widget.ProcessWidget;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiWebView;
import com.baidu.sapi2.shell.listener.AuthorizationListener;

public class LoginActivity extends Activity {

	private SapiWebView sapiWebView;

	private ProcessWidget mProgressDialog;

	private LappService mLappService;

	/**
	 * Every new instance starts true, so any instance restored with saved state takes the redirect
	 * branch in onCreate.
	 */
	private boolean mIsKilled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && mIsKilled) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		} else {
			mIsKilled = false;
			mProgressDialog = new ProcessWidget();
			mLappService = new LappService();
			setContentView(R.layout.bd_im_layout_sapi_webview);
			setupViews();
			// Added in onCreate and removed in onDestroy, so IM results are received even while
			// paused.
			LappManger.getInstance().addIMAuthorizationListener(mIMAuthListener);
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is null when onCreate took the redirect branch.
		if (mProgressDialog != null) {
			mProgressDialog.dismissDialog();
		}
		LappManger.getInstance().removeIMAuthorizationListener(mIMAuthListener);
		super.onDestroy();
	}

	protected void setupViews() {
		sapiWebView = (SapiWebView) findViewById(R.id.sapi_webview);
		sapiWebView.setOnFinishCallback(new SapiWebView.OnFinishCallback() {

			@Override
			public void onFinish() {
				LoginActivity.this.finish();
			}
		});
		sapiWebView.setAuthorizationListener(authorizationListener);
		sapiWebView.loadLogin();
	}

	private void doInitFinish() {
		Intent intent = new Intent(this, IMMainActivity.class);
		startActivity(intent);
		// RESULT_OK is set before finishing so a caller that started this for a result sees
		// success.
		setResult(RESULT_OK);
		finish();
	}

	private AuthorizationListener authorizationListener = new AuthorizationListener() {

		@Override
		public void onSuccess() {
			// Only the progress display is posted to the UI thread; the list request starts
			// immediately from the callback.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mProgressDialog.showProgress(LoginActivity.this);
				}
			});
			onPassportLogin();
		}

		@Override
		public void onFailed(int resultCode, String resultMsg) {
			Toast.makeText(LoginActivity.this,
					String.format("登录失败(%d)", resultCode), Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public boolean onForgetPwd() {
			return false;
		}
	};

	private void onPassportLogin() {
		LappsInfoReq req = new LappsInfoReq();
		req.setUid(SapiAccountManager.getInstance().getSession().uid);
		mLappService.getLappList(req, new DataCallbackListener<LappsInfoResp>() {

			@Override
			public void onError(int errorNo, String errMsg) {
				// A list loaded from disk stands in for the failed fetch and the login continues.
				if (LappManger.getInstance().loadFromDisk()) {
					loginIMServer();
				} else {
					if (SapiAccountManager.getInstance().isLogin()) {
						SapiAccountManager.getInstance().logout();
					}
					mProgressDialog.dismissDialog();
					Toast.makeText(LoginActivity.this, "errorCode:" + errorNo + ";errorMsg:" + errMsg,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onDataCallback(LappsInfoResp response) {
				loginIMServer();
			}

		});
	}

	private void loginIMServer() {
		SapiAccount sa = SapiAccountManager.getInstance().getSession();
		String bduss = sa.bduss;
		// The IM login uses the session's bduss; success or failure is reported to
		// mIMAuthListener.
		LappManger.getInstance().loginLapp(LappManger.UNKNOWN_LAPP_ID, bduss);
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

	private LappManger.IMAuthorizationListener mIMAuthListener = new LappManger.IMAuthorizationListener() {
		@Override
		public void onSuccess() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mProgressDialog.dismissDialog();
					doInitFinish();
				}
			});
		}

		@Override
		public void onError(final int errorCode) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Logging out on failure makes the next try start again from passport login.
					if (SapiAccountManager.getInstance().isLogin()) {
						SapiAccountManager.getInstance().logout();
					}
					mProgressDialog.dismissDialog();
					Toast.makeText(LoginActivity.this, "login errorCode:" + errorCode,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	};

}
