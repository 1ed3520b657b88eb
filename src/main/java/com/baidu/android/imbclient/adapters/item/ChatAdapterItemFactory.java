/*
 * Chooses and prepares the row holder for a chat message. The send and receive paths switch on the
 * message type to pick a text, image or audio holder, reusing the one tagged on convertView when
 * it matches, then call init so the holder shows this message. Types other than 0, 1, 2, 5 and 6
 * produce null, which callers must handle. One shared instance serves all callers.
 */
package com.baidu.android.imbclient.adapters.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.baidu.android.imsdk.ChatMsg;

public class ChatAdapterItemFactory {

    /**
     * Declared volatile so a thread that reads a non-null instance sees it fully built.
     */
    private static volatile ChatAdapterItemFactory mInstance;

    public static ChatAdapterItemFactory getInstance(Context context) {

        // The lock is taken on every call, not only the first, so the null check and the creation
        // cannot interleave between threads.
        synchronized (ChatAdapterItemFactory.class) {
            if (mInstance == null) {
                mInstance = new ChatAdapterItemFactory();
            }
        }
        return mInstance;
    }

    public ChatAdapterSendItem getSendItem(Context context, LayoutInflater mInflater, ChatMsg msg,
            View convertView) {
        ChatAdapterSendItem sendItem = null;
        // Types 0, 5 and 6 share the text holder, 1 maps to image and 2 to audio; any other type
        // leaves sendItem null.
        switch (msg.getMsgType()) {
            // text and the friend add/delete notices are shown as text
            case 0:
            case 5:
            case 6:
                sendItem = SendTxtItem
                        .createSendTxtItem(context, mInflater, msg, convertView);
                break;
            case 1:
                sendItem = SendImgItem.createSendImgItem(context, mInflater, msg, convertView);
                break;
            case 2:
                sendItem = SendAudioItem.createSendAudioItem(context, mInflater, msg, convertView);
                break;
            default:
                break;
        }

        if (sendItem != null) {
            // init binds the message and, for send items, updates the send-status views; a reused
            // holder keeps its old content until this runs.
            sendItem.init(context, msg);
        }

        return sendItem;
    }

    public ChatAdapterReceiveItem getReceiveItem(Context context, LayoutInflater mInflater,
            ChatMsg msg, View convertView) {
        ChatAdapterReceiveItem receiveItem = null;
        // Uses the same type mapping as the send path.
        switch (msg.getMsgType()) {
            case 0:
            case 5:
            case 6:
                receiveItem = ReceiveTxtItem.createReceiveTxtItem(context, mInflater, msg,
                        convertView);
                break;

            case 1:
                receiveItem = ReceiveImgItem.createReceiveImgItem(context, mInflater, msg,
                        convertView);
                break;

            case 2:
                receiveItem = ReceiveAudioItem.createReceiveAudioItem(context, mInflater, msg,
                        convertView);
                break;

            default:
                break;
        }

        if (receiveItem != null) {
            receiveItem.init(context, msg);
        }

        return receiveItem;
    }

    public SysNotifyItem getSysNotifyItem(Context context, LayoutInflater mInflater, ChatMsg msg,
            View convertView) {
        // System notices use one holder type whatever the message type.
        SysNotifyItem sysNotifyItem = SysNotifyItem.createSysNotifyItem(
                context, mInflater,msg, convertView);
        if (sysNotifyItem != null) {
            sysNotifyItem.init(context, msg);
        }

        return sysNotifyItem;
    }
}
