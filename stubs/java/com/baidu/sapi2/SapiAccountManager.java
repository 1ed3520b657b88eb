// Stand-in for the passport sign-in SDK's account manager (not rebuilt): it keeps the session that
// SapiWebView makes from an account name in SharedPreferences.
package com.baidu.sapi2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SapiAccountManager {
    private static final String PREFS = "sapi_session";

    private static SapiAccountManager sInstance;

    private Context mContext;

    public static synchronized SapiAccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new SapiAccountManager();
        }
        return sInstance;
    }

    public void init(SapiConfiguration config) {
        mContext = config.context.getApplicationContext();
    }

    public boolean isLogin() {
        return getSession() != null;
    }

    public SapiAccount getSession() {
        if (mContext == null) {
            return null;
        }
        SharedPreferences sp = prefs();
        if (!sp.contains("uid")) {
            return null;
        }
        SapiAccount account = new SapiAccount();
        account.uid = sp.getString("uid", null);
        account.bduss = sp.getString("bduss", null);
        account.displayname = sp.getString("displayname", null);
        return account;
    }

    public void logout() {
        if (mContext != null) {
            prefs().edit().clear().commit();
        }
    }

    public SapiAccountService getAccountService() {
        return new SapiAccountService(this);
    }

    /** Signs in under the given account name: a stable uid from the name, a fresh bduss. */
    void login(Context context, String name) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        // The stub derives uid from the account name as a base-131 hash of its UTF-8 bytes, modulo
        // 10^12, plus one, so a name always gets the same uid: "a" (97) gives 97, stored as "98".
        // The SDK's sign-in gets uid and bduss from its server instead.
        long uid = 0;
        for (byte b : name.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            uid = (uid * 131 + (b & 0xff)) % 1000000000000L;
        }
        prefs().edit().putString("uid", String.valueOf(uid + 1))
                .putString("bduss", UUID.randomUUID().toString().replace("-", ""))
                .putString("displayname", name).commit();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
