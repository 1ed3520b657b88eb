/*
 * Holds the views of a received image row and binds an image message. A progress bar shows only
 * while loading is partly done. A thumbnail is shown with size limits chosen by its shape, or a
 * placeholder when no thumbnail is present yet. The factory method reuses a matching holder from
 * convertView before inflating a new row.
 */
package com.baidu.android.imbclient.adapters.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.utils.Utils;
import com.baidu.android.imsdk.ChatMsg;

public class ReceiveImgItem extends ChatAdapterReceiveItem {

    public View mConvertView;

    public View mContentView;

    public ImageView mContentImg;

    public ProgressBar mProgressBar;

    public ReceiveImgItem(Context context, LayoutInflater mInflater) {
        mConvertView = mInflater.inflate(R.layout.bd_im_chating_receive_img_item, null);

        mProgressBar = (ProgressBar) mConvertView.findViewById(R.id.bd_im_chating_progress);
        mContentImg = (ImageView) mConvertView.findViewById(R.id.bd_im_chating_msg_content_img);

        mContentView = mConvertView
                .findViewById(R.id.bd_im_chating_msg_content_layout);
        mTimeTxt = (TextView) mConvertView.findViewById(R.id.bd_im_chating_time_txt);
        mHeadView = (ImageView) mConvertView.findViewById(R.id.bd_im_headview);
        mNameView = (TextView) mConvertView.findViewById(R.id.bd_im_user_name);

        mConvertView.setTag(this);
    }

    public View getConvertView() {
        return mConvertView;
    }

    public View getContentView() {
        return mContentView;
    }

    public void showProcessBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProcessBar() {
        // Uses INVISIBLE, which keeps the bar's space, while init hides it with GONE.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    public static ReceiveImgItem createReceiveImgItem(Context context, LayoutInflater mInflater,
            ChatMsg msg, View convertView) {
        ReceiveImgItem imgItem;
        // Only a holder of this exact type is reused.
        if (convertView != null && convertView.getTag() instanceof ReceiveImgItem) {
            imgItem = (ReceiveImgItem) convertView.getTag();
        } else {
            imgItem = new ReceiveImgItem(context, mInflater);
        }

        return imgItem;
    }

    public void init(Context context, ChatMsg msg) {

        // Visible only for progress strictly between 0 and 100; both 0 and 100 hide the bar.
        if (msg.getProgress() > 0 && msg.getProgress() < 100) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }

        if (msg.getImgThumbnail() != null) {
            mContentImg.setImageBitmap(msg.getImgThumbnail());
            int width = msg.getImgThumbnail().getWidth();
            int height = msg.getImgThumbnail().getHeight();

            // Every thumbnail is given at least 46 dp in each direction.
            mContentImg.setMinimumHeight(Utils.dip2px(context, 46));
            mContentImg.setMinimumWidth(Utils.dip2px(context, 46));
            // Images taller than wide are capped at 68×118 dp; for example, a 300×600 thumbnail
            // takes this branch. Square or wide images, such as 600×600, are capped at 124×124.
            if (width < height) { //长图
                mContentImg.setMaxHeight(Utils.dip2px(context, 118));
                mContentImg.setMaxWidth(Utils.dip2px(context, 68));
            } else {
                mContentImg.setMaxHeight(Utils.dip2px(context, 124));
                mContentImg.setMaxWidth(Utils.dip2px(context, 124));
            }

        } else {
            // With no thumbnail the placeholder is shown, and the size limits keep whatever values
            // the reused view last had.
            mContentImg.setImageResource(R.drawable.bd_im_loading_default);
        }
    }
}
