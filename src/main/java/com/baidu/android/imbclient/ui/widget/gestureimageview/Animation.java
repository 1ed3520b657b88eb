package com.baidu.android.imbclient.ui.widget.gestureimageview;

/**
 * A step-by-step animation that GestureImageView runs once per frame.
 */
public interface Animation {
    /**
     * Advances by deltaTime milliseconds; returns true while the animation should keep running.
     */
    boolean update(GestureImageView view, long deltaTime);
}
