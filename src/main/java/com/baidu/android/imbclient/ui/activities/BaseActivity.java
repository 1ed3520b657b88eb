/*
 * Base for the client's screens. A new instance that arrives with saved state is sent to
 * SplashActivity and finished; otherwise the subclass's onActivityCreate runs. On resume it marks
 * the app as foreground and cancels the notification, on pause it marks it as background, each
 * through MsgNotifyManager, and then it calls the subclass hook.
 */
package com.baidu.android.imbclient.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.baidu.android.imbclient.MsgNotifyManager;

/**
 * 
 * 类名称：BaseActivity.java
 * 类描述：Activity基类
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Starts true on every new instance and is cleared only in onCreate, so it stays true for an
     * instance sent to the splash screen, and that keeps its resume and pause hooks from running.
     */
    protected boolean mIsKilled = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && mIsKilled) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            mIsKilled = false;
            onActivityCreate(savedInstanceState);
        }
    }
    
    protected abstract void onActivityCreate(Bundle savedInstanceState);

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing() && !mIsKilled) {
            MsgNotifyManager.getInstance(this).setForground(true);
            MsgNotifyManager.getInstance(this).cancelNotification();
            onActivityResume();
        }
    }
    
    protected abstract void onActivityResume();

    @Override
    protected void onPause() {
        super.onPause();
        // Runs for a finishing instance too, so leaving the last screen clears the foreground flag.
        if (!mIsKilled) {
            MsgNotifyManager.getInstance(this).setForground(false);
            onActivityPause();
        }
    }
    
    protected abstract void onActivityPause();
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
