/*
 * Shows one small dialog at a time that closes itself three seconds after appearing. A single
 * shared instance holds the current dialog, and show dismisses any visible one before building a
 * new one. The show listener posts a dismiss task on mHandler, and the dismiss listener removes
 * it, so closing early, such as by a touch outside, cancels the pending timer. mHandler is bound
 * to the looper of the thread that first calls getInstance.
 */
package com.baidu.android.imbclient.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.utils.Utils;

public class AudioChatErrorDialogWidget {

	private static AudioChatErrorDialogWidget sInstance;

	private AutoCloseDialog mDialog;

	private Handler mHandler = new Handler();

	private Runnable mDismissRunnable = new Runnable() {

		@Override
		public void run() {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}

		}
	};

	private AudioChatErrorDialogWidget() {

	}

	public static synchronized AudioChatErrorDialogWidget getInstance() {
		if (sInstance == null) {
			sInstance = new AudioChatErrorDialogWidget();
		}
		return sInstance;
	}

	public void show(Context context) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new AutoCloseDialog(context);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				// The three-second timer starts when the window actually appears, not when show is
				// called.
				mHandler.postDelayed(mDismissRunnable, 3000L);
			}
		});

		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mHandler.removeCallbacks(mDismissRunnable);
			}
		});
		mDialog.show();
	}

	public boolean isDialogShowing() {
		if (mDialog != null) {
			return mDialog.isShowing();
		}
		return false;
	}

	private class AutoCloseDialog extends Dialog {

		private Context mContext;

		public AutoCloseDialog(Context context) {
			super(context, R.style.AudioChatErrorDialogStyle);
			mContext = context;
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.bd_im_audio_too_short_dialog_layout);

			Window dialogWindow = getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// Fixed 166 dp square window, converted to pixels for this device's density.
			lp.width = Utils.dip2px(mContext, 166f);
			lp.height = Utils.dip2px(mContext, 166f);
			dialogWindow.setAttributes(lp);

		}
	}
}
