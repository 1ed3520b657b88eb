/*
 * Holds the views of a received text row. It reuses a matching holder from convertView or inflates
 * a new row, and init then fills the bubble with either the message text or a short status phrase.
 */
package com.baidu.android.imbclient.adapters.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imsdk.ChatMsg;

public class ReceiveTxtItem extends ChatAdapterReceiveItem {

    public View mConvertView;

    public View mContentView;

    public TextView mContentTxt;

    public ReceiveTxtItem(Context context, LayoutInflater mInflater) {
        mConvertView = mInflater.inflate(R.layout.bd_im_chating_receive_txt_item, null);

        mContentTxt = (TextView) mConvertView.findViewById(R.id.bd_im_chating_msg_content_txt);
        mTimeTxt = (TextView) mConvertView.findViewById(R.id.bd_im_chating_time_txt);
        mHeadView = (ImageView) mConvertView.findViewById(R.id.bd_im_headview);
        mNameView = (TextView) mConvertView.findViewById(R.id.bd_im_user_name);
        mContentView = mConvertView
                .findViewById(R.id.bd_im_chating_msg_content_layout);


        // The tag lets the factory method recognize this holder and reuse it.
        mConvertView.setTag(this);
    }

    public View getConvertView() {
        return mConvertView;
    }

    public View getContentView() {
        return mContentView;
    }

    public static ReceiveTxtItem createReceiveTxtItem(Context context,
            LayoutInflater mInflater, ChatMsg msg, View convertView) {
        ReceiveTxtItem txtItem;
        // A convertView tagged with another holder type is replaced with a fresh inflate.
        if (convertView != null && convertView.getTag() instanceof ReceiveTxtItem) {
            txtItem = (ReceiveTxtItem) convertView.getTag();
        } else {
            txtItem = new ReceiveTxtItem(context, mInflater);
        }

        return txtItem;
    }

    public void init(Context context, ChatMsg msg) {
        // type 0 is plain text; the other types handled here are friend request notices
        if (msg.getMsgType() == 0) {
            mContentTxt.setText(msg.getTextContent());
        } else {
            // The caller flag chooses between the sent-request and confirmed-request phrase, and
            // the success flag appends the success or failure word.
            mContentTxt.setText((msg.getCaller() ? "发送请求" : "确认请求") + (msg.getSucess() ? "成功" : "失败"));
        }
    }
}
