/*
 * Steps a decaying fling for a GestureImageView, reporting each step's distance to a listener.
 */
package com.baidu.android.imbclient.ui.widget.gestureimageview;

public class FlingAnimation implements Animation {

    private float velocityX;
    private float velocityY;
    private float factor = 0.95f;
    private float threshold = 10;
    private FlingAnimationListener listener;

    @Override
    public boolean update(GestureImageView view, long deltaTime) {
        // deltaTime is in milliseconds and is converted to seconds, so a velocity of 1000 over 16
        // ms moves 16. Both velocities then shrink by factor on each call, not per second.
        float deltaTimeSeconds = deltaTime / 1000.0f;
        float disX = velocityX * deltaTimeSeconds;
        float disY = velocityY * deltaTimeSeconds;
        velocityX = velocityX * factor;
        velocityY = velocityY * factor;
        // Motion continues only while both axes stay above the threshold. Once either drops to 10
        // or below, the listener gets its last move and then onComplete, and returning false ends
        // the animation.
        boolean moving = (Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold);
        if (listener != null) {
        	listener.onMove(disX, disY);
            if (!moving) {
                listener.onComplete();
            }
        }
        return moving;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }
    
    public void setListener(FlingAnimationListener listener) {
    	this.listener = listener;
    }
}
