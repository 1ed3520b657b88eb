package com.baidu.android.imbclient;

import android.content.Context;
import android.widget.EditText;

import com.baidu.android.imbclient.common.IMConfig;
import com.baidu.android.imbclient.dataproxy.DataProxy;
import com.baidu.android.imbclient.datausage.DataSummaryMonitor;
import com.baidu.android.imbclient.mgr.AppUpdateManager;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.ui.widget.ConfirmDialogWidget;
import com.baidu.android.imsdk.ImTestSupport;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sapi2.SapiWebView;

import java.lang.reflect.Field;

/** Shared by the app tests: fresh singletons (Robolectric keeps statics) and the stand-in sign-in. */
public final class AppTestSupport {

    /** BClientApplication as in a fresh process: its singletons from earlier tests go before its start runs. */
    public static class App extends BClientApplication {
        @Override
        public void onCreate() {
            try {
                ImTestSupport.reset(this);
                resetSingletons(DataProxy.class, LappManger.class, AppUpdateManager.class, IMConfig.class,
                        SapiAccountManager.class, ConfirmDialogWidget.class, MsgNotifyManager.class,
                        DataSummaryMonitor.class);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** Drops each class's own singleton field, so the next getInstance starts afresh. */
    public static void resetSingletons(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Signs in through the passport stand-in's login form; returns the session uid. */
    public static String signIn(Context context, String name) {
        SapiAccountManager.getInstance().init(new SapiConfiguration.Builder(context).build());
        SapiWebView login = new SapiWebView(context, null);
        login.loadLogin();
        ((EditText) login.getChildAt(0)).setText(name);
        login.getChildAt(1).performClick();
        return SapiAccountManager.getInstance().getSession().uid;
    }
}
