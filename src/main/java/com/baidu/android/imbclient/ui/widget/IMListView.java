/*
 * A ListView that turns vertical drags into header and footer actions. onTouchEvent measures each
 * move in screen pixels: at the top it grows the header, and at the bottom it adds up upward
 * travel; on release it starts a refresh, a load-more or nothing. The header slides back through
 * mScroller, which computeScroll reads each frame. mPullRefreshing and mPullLoading stay set until
 * the owner calls stopRefresh or stopLoadMore, and they block a second start meanwhile.
 */
package com.baidu.android.imbclient.ui.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.baidu.android.imbclient.R;

/**
 * Chat list with pull-to-refresh: pulling down at the top shows IMListViewHeader; released past
 * the header's height it calls onRefresh (the chat loads older messages) until stopRefresh. A
 * footer (bd_im_listview_footer) does the same for onLoadMore when pulled up at the bottom, if
 * enabled.
 */
public class IMListView extends ListView {

    public interface IMListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Finger travel is damped by this factor into header height. */
    private static final float OFFSET_RATIO = 1.8f;
    /**
     * Duration in ms of the header's slide back.
     */
    private static final int SCROLL_DURATION = 400;
    /** Pull-up distance, in px, that starts loading more. */
    private static final int PULL_LOAD_MORE_DELTA = 50;

    private final Scroller mScroller;
    private final IMListViewHeader mHeaderView;
    private final View mHeaderViewContent;
    private final TextView mHeaderTimeView;
    /**
     * Full height of the header content, read at the first layout that gives it a size; it is 0
     * before that, so any visible pull then counts as past it.
     */
    private int mHeaderViewHeight;
    private final View mFooterView;
    private final View mFooterContent;
    private final View mFooterProgressBar;
    private final View mFooterHintView;

    private IMListViewListener mListener;
    /**
     * -1 means no drag is being tracked; Y values are raw screen coordinates.
     */
    private float mLastY = -1;
    /**
     * Upward finger travel, in px, while the last row is visible during this gesture; never below
     * 0.
     */
    private float mPullUp;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;
    private boolean mEnablePullLoad = true;
    private boolean mPullLoading = false;
    private boolean mFooterAdded = false;

    public IMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        mHeaderView = new IMListViewHeader(context);
        mHeaderViewContent = mHeaderView.findViewById(R.id.bd_im_listview_header_content);
        mHeaderTimeView = (TextView) mHeaderView.findViewById(R.id.bd_im_listview_header_time);
        addHeaderView(mHeaderView, null, false);

        mFooterView = LayoutInflater.from(context).inflate(R.layout.bd_im_listview_footer, null);
        mFooterContent = mFooterView.findViewById(R.id.bd_im_listview_footer_content);
        mFooterProgressBar = mFooterView.findViewById(R.id.bd_im_listview_footer_progressbar);
        mFooterHintView = mFooterView.findViewById(R.id.bd_im_listview_footer_hint_textview);
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });

        mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Early layouts can give the header 0 height; the listener waits for a
                        // real size, stores it once and then unregisters.
                        if (mHeaderViewContent.getHeight() > 0) {
                            mHeaderViewHeight = mHeaderViewContent.getHeight();
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // the footer goes last, after the adapter's rows
        if (!mFooterAdded) {
            mFooterAdded = true;
            // Added before super.setAdapter, so ListView wraps the new adapter with the footer
            // row; the flag keeps a later adapter from adding a second footer.
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // INVISIBLE rather than GONE keeps the content's layout space; only what it shows is
        // hidden.
        mHeaderViewContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (enable) {
            mPullLoading = false;
            mFooterContent.setVisibility(View.VISIBLE);
            mFooterHintView.setVisibility(View.VISIBLE);
            mFooterProgressBar.setVisibility(View.INVISIBLE);
        } else {
            // Only the content goes; the footer row itself stays in the list, and startLoadMore
            // does nothing while disabled.
            mFooterContent.setVisibility(View.GONE);
        }
    }

    public void setIMListViewListener(IMListViewListener listener) {
        mListener = listener;
    }

    /**
     * Ends a refresh: the header slides back.
     */
    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderView.setState(IMListViewHeader.STATE_NORMAL);
            mHeaderView.stopRotateProgressBar();
            // With mPullRefreshing now false, resetHeaderHeight slides the header all the way to
            // 0.
            resetHeaderHeight();
        }
    }

    /**
     * Ends a load-more: the footer shows its hint again.
     */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterProgressBar.setVisibility(View.INVISIBLE);
            mFooterHintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the time of this refresh under the header's hint.
     */
    public void setRefreshTime() {
        mHeaderTimeView.setText(DateUtils.formatDateTime(getContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A gesture can reach here without its ACTION_DOWN; taking the current Y then makes the
        // first delta 0 instead of a jump.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPullUp = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Header branch: the list is at its top, and either the header already shows (so
                // pushing up shrinks it) or the finger moves down.
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
                    // Damped: a 90 px drag adds 50 px of header. Returning true keeps the list
                    // from scrolling under the pull.
                    updateHeaderHeight(deltaY / OFFSET_RATIO);
                    return true;
                }
                if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1) {
                    // A finger moving up gives a negative deltaY, so mPullUp grows; moving down
                    // shrinks it, never below 0.
                    mPullUp = Math.max(0, mPullUp - deltaY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // A visible header at the top always resolves here, so a release with the header
                // showing never starts a load-more.
                if (getFirstVisiblePosition() == 0 && mHeaderView.getVisiableHeight() > 0) {
                    if (mEnablePullRefresh && !mPullRefreshing
                            && mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
                        mPullRefreshing = true;
                        mHeaderView.setState(IMListViewHeader.STATE_REFRESHING);
                        mHeaderView.startRotateProgressBar();
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                } else if (mPullUp > PULL_LOAD_MORE_DELTA) {
                    startLoadMore();
                }
                mPullUp = 0;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Each frame sets the header to the scroller's current value; postInvalidate brings
            // another computeScroll until the scroll ends.
            mHeaderView.setVisiableHeight(mScroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    private void updateHeaderHeight(float delta) {
        mHeaderView.setVisiableHeight((int) delta + mHeaderView.getVisiableHeight());
        if (!mPullRefreshing) {
            // The state is READY once the header is taller than its full height, so a release
            // would start a refresh.
            mHeaderView.setState(mHeaderView.getVisiableHeight() > mHeaderViewHeight
                    ? IMListViewHeader.STATE_READY : IMListViewHeader.STATE_NORMAL);
        }
        // Keeps the first row, the header, at the top while it grows.
        setSelection(0);
    }

    /**
     * Slides the header to its full height while refreshing, else out of sight.
     */
    private void resetHeaderHeight() {
        int height = mHeaderView.getVisiableHeight();
        // Nothing to do when the header is hidden, or when it is refreshing and not taller than
        // full height; a partly pulled refreshing header stays as it is.
        if (height == 0 || (mPullRefreshing && height <= mHeaderViewHeight)) {
            return;
        }
        int finalHeight = mPullRefreshing ? mHeaderViewHeight : 0;
        // Example: height 100 and full height 60 while refreshing scrolls from 100 by -40; when
        // not refreshing it scrolls by -100 to 0.
        mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void startLoadMore() {
        // Guard shared by footer clicks and pull-up, so a load in progress or a disabled footer
        // ignores both.
        if (mEnablePullLoad && !mPullLoading) {
            mPullLoading = true;
            mFooterHintView.setVisibility(View.INVISIBLE);
            mFooterProgressBar.setVisibility(View.VISIBLE);
            if (mListener != null) {
                mListener.onLoadMore();
            }
        }
    }
}
