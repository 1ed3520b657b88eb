// Stand-in for the user feedback SDK (not rebuilt): it keeps what init and setTextColor are given,
// and its FAQ entry opens the app backend's /faq page (imbclient.api.host).
package com.baidu.ufosdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UfoSDK {
    private static Context sContext;
    private static int sTextColor;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void setTextColor(int color) {
        sTextColor = color;
    }

    public static Intent getStartFaqIntent(Context context) {
        String host = System.getProperty("imbclient.api.host", "http://127.0.0.1:8200");
        return new Intent(Intent.ACTION_VIEW, Uri.parse(host + "/faq"));
    }
}
