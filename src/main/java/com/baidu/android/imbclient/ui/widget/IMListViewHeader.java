/*
 * Shows a pull-to-refresh header above a list: an inflated container that starts at height 0 holds
 * an arrow, a hint text and a frame-animated progress image. The owning list resizes it with
 * setVisiableHeight and moves it through the normal, ready and refreshing states with setState,
 * which swaps the arrow and the progress image, rotates the arrow and sets the hint. The progress
 * frames spin only between startRotateProgressBar and stopRotateProgressBar, independent of the
 * state.
 */
package com.baidu.android.imbclient.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.imbclient.R;

public class IMListViewHeader extends LinearLayout {
	public Context mContext;
	
	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_REFRESHING = 2;

	private int mState = STATE_NORMAL;

	private ImageView mArrowImageView;
	private TextView mHintTextView;
	private LinearLayout mContainer;
	private ImageView mProgressBar;
	private final int ROTATE_ANIM_DURATION = 180;

	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;

	AnimationDrawable animatationDrawable;
	
	public IMListViewHeader(Context context) {
		super(context);
		this.mContext = context;
		initView(context);
	}

	public IMListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView(context);
	}

	private void initView(Context context) {
		// 顶部刷新控件容器：高度一开始设置为0会默认隐藏它
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, 0);
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.bd_im_listview_header, null);
		addView(mContainer, lp);
		// Bottom gravity keeps the content against the bottom edge, so as the height grows from 0
		// its lower part shows first.
		setGravity(Gravity.BOTTOM);

		mArrowImageView = (ImageView) findViewById(R.id.bd_im_listview_header_arrow);
		mHintTextView = (TextView) findViewById(R.id.bd_im_listview_header_hint_textview);
		mProgressBar = (ImageView) findViewById(R.id.bd_im_listview_header_progressbar);

		// 向上旋转的动画
		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		// fillAfter keeps the arrow at its final angle once each 180 ms rotation ends, so it stays
		// flipped while the header is ready.
		mRotateUpAnim.setFillAfter(true);

		// 向下旋转的动画
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(true);

		// This cast throws unless the progress image's drawable is an AnimationDrawable.
		animatationDrawable = (AnimationDrawable) mProgressBar.getDrawable();
	}

	public void setState(int state) {
		// A repeated state returns here, so the arrow animation is not restarted and the hint is
		// not reset.
		if (state == mState) {
			return;
		}

		if (state ==  STATE_REFRESHING) { // 显示进度
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else { // 显示箭头图片
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
		}

		switch (state) {
		case STATE_NORMAL:
			// Only the ready-to-normal change rotates the arrow back down; coming from refreshing,
			// any leftover rotation is cleared so the arrow shows upright.
			if (mState == STATE_READY) {
				mArrowImageView.startAnimation(mRotateDownAnim);
			}
			if (mState == STATE_REFRESHING) {
				mArrowImageView.clearAnimation();
			}
			mHintTextView.setText(R.string.bd_im_listview_header_hint_normal);
			break;
		case STATE_READY:
			if (mState != STATE_READY) {
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(mRotateUpAnim);
				mHintTextView.setText(R.string.bd_im_listview_header_hint_ready);
			}
			break;
		case STATE_REFRESHING:
			mHintTextView.setText(R.string.bd_im_listview_header_hint_loading);
			break;
		default:
			break;
		}

		mState = state;
	}
	
	public void startRotateProgressBar() {
		animatationDrawable.start();
	}
	
	public void stopRotateProgressBar() {
		animatationDrawable.stop();
	}

	public void setVisiableHeight(int height) {
		// Negative heights are clamped to 0. The new height applies on the next layout pass, and
		// getVisiableHeight reports the laid-out height.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer
				.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		return mContainer.getHeight();
	}
	
	public void setNoMoreMessage() {
		// mState is not changed here, so a later setState with the current state returns early and
		// leaves this hint in place.
		mArrowImageView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mHintTextView.setText(R.string.bd_im_listview_header_no_more_history);
	}
}
