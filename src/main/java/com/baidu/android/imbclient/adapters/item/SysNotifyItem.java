/*
 * Builds and fills a chat row for a group notice. Unlike the sent-message rows it has no parent
 * class and no separate content area. createSysNotifyItem reuses a recycled row tagged with this
 * type, and init writes the notice text chosen from the message's notify command.
 */
package com.baidu.android.imbclient.adapters.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imsdk.ChatMsg;

/**
 * 聊天界面发出或收到消息:群组通知消息项
 * 
 */
public class SysNotifyItem {

	public View mConvertView = null;
	public TextView mNotifyContent = null;

	public SysNotifyItem(Context context, LayoutInflater inflater) {
		mConvertView = inflater.inflate(
				R.layout.bd_im_chating_notification_item, null);
		mNotifyContent = (TextView) mConvertView
				.findViewById(R.id.bd_im_group_sys_notify);
		mConvertView.setTag(this);
	}

	public View getConvertView() {
		return mConvertView;
	}

	public View getContentView() {
		// Callers must handle null here, since a notice row has no separate content view.
		return null;
	}

	public static SysNotifyItem createSysNotifyItem(final Context context,
			final LayoutInflater inflater, final ChatMsg chatMsg,
			final View convertView) {
		if (convertView != null
				&& convertView.getTag() instanceof SysNotifyItem) {
			return (SysNotifyItem) convertView.getTag();
		}

		return new SysNotifyItem(context, inflater);
	}

	// 初始化
	public void init(Context context, ChatMsg chatMsg) {
		String notifyContent = null;
		// Command 10 gives a join notice and 11 a leave notice, each starting with getMembersName;
		// any other command leaves notifyContent null.
		switch (chatMsg.getNotifyCmd()) {
		case 10:
			notifyContent = chatMsg.getMembersName() + "加入本群";
			break;
		case 11:
			notifyContent = chatMsg.getMembersName() + "离开本群";
			break;
		default:
			break;

		}
		// For any other command the text is cleared, so a recycled row does not keep an earlier
		// message's text.
		if(!TextUtils.isEmpty(notifyContent)){
			mNotifyContent.setText(notifyContent);
		} else {
			mNotifyContent.setText("");
		}
	}
}
