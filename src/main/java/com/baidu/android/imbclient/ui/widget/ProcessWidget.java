/*
 * Keeps one progress dialog with a login message. showProgress dismisses any visible earlier
 * dialog before replacing the reference, and isShowing and dismissDialog both allow for no dialog
 * yet.
 */
package com.baidu.android.imbclient.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class ProcessWidget {
	private ProgressDialog mProgressDialog;

	public boolean isShowing() {
		return mProgressDialog != null && mProgressDialog.isShowing();
	}

	public void showProgress(Context context) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = ProgressDialog.show(context, "", "登录中...");
	}

	public void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
