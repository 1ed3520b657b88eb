/*
 * Entry screen that either shows a login button or goes straight on to IMMainActivity. create()
 * shows a cached app update or starts a check, clears WebView cookies, and then branches on
 * whether a passport session exists. With a session, it fetches the lapp list, falling back to a
 * list on disk, then logs into the IM server with the session's bduss; success, delivered on the
 * UI thread, opens the main screen and finishes. Without one, the button starts LoginActivity for
 * result, and RESULT_OK finishes this screen. Failures re-enable the button, and create() runs
 * again on onNewIntent.
 */
package com.baidu.android.imbclient.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.dataproxy.DataCallbackListener;
import com.baidu.android.imbclient.jsonbean.req.lapp.LappsInfoReq;
import com.baidu.android.imbclient.jsonbean.resp.lapp.LappsInfoResp;
import com.baidu.android.imbclient.jsonbean.resp.system.CheckAppUpdateResp;
import com.baidu.android.imbclient.mgr.AppUpdateManager;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.service.LappService;
import com.baidu.android.imbclient.ui.widget.ConfirmDialogWidget;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;

/**
 * Splash界面。
 * 这个界面有一个登录按钮，点击会启动登录界面，登录成功后，会关闭自己。
 * 这个界面跳转到loginactivity进行登录认证，登录认证成功会在这个activity中回调
 *
 */
public class SplashActivity extends Activity implements View.OnClickListener {

    public static final String APPID_EXTRA = "appIdExtra";

    private Button mLoginView;

    private LappService mLappService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        create();
    }

    private void create() {
        mLappService = new LappService();
        AppUpdateManager.getInstance().addAppUpdateListener(mAppUpdateListener);
        // A cached update is shown at once; otherwise a check runs, and a found update arrives
        // through mAppUpdateListener.
        if (AppUpdateManager.getInstance().hasNewApp()) {
            showAppUpdateConfirmDialog();
        } else {
            AppUpdateManager.getInstance().checkUpdate();
        }

        setContentView(R.layout.bd_im_splash_layout);
        mLoginView = (Button) findViewById(R.id.loginBtn);
        mLoginView.setOnClickListener(this);

        // 清除所有cookie
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        // CookieSyncManager.getInstance only works after createInstance above; sync pushes the
        // cookie removal to storage.
        CookieSyncManager.getInstance().sync();
        // An existing session skips the button and continues the login chain automatically.
        if (SapiAccountManager.getInstance().isLogin()) {
            mLoginView.setVisibility(View.GONE);
            onPassportLogin();
        } else {
            mLoginView.setVisibility(View.VISIBLE);
        }
    }

    private AppUpdateManager.AppUpdateListener mAppUpdateListener = new AppUpdateManager.AppUpdateListener() {

        @Override
        public void onNewAppFetch() {
            showAppUpdateConfirmDialog();
        }
    };

    /**
     * 接受IM初始化的回调，判断SDK是否初始化完成
     */
    private LappManger.IMAuthorizationListener mIMAuthListener = new LappManger.IMAuthorizationListener() {

        @Override
        public void onSuccess() {
            // runOnUiThread makes sure the next activity is started and this one finished on the
            // main thread, whatever thread reports success.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    doInitFinish();
                }
            });
        }

        @Override
        public void onError(final int errorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On IM login failure the button becomes usable again, and the code is shown
                    // in a toast.
                    mLoginView.setEnabled(true);
                    mLoginView.setVisibility(View.VISIBLE);
                    Toast.makeText(SplashActivity.this, "login errorCode:" + errorCode, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        // Both managers are singletons, so the listeners are removed here to stop callbacks into a
        // destroyed activity.
        AppUpdateManager.getInstance().removeAppUpdateListener(mAppUpdateListener);
        LappManger.getInstance().removeIMAuthorizationListener(mIMAuthListener);
        super.onDestroy();
    }

    // 提示新版本
    private void showAppUpdateConfirmDialog() {
        // This needs getNewAppData to be set; it is only called after hasNewApp is true or from
        // onNewAppFetch. As in the settings screen, any force value other than "0" passes true.
        final CheckAppUpdateResp.AppUpdateRespData data = AppUpdateManager.getInstance().getNewAppData();
        ConfirmDialogWidget.getInstance().open(
                SplashActivity.this,
                data.getDescription(),
                !"0".equals(data.getForce()),
                new ConfirmDialogWidget.OnOkSelectedListener() {

                    @Override
                    public void onOkSelected() {
                        AppUpdateManager.getInstance().downloadNewApp(data.getUrl());
                    }
                });
    }

    private void doInitFinish() {
        // Finishing removes the splash screen, so back from the main screen does not return here.
        Intent intent = new Intent(SplashActivity.this, IMMainActivity.class);
        startActivity(intent);
        finish();
    }

    private void loginPassport() {
        // The IM listener is dropped first, so an IM login result that arrives while LoginActivity
        // is up does not reach this screen.
        LappManger.getInstance().removeIMAuthorizationListener(mIMAuthListener);
        startActivityForResult(new Intent(SplashActivity.this, LoginActivity.class), 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 matches the request code in loginPassport. Any other outcome, including a cancel,
        // restores the login button.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            finish();
        } else {
            // 登录有问题
            mLoginView.setEnabled(true);
            mLoginView.setVisibility(View.VISIBLE);
        }
    }

    private void onPassportLogin() {
        LappsInfoReq req = new LappsInfoReq();
        // getSession is assumed non-null here, because this runs only after isLogin was true.
        req.setUid(SapiAccountManager.getInstance().getSession().uid);
        mLappService.getLappList(req, new DataCallbackListener<LappsInfoResp>() {

            @Override
            public void onError(int errorId, String msg) {
                // 如果网络有问题，尝试从本地获取
                if (LappManger.getInstance().loadFromDisk()) {
                    loginIMServer();
                } else {
                    mLoginView.setEnabled(true);
                    mLoginView.setVisibility(View.VISIBLE);
                    Toast.makeText(SplashActivity.this, "errorCode:"+errorId+";errorMsg:"+msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDataCallback(LappsInfoResp lappsInfo) {
                loginIMServer();
            }
        });
    }

    private void loginIMServer() {
        // Removing before adding keeps the listener registered once, even when this runs again
        // after onNewIntent.
        LappManger.getInstance().removeIMAuthorizationListener(mIMAuthListener);
        LappManger.getInstance().addIMAuthorizationListener(mIMAuthListener);
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        String accessToken = session.bduss;
        // The bduss of the current passport session serves as the access token, with no specific
        // lapp id.
        LappManger.getInstance().loginLapp(LappManger.UNKNOWN_LAPP_ID, accessToken);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.loginBtn:
            // Disabled so repeated taps cannot start several logins; onActivityResult or an error
            // re-enables it.
            mLoginView.setEnabled(false);
            loginPassport();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new intent, and create() redoes the whole flow,
        // including setContentView.
        setIntent(intent);
        create();
    }
}
