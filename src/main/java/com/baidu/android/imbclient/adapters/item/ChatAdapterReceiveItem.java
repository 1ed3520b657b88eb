/*
 * Base for holders of received-message rows. Subclasses fill the shared time, avatar and name
 * views, expose their root and bubble views, and override init to bind a message.
 */
package com.baidu.android.imbclient.adapters.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.imsdk.ChatMsg;

public abstract class ChatAdapterReceiveItem {
    public TextView mTimeTxt;
    public ImageView mHeadView;

    public TextView mNameView = null;

    public abstract View getConvertView();

    public abstract View getContentView();

    /**
     * The default implementation binds nothing.
     */
    public void init(Context context, ChatMsg msg) {

    }
}
