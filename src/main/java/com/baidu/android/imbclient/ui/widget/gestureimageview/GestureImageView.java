/*
 * All gestures change one Matrix. resetMatrix sets the fit, pinches add post-scales, and drags and
 * flings add post-translations; applyMatrix corrects the result after each change before handing
 * it to ImageView. mZoom tracks the scale relative to the fit, so the clamp in onScale works in
 * fitted units. Flings run through a self-reposting frame Runnable that calls the Animation's
 * update with the elapsed time; onDown clears mAnimation, which ends the loop.
 */
package com.baidu.android.imbclient.ui.widget.gestureimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-screen image that fits the view at first; two fingers zoom it (1x to 4x the fitted size),
 * one finger pans a zoomed image, a fling keeps it moving through FlingAnimation, and a tap raises
 * the click. While disabled it behaves as a plain ImageView.
 */
public class GestureImageView extends ImageView {
    /**
     * Relative to the fitted size, since resetMatrix sets mZoom back to 1 at the fit.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final RectF mBounds = new RectF();
    private float mZoom = 1f;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private final FlingAnimation mFlingAnimation = new FlingAnimation();
    private Animation mAnimation;
    private long mLastFrameTime;

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: mZoom 3.5 and a scale factor of 1.5 would give 5.25, which is clamped
                // to 4, so the matrix is scaled by 4 / 3.5, about 1.14.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                // Scales about the fingers' focus point; applyMatrix then re-centres the image or
                // closes gaps.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch ends any running fling; returning true lets the detector go on to
                // scroll and fling events.
                mAnimation = null;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mScaleDetector.isInProgress()) {
                    // The detector reports distance as previous minus current position, so it is
                    // negated to move the image with the finger; skipped while pinching.
                    move(-distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!mScaleDetector.isInProgress()) {
                    mFlingAnimation.setVelocityX(velocityX);
                    mFlingAnimation.setVelocityY(velocityY);
                    animationStart(mFlingAnimation);
                }
                return true;
            }
        });
        mFlingAnimation.setListener(new FlingAnimationListener() {
            @Override
            public void onMove(float x, float y) {
                move(x, y);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets a drawable before this class's fields exist
        if (mMatrix != null) {
            resetMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Always true so both detectors receive the whole gesture, including the later moves and
        // ACTION_UP.
        return true;
    }

    /**
     * Runs the animation once per frame until its update returns false; a touch stops it.
     */
    private void animationStart(Animation animation) {
        mAnimation = animation;
        // Starting the clock now makes the first update measure the time since the fling began.
        mLastFrameTime = SystemClock.uptimeMillis();
        postOnAnimation(mFrame);
    }

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            Animation animation = mAnimation;
            if (animation == null) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            boolean running = animation.update(GestureImageView.this, now - mLastFrameTime);
            mLastFrameTime = now;
            // Reposts only while this animation is still current; if onDown cleared it or another
            // replaced it, this loop stops without touching the new one.
            if (running && mAnimation == animation) {
                postOnAnimation(this);
            } else if (mAnimation == animation) {
                mAnimation = null;
            }
        }
    };

    /**
     * Centres the whole image in the view, scaled to fit.
     */
    private void resetMatrix() {
        Drawable d = getDrawable();
        int w = getWidth();
        int h = getHeight();
        mMatrix.reset();
        mZoom = 1f;
        // Without a view size or a positive intrinsic size, the matrix stays identity.
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // Example: a 1080 x 1920 view and a 2000 x 1000 image give fit min(0.54, 1.92) = 0.54,
            // so the image is 1080 x 540 and is moved down by (1920 - 540) / 2 = 690.
            float fit = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
            mMatrix.postScale(fit, fit);
            mMatrix.postTranslate((w - d.getIntrinsicWidth() * fit) / 2f,
                    (h - d.getIntrinsicHeight() * fit) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    private void move(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    /**
     * Keeps the image on screen: a side smaller than the view is centred, a larger one may not
     * leave a gap at its edges.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            mBounds.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(mBounds);
            mMatrix.postTranslate(correction(mBounds.left, mBounds.right, getWidth()),
                    correction(mBounds.top, mBounds.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            // Example: with width 1080, an image spanning 100..900 (800 wide) moves by 40 to
            // 140..940, centred.
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            // Larger than the view with a gap on the left: for 50..2210, shift by -50.
            return -start;
        }
        if (end < size) {
            // Gap on the right: for -1500..900 in width 1080, shift by 180.
            return size - end;
        }
        return 0;
    }
}
