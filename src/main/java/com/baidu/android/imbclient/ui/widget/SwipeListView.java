/*
 * onInterceptTouchEvent records where each touch starts and takes the gesture once it becomes a
 * swipe; onTouchEvent then scrolls the touched row with the finger and settles it on release. A
 * row opens by scrolling its own content left by mRightViewWidth, and mOpenedRow remembers it so
 * the next touch elsewhere closes it first. startsSwipe is the test both paths share, and it also
 * stops the parent and the list from handling the same drag.
 */
package com.baidu.android.imbclient.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows are wider than the list by the right view width: a horizontal swipe on a row
 * slides it left to reveal its right part (pin and delete), a swipe back or a touch elsewhere hides
 * it again. At most one row is open at a time.
 */
public class SwipeListView extends ListView {

    public interface OnSwipeViewChangeListener {
        /**
         * visible is true when a row has opened, false when it has closed.
         */
        void onChanged(boolean visible);
    }

    private static final int ANIM_DURATION = 200;

    /**
     * Width in px of each row's hidden right part; while it is 0 no row can swipe.
     */
    private int mRightViewWidth;
    private OnSwipeViewChangeListener mListener;
    /**
     * The platform's scaled touch slop: smaller sideways moves still count as taps or scrolls.
     */
    private final int mTouchSlop;

    private float mDownX;
    private float mDownY;
    private View mTouchedRow;
    /**
     * The row's scrollX at ACTION_DOWN, so dragging an open row starts from its open position.
     */
    private int mStartScrollX;
    private boolean mSwiping;
    /** The gesture only closed the open row; the rest of it is swallowed. */
    private boolean mSwallowing;
    private View mOpenedRow;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRightViewWidth(int width) {
        mRightViewWidth = width;
    }

    public int getRightViewWidth() {
        return mRightViewWidth;
    }

    public void setOnSwipeViewChangeListener(OnSwipeViewChangeListener listener) {
        mListener = listener;
    }

    public boolean isSwipeViewShown() {
        return mOpenedRow != null;
    }

    /**
     * Slides the open row back, if there is one.
     */
    public void hideOpenedItem() {
        if (mOpenedRow != null) {
            View row = mOpenedRow;
            // Cleared before the animation so isSwipeViewShown is false at once.
            mOpenedRow = null;
            slide(row, 0);
            if (mListener != null) {
                mListener.onChanged(false);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mSwallowing = false;
                mTouchedRow = rowAt(ev.getX(), ev.getY());
                // Touching any other row, or the empty area (null), while a row is open only
                // closes that row; the gesture is intercepted and mSwallowing eats the rest.
                if (mOpenedRow != null && mTouchedRow != mOpenedRow) {
                    hideOpenedItem();
                    mSwallowing = true;
                    return true;
                }
                if (mTouchedRow != null) {
                    mStartScrollX = mTouchedRow.getScrollX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a swipe starts, the list takes the gesture from the row's own children.
                if (startsSwipe(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mSwallowing) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mSwiping || startsSwipe(ev)) {
                    // Dragging left raises scrollX. Example: with width 200, moving a closed row's
                    // finger 120 px left gives 120; dragging a closed row right gives a negative
                    // value that the clamp turns into 0.
                    int x = (int) (mStartScrollX + mDownX - ev.getX());
                    mTouchedRow.scrollTo(Math.max(0, Math.min(mRightViewWidth, x)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a swipe settles the row; taps and list scrolls go on to ListView.
                if (mSwiping) {
                    mSwiping = false;
                    settle(mTouchedRow);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * True once the finger has moved sideways past the slop on a row, more than it moved up or
     * down; from then on the gesture slides that row.
     */
    private boolean startsSwipe(MotionEvent ev) {
        if (mSwiping) {
            return true;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (mTouchedRow != null && mRightViewWidth > 0 && Math.abs(dx) > mTouchSlop
                && Math.abs(dx) > Math.abs(dy)) {
            mSwiping = true;
            // Keeps parents from taking the drag once the row has claimed it.
            getParent().requestDisallowInterceptTouchEvent(true);
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // A synthetic cancel makes ListView drop its own handling of this gesture, such as the
            // pressed row or a pending click, before the row takes over.
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return mSwiping;
    }

    /**
     * A row slid past half the right view opens, otherwise it closes.
     */
    private void settle(View row) {
        // Strictly more than half: with width 200, scrollX 101 opens and 100 closes.
        boolean open = row.getScrollX() > mRightViewWidth / 2;
        slide(row, open ? mRightViewWidth : 0);
        // The listener hears only real changes: a row that opens anew or the open row closing.
        if (open && mOpenedRow != row) {
            mOpenedRow = row;
            if (mListener != null) {
                mListener.onChanged(true);
            }
        } else if (!open && mOpenedRow == row) {
            mOpenedRow = null;
            if (mListener != null) {
                mListener.onChanged(false);
            }
        }
    }

    private void slide(View row, int scrollX) {
        // Animates View's scrollX property from where the row is now.
        ObjectAnimator.ofInt(row, "scrollX", row.getScrollX(), scrollX).setDuration(ANIM_DURATION).start();
    }

    private View rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        // pointToPosition gives an adapter position; subtracting the first visible position turns
        // it into a child index.
        return getChildAt(position - getFirstVisiblePosition());
    }
}
