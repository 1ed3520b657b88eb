/*
 * Builds and fills one chat row for an outgoing text message, reusing a recycled row through the
 * item stored in its tag when the row is of this type. init puts either the message text or a
 * short request-result phrase into the content TextView, then calls the parent init for the fields
 * shared by sent rows.
 */
package com.baidu.android.imbclient.adapters.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imsdk.ChatMsg;

/**
 * 聊天界面发出的消息:文本消息项
 *
 */
public class SendTxtItem extends ChatAdapterSendItem{
	
    public TextView mContentTxt = null;
    public View mContentView = null;
    public View mConvertView = null;
	
	public SendTxtItem(Context context, LayoutInflater inflater) {
		mConvertView = inflater.inflate(R.layout.bd_im_chating_send_txt_item, null);
        mSendFailView = (ImageView) mConvertView
                .findViewById(R.id.bd_im_chating_msg_send_status);
        mSendStatusLayout = mConvertView
                .findViewById(R.id.bd_im_chating_msg_send_status_layout);
        mSendBar = (ProgressBar) mConvertView
                .findViewById(R.id.bd_im_chating_msg_send_progress);
        mContentTxt = (TextView) mConvertView.findViewById(R.id.bd_im_chating_msg_content_txt);
        mHeadView = (ImageView) mConvertView.findViewById(R.id.bd_im_headview);
        mTimeTxt = (TextView) mConvertView.findViewById(R.id.bd_im_chating_time_txt);
        mContentView =  mConvertView
                .findViewById(R.id.bd_im_chating_msg_content_layout);
        mConvertView.setTag(this);
	}

	@Override
	public View getConvertView() {
		return mConvertView;
	}
	
	@Override
	public View getContentView() {
		return mContentView;
	}
	
	public static SendTxtItem createSendTxtItem(final Context context, final LayoutInflater inflater,
			final ChatMsg chatMsg, final View convertView) {
		// Any tag that is not a SendTxtItem, including null, leads to a fresh inflation.
		if (convertView != null && convertView.getTag() instanceof SendTxtItem) {
			return (SendTxtItem) convertView.getTag();
		}

		return new SendTxtItem(context, inflater);
	}
	
	// 初始化
	@Override
	public void init(final Context context, final ChatMsg chatMsg) {
		// Type 0 shows the message text. Every other type shows a phrase built from two flags:
		// getCaller picks 发送请求 or 确认请求, and getSucess appends 成功 or 失败, so caller true with
		// success false gives 发送请求失败.
		if (chatMsg.getMsgType() == 0) {
			mContentTxt.setText(chatMsg.getTextContent());
		} else {
			mContentTxt
                    .setText((chatMsg.getCaller() ? "发送请求" : "确认请求")
                            + (chatMsg.getSucess() ? "成功" : "失败"));
		}
		super.init(context,chatMsg);
	}
}
