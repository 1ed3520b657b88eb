/*
 * Base for holders of sent-message rows. Its init shows the send-state indicators for a message,
 * and subclasses may extend it.
 */
package com.baidu.android.imbclient.adapters.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.android.imsdk.ChatMsg;

public abstract class ChatAdapterSendItem {

    public View mSendStatusLayout;
    public ImageView mSendFailView;
    public ProgressBar mSendBar;
    public TextView  mTimeTxt;
    public ImageView mHeadView;
    
    public abstract View getConvertView();

    public abstract View getContentView();

    /**
     * Sent messages hide the status area with INVISIBLE, which keeps its space. Otherwise, status
     * 2 shows the fail icon, and status 1 shows the progress bar, except that image messages (type
     * 1) show it only while resending. Any other status leaves the fail icon and the bar as the
     * reused view had them.
     */
    public void setSendStatus(ChatMsg msg) {

        if (msg.isMsgSendSuccess()) {
            mSendStatusLayout.setVisibility(View.INVISIBLE);
        } else {
            mSendStatusLayout.setVisibility(View.VISIBLE);
            // status 2: send failed, status 1: sending
            if (msg.getStatus() == 2) {
                mSendFailView.setVisibility(View.VISIBLE);
                mSendBar.setVisibility(View.GONE);
            } else if (msg.getStatus() == 1) {
                mSendFailView.setVisibility(View.GONE);
                if (msg.getMsgType() == 1) {
                    if (msg.isReSend()) {
                        mSendBar.setVisibility(View.VISIBLE);
                    } else {
                        mSendBar.setVisibility(View.GONE);
                    }
                } else {
                    mSendBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void init(Context context, ChatMsg msg) {
        setSendStatus(msg);
    }
}
