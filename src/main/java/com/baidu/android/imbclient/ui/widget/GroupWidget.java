/*
 * Shows one dialog for naming a group: creating a new one with an empty field, or renaming one
 * with the old name filled in. Both entry points dismiss any visible dialog and build a fresh one
 * on a shared, eagerly created instance. The dialog trims the typed name. An empty result shows an
 * error tip and keeps the dialog open; otherwise it dismisses and passes the trimmed name to the
 * listener. Cancel just dismisses without a callback.
 */
package com.baidu.android.imbclient.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.utils.Utils;

public class GroupWidget {

	private static GroupWidget sInstance = new GroupWidget();

	private ConfirmDialog mDialog;

	private GroupWidget() {
	}

	public static GroupWidget getInstance() {
		return sInstance;
	}

	public void showCreateNew(Context context, GroupWidgetListener listener) {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		mDialog = new ConfirmDialog(context, "添加分组", "", listener);
		mDialog.show();
	}

	public void showModifyGroup(Context context, String oldgroupName, GroupWidgetListener listener) {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		mDialog = new ConfirmDialog(context, "修改分组", oldgroupName, listener);
		mDialog.show();
	}

	private class ConfirmDialog extends Dialog {

		private Context mContext;

		private GroupWidgetListener mListener;

		private String mTitle;

		private String mGroupName;

		private EditText nameET;

		public ConfirmDialog(Context context, String title, String groupName,
				GroupWidgetListener listener) {
			super(context, R.style.appUpdateDialogStyle);
			mContext = context;
			mListener = listener;
			mTitle = title;
			mGroupName = groupName;
			// A null name becomes an empty string, so setText and the cursor placement in onCreate
			// never see null.
			if (mGroupName == null) {
				mGroupName = "";
			}
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.bd_im_create_fg_dialog);

			Window dialogWindow = getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = Utils.dip2px(mContext, 282f);
			lp.height = Utils.dip2px(mContext, 236f);
			dialogWindow.setAttributes(lp);

			final Button btn = (Button) findViewById(R.id.submitBtn);
			final TextView tips;
			TextView titleTV = (TextView) findViewById(R.id.titleTV);
			nameET =  (EditText) findViewById(R.id.bd_im_fg_name);
			tips = (TextView) findViewById(R.id.bd_im_error_tip);

			tips.setText("");
			titleTV.setText(mTitle);
			nameET.setText(mGroupName);
			// Puts the cursor after the last character; for example, an old name of 4 characters
			// places it at index 4.
			nameET.setSelection(mGroupName.length());

			nameET.setFocusable(true);
			nameET.setFocusableInTouchMode(true);
			nameET.requestFocus();
			
			// Clearing these flags and requesting a visible soft input state makes the keyboard
			// open with the dialog, panning the window instead of resizing it.
			dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
			WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Example: "  Friends " submits "Friends", while "   " trims to empty, shows
					// the tip and leaves the dialog open.
					String text = nameET.getText().toString().trim();
					if (TextUtils.isEmpty(text)) {
						tips.setText("分组组名不能为空");
					} else {
						dismiss();
						if (mListener != null) {
							mListener.onSubmit(text);
						}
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

	/**
	 * Receives the trimmed, non-empty name when submit is pressed.
	 */
	public interface GroupWidgetListener {
		public void onSubmit(String groupName);
	}

}
