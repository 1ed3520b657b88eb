/*
 * Shows a single confirmation dialog over any screen, with an HTML message, a submit button that
 * reports to a callback, and an optional cancel button. open dismisses any visible dialog before
 * building a new one on the application context with a system-alert window type, so it does not
 * depend on an activity being alive. Touching outside cannot close it. Submit and cancel both
 * dismiss it, and only submit notifies the listener, after dismissing.
 */
package com.baidu.android.imbclient.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.utils.Utils;

public class ConfirmDialogWidget {

	private static ConfirmDialogWidget sInstance;

	private ConfirmDialog mDialog;

	private ConfirmDialogWidget() {
	}

	public static synchronized ConfirmDialogWidget getInstance() {
		if (sInstance == null) {
			sInstance = new ConfirmDialogWidget();
		}
		return sInstance;
	}

	public void open(Context context, String msg,
			boolean onlyshowSubmit,
			OnOkSelectedListener listener) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new ConfirmDialog(context.getApplicationContext(), msg,
				onlyshowSubmit, listener);
		// An application-context dialog has no activity window token, so its window type is set to
		// system alert before show.
		mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
	}

	public boolean isDialogShowing() {
		if (mDialog != null) {
			return mDialog.isShowing();
		}
		return false;
	}

	private class ConfirmDialog extends Dialog {

		private Context mContext;

		private OnOkSelectedListener mListener;

		private String msg;

		private boolean onlyshowSubmit ;
		
		public ConfirmDialog(Context context, String msg,
				boolean onlyshowSubmit,
				OnOkSelectedListener listener) {
			super(context, R.style.appUpdateDialogStyle);
			mContext = context;
			this.msg = msg;
			this.onlyshowSubmit = onlyshowSubmit;
			mListener = listener;
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.bd_im_confirm_dialog_layout);

			Window dialogWindow = getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = Utils.dip2px(mContext, 333f);
			lp.height = Utils.dip2px(mContext, 236f);
			dialogWindow.setAttributes(lp);

			TextView msgTV = (TextView) findViewById(R.id.msgTV);
			Button btn = (Button) findViewById(R.id.submitBtn);

			// In submit-only mode the cancel button and the separator beside it are hidden,
			// leaving one button.
			if (onlyshowSubmit) {
				findViewById(R.id.cancelBtn).setVisibility(View.GONE);
				findViewById(R.id.bottomVerSepLineView).setVisibility(View.GONE);
			}
			
			// The message is parsed as HTML; a null message shows empty text.
			msgTV.setText(Html.fromHtml(msg == null ? "" : msg));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (mListener != null) {
						mListener.onOkSelected();
					}
				}
			});
			findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	public interface OnOkSelectedListener {
		public void onOkSelected();
	}
}
