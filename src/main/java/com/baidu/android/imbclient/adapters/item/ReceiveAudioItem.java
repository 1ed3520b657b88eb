/*
 * Holds the views of a received voice-message row: length text, playback icon and unread dot, plus
 * the shared time, avatar and name views. createReceiveAudioItem reuses the holder tagged on a
 * matching convertView or inflates a new row. init then sets the length label, a bubble width
 * scaled by duration, and the unread dot. startAnim and stopAnim switch the icon between a looping
 * frame animation and a static image during playback.
 */
package com.baidu.android.imbclient.adapters.item;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imsdk.ChatMsg;

public class ReceiveAudioItem extends ChatAdapterReceiveItem {

    public View mConvertView;

    public View mContentView;

    public ImageView mAudioStatus;

    public TextView mAudioLengthTxt;

    public ImageView mContentIV;

    /**
     * Set by startAnim; stays null until playback has started once.
     */
    AnimationDrawable mAnimDrawable;

    public ReceiveAudioItem(Context context, LayoutInflater mInflater, boolean isMsgReaded) {
        mConvertView = mInflater.inflate(R.layout.bd_im_chating_receive_audio_item, null);

        mAudioLengthTxt = (TextView) mConvertView
                .findViewById(R.id.bd_im_chating_msg_audio_length);
        mContentIV = (ImageView) mConvertView
                .findViewById(R.id.bd_im_chating_msg_content_audio);
        mContentView = mConvertView
                .findViewById(R.id.bd_im_chating_msg_content_layout);
        mAudioStatus = (ImageView) mConvertView.findViewById(R.id.bd_im_chating_msg_audio_status);

        // The unread dot is hidden once the message is read. init repeats this check because
        // reused holders serve other messages.
        if (true == isMsgReaded) {
            mAudioStatus.setVisibility(View.INVISIBLE);
        } else {
            mAudioStatus.setVisibility(View.VISIBLE);
        }

        mTimeTxt = (TextView) mConvertView.findViewById(R.id.bd_im_chating_time_txt);
        mHeadView = (ImageView) mConvertView.findViewById(R.id.bd_im_headview);
        mNameView = (TextView) mConvertView.findViewById(R.id.bd_im_user_name);

        // Tagging the bubble as well as the root lets a listener attached to the bubble reach this
        // holder.
        mContentView.setTag(this);
        mConvertView.setTag(this);
    }

    public void startAnim() {
        // Clears the foreground image so the animation set as the background is visible.
        mContentIV.setImageDrawable(null);
        mContentIV.setBackgroundResource(R.anim.bd_im_anim_playing_left);
        mAnimDrawable = (AnimationDrawable) mContentIV.getBackground();

        // Loops until stopAnim; start is skipped if the animation is already running.
        mAnimDrawable.setOneShot(false);
        if (!mAnimDrawable.isRunning()) {
            mAnimDrawable.start();
        }
    }

    public void stopAnim() {
        // The null check covers stopAnim being called before any startAnim.
        if (mAnimDrawable != null) {
            if (mAnimDrawable.isRunning()) {
                mAnimDrawable.stop();
            }
        }
        // Restores the static icon and drops the animation background, undoing startAnim.
        mContentIV.setImageResource(R.drawable.bd_im_speck_left_3);
        mContentIV.setBackgroundDrawable(null);
    }

    @Override
    public View getConvertView() {
        return mConvertView;
    }

    @Override
    public View getContentView() {
        return mContentView;
    }

    public static ReceiveAudioItem createReceiveAudioItem(Context context,
            LayoutInflater mInflater, ChatMsg msg, View convertView) {
        ReceiveAudioItem audioItem;
        // Reuses only a holder of this exact type; a view left from another message type is
        // replaced by a new inflate.
        if (convertView != null && convertView.getTag() instanceof ReceiveAudioItem) {
            audioItem = (ReceiveAudioItem) convertView.getTag();
        } else {
            audioItem = new ReceiveAudioItem(context, mInflater, msg.isMsgRead());
        }

        return audioItem;
    }

    public void init(Context context, ChatMsg msg) {

        String audioLen = String.format(context.getString(R.string.bd_im_audio_length),
                msg.getAudioDuration());

        mAudioLengthTxt.setText(audioLen);

        // 根据语音时长设置内容区最小宽度
        float base = context.getResources().getDimension(R.dimen.bd_im_audio_msg_min_width);
        // For example, a duration of 15 yields twice the base dimension, and a duration of 0
        // yields the base itself.
        int minWidth = AdapterUtil.getMinWidth(base, msg.getAudioDuration());
        mContentView.setMinimumWidth(minWidth);

        if (msg.isMsgRead()) {
            mAudioStatus.setVisibility(View.INVISIBLE);
        } else {
            mAudioStatus.setVisibility(View.VISIBLE);
        }
    }
}
