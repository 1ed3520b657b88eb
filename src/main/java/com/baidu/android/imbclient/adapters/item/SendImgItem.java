/*
 * Builds and fills one chat row for an outgoing image: the thumbnail, the upload progress text,
 * and a cover and an uploading overlay whose visibility follows the message's send state.
 * createSendImgItem reuses the item tagged on a recycled view of this type, or inflates a new row.
 * init first decides overlay visibility. It then shows the thumbnail and sizes both overlays to
 * it, or shows a default loading image when there is no thumbnail. It ends with the parent init
 * for the fields every sent row shares.
 */
package com.baidu.android.imbclient.adapters.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.utils.Utils;
import com.baidu.android.imsdk.ChatMsg;

/**
 * 聊天界面发出的消息:图片消息项
 *
 */
public class SendImgItem extends ChatAdapterSendItem{
	
    public View mUploadingView = null;
    private View mCoverView = null;
    private TextView mProgressTV = null;
    public ImageView mContentImg = null;
    public View mContentView = null;
    public View mConvertView = null;
    
    public SendImgItem(Context context, LayoutInflater inflater) {
    	mConvertView = inflater.inflate(R.layout.bd_im_chating_send_img_item, null);
        mUploadingView = mConvertView.findViewById(R.id.uploadingLayout);
        mCoverView = mConvertView.findViewById(R.id.coverView);
        mProgressTV = (TextView) mConvertView.findViewById(R.id.progressTV);
        mContentImg = (ImageView) mConvertView
                .findViewById(R.id.bd_im_chating_msg_content_img);
        mHeadView = (ImageView) mConvertView.findViewById(R.id.bd_im_headview);
        mTimeTxt = (TextView) mConvertView.findViewById(R.id.bd_im_chating_time_txt);
        mContentView =  mConvertView
                .findViewById(R.id.bd_im_chating_msg_content_layout);
        mSendFailView = (ImageView) mConvertView
                .findViewById(R.id.bd_im_chating_msg_send_status);
        mSendStatusLayout = mConvertView
                .findViewById(R.id.bd_im_chating_msg_send_status_layout);
        mSendBar = (ProgressBar) mConvertView
                .findViewById(R.id.bd_im_chating_msg_send_progress);
        // Only the row, not the content view, carries the item as tag; createSendImgItem reads it
        // back from there.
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

	public static SendImgItem createSendImgItem(final Context context, final LayoutInflater inflater,
			final ChatMsg chatMsg, final View convertView) {
		if (convertView != null && convertView.getTag() instanceof SendImgItem) {
			return (SendImgItem) convertView.getTag();
		}

		return new SendImgItem(context, inflater);
	}
	
	@Override
	public void init(final Context context, final ChatMsg chatMsg) {
		// A message being resent never shows the overlays, whatever its progress or status.
		if (chatMsg.isReSend()) {
			mUploadingView.setVisibility(View.GONE);
			mCoverView.setVisibility(View.GONE);
		} else {
			// The progress text changes only for values strictly between 0 and 100, so 45 gives
			// "45%". At 0, at 100 or outside that range, the TextView keeps the text it already
			// had.
			if (chatMsg.getProgress() > 0 && chatMsg.getProgress() < 100) {
				mProgressTV.setText(String.valueOf(chatMsg.getProgress()) + "%");
			}

			// Success is checked before status. With status 1 the overlays show and with 2 they
			// hide; with any other status their visibility stays as it was on this view.
			if (chatMsg.isMsgSendSuccess()) {
				mUploadingView.setVisibility(View.GONE);
				mCoverView.setVisibility(View.GONE);
			} else if (chatMsg.getStatus() == 1) {
				mUploadingView.setVisibility(View.VISIBLE);
				mCoverView.setVisibility(View.VISIBLE);
			} else if (chatMsg.getStatus() == 2) {
				mUploadingView.setVisibility(View.GONE);
				mCoverView.setVisibility(View.GONE);
			}
		}

		if (chatMsg.getImgThumbnail() != null) {
			mContentImg.setImageBitmap(chatMsg.getImgThumbnail());
			final int imageWidth = chatMsg.getImgThumbnail().getWidth();
			final int imageHeight = chatMsg.getImgThumbnail().getHeight();
			// Upper limits for the displayed height and width, taken from Utils.dip2px for 118 and
			// 68.
			mContentImg.setMaxHeight(Utils.dip2px(context, 118));
			mContentImg.setMaxWidth(Utils.dip2px(context, 68));
			// The image view's size as currently laid out; it becomes the overlay size when the
			// thumbnail is small.
			final int contentHeight = mContentImg.getHeight();
			final int contentWidth = mContentImg.getWidth();
			final int minWidth = Utils.dip2px(context, 46);
			final int minHeight = Utils.dip2px(context, 46);
			// The overlays match the bitmap's own pixel size only when both sides reach the
			// minimum. A thumbnail below the minimum on either side, such as one that is wide
			// enough but too short, gets the image view's current size instead.
			if (imageWidth >= minWidth && imageHeight >= minHeight) {
				mCoverView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight));
				mUploadingView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth,
						imageHeight));
			} else {
				mCoverView.setLayoutParams(new RelativeLayout.LayoutParams(contentWidth, contentHeight));
				mUploadingView.setLayoutParams(new RelativeLayout.LayoutParams(contentWidth,
						contentHeight));
			}
		} else {
			// With no thumbnail, the overlay layout params are left as they were.
			mContentImg.setImageResource(R.drawable.bd_im_loading_default);
		}
		super.init(context, chatMsg);
	}
}
