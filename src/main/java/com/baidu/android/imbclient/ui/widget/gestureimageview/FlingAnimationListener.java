/*
 * Callback of the fling animation; GestureImageView's onMove translates the image by x and y.
 */
package com.baidu.android.imbclient.ui.widget.gestureimageview;

/**
 * Receives each frame's fling displacement, then the end of the fling.
 */
public interface FlingAnimationListener {
    void onMove(float x, float y);

    void onComplete();
}
