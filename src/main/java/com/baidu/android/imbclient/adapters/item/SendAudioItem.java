/*
 * Builds and fills one chat row for an outgoing voice message, and plays or stops the playing
 * animation on its voice icon. createSendAudioItem reuses the item stored as the tag of a recycled
 * view of this type, or inflates a new row. init writes the duration text and minimum width, then
 * hands the fields shared by sent rows to the parent init. startAnim and stopAnim share
 * mAnimDrawable, so stopAnim stops only an animation that startAnim began.
 */
package com.baidu.android.imbclient.adapters.item;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imsdk.ChatMsg;

/**
 * 聊天界面发出的消息:语音消息项
 *
 */
public class SendAudioItem extends ChatAdapterSendItem {

    public View mConvertView = null;
    public TextView mAudioLengthTxt = null;
    public ImageView mContentIV = null;
    /**
     * Set by startAnim and still held after stopAnim; it is null until the first startAnim, which
     * is why stopAnim checks for null.
     */
    AnimationDrawable mAnimDrawable = null;
    public View mContentView = null;

    public SendAudioItem(Context context, LayoutInflater inflater) {
        mConvertView = inflater.inflate(R.layout.bd_im_chating_send_audio_item, null);
        mAudioLengthTxt = (TextView) mConvertView
                .findViewById(R.id.bd_im_chating_msg_audio_length);
        mContentIV = (ImageView) mConvertView
                .findViewById(R.id.bd_im_chating_msg_content_audio);
        mContentView = mConvertView
                .findViewById(R.id.bd_im_chating_msg_content_layout);
        mHeadView = (ImageView) mConvertView.findViewById(R.id.bd_im_headview);
        mTimeTxt = (TextView) mConvertView.findViewById(R.id.bd_im_chating_time_txt);
        mSendFailView = (ImageView) mConvertView
                .findViewById(R.id.bd_im_chating_msg_send_status);
        mSendStatusLayout = mConvertView
                .findViewById(R.id.bd_im_chating_msg_send_status_layout);
        mSendBar = (ProgressBar) mConvertView
                .findViewById(R.id.bd_im_chating_msg_send_progress);
        // Both the content area and the whole row carry the item as tag, so code holding either
        // view can get the item back; createSendAudioItem reads the row's tag.
        mContentView.setTag(this);
        mConvertView.setTag(this);
    }

    @Override
    public View getConvertView() {
        return mConvertView;
    }

    public void startAnim() {
        // The foreground image is cleared so it does not cover the animation set as background
        // next. The cast below needs that resource to be an animation list.
        mContentIV.setImageDrawable(null);
        mContentIV.setBackgroundResource(R.anim.bd_im_anim_playing_right);
        mAnimDrawable = (AnimationDrawable) mContentIV.getBackground();
        // Not one-shot, so the animation keeps looping until stopAnim is called.
        mAnimDrawable.setOneShot(false);
        if (!mAnimDrawable.isRunning()) {
            mAnimDrawable.start();
        }
    }

    public void stopAnim() {
        if (mAnimDrawable != null && mAnimDrawable.isRunning()) {
            mAnimDrawable.stop();
        }
        // Puts back the static icon and drops the animated background, which reverses what
        // startAnim set up.
        mContentIV.setImageResource(R.drawable.bd_im_speck_right_3);
        mContentIV.setBackgroundDrawable(null);
    }

	@Override
	public View getContentView() {
		return mContentView;
	}
	
	public static SendAudioItem createSendAudioItem(final Context context, final LayoutInflater inflater,
			final ChatMsg chatMsg, final View convertView) {
		// A recycled view is reused only when its tag is this exact item type; a null tag or a row
		// of another type falls through to a new inflation.
		if (convertView != null && convertView.getTag() instanceof SendAudioItem) {
			return (SendAudioItem) convertView.getTag();
		}

		return new SendAudioItem(context, inflater);
	}

    // 初始化
    @Override
    public void init(Context context, ChatMsg chatMsg) {
        final String audioLen = String.format(
                context.getString(R.string.bd_im_audio_length),
                Integer.valueOf(chatMsg.getAudioDuration()));
        mAudioLengthTxt.setText(audioLen);
        final float minWidth = context.getResources().getDimension(
                R.dimen.bd_im_audio_msg_min_width);
        final int width = AdapterUtil.getMinWidth(minWidth,chatMsg.getAudioDuration());
        mContentView.setMinimumWidth(width);
        // Called last, so the parent's shared setup runs after the audio-specific text and width
        // are set.
        super.init(context, chatMsg);
    }
}
