/*
 * Stores per-account settings through Utils, keyed by the logged-in passport uid so each account
 * keeps its own values: vibrate, ring and notification-bar tips, a first-login flag, a
 * curLoginLapp id and a passLapps string. One shared instance comes from getInstance. Every
 * setter, and removePassLapps, writes only when getPassportUid finds a logged-in session. The
 * getters call Utils even when the uid is null, and what they return then depends on Utils.
 */
package com.baidu.android.imbclient.common;

import android.content.Context;

import com.baidu.android.imbclient.utils.Utils;
import com.baidu.sapi2.SapiAccountManager;

/**
 * 配置信息类
 *
 */
public class IMConfig {
    /**
     * Singleton: the Context given on the first getInstance call is kept, and later Context
     * arguments are ignored.
     */
    private static IMConfig mConfig = null;
    private Context mContext = null;
    private IMConfig(Context context) {
        mContext = context;
    }
    
    /**
     * synchronized so that two threads making the first call at the same time cannot create two
     * instances.
     */
    public static synchronized IMConfig getInstance(Context context) {
        if (mConfig == null)
            mConfig = new IMConfig(context);
        return mConfig;
    }
    
    private String getPassportUid() {
        // Returns null when no account is logged in; otherwise it returns the session uid as
        // decimal text, which serves as the per-account key.
        if (!SapiAccountManager.getInstance().isLogin())
            return null;
        return String.valueOf(SapiAccountManager.getInstance().getSession().uid);
    }

    public void setVibrateTip(boolean enable) {
        String uid = getPassportUid();
        if (uid != null)
            Utils.writeConfig(mContext, uid, "config_vibrate", enable);
    }

    public boolean getVibrateTip() {
        String uid = getPassportUid();
        return Utils.readConfig(mContext, uid, "config_vibrate");
    }

    public void setRingTip(boolean enable) {
        String uid = getPassportUid();
        if (uid != null)
            Utils.writeConfig(mContext, uid, "config_ring", enable);
    }

    public boolean getRingTip() {
        String uid = getPassportUid();
        return Utils.readConfig(mContext, uid, "config_ring");
    }

    public void setNotifycationBarTip(boolean enable) {
        String uid = getPassportUid();
        if (uid != null)
            Utils.writeConfig(mContext, uid, "config_notificationbar", enable);
    }

    public boolean getNotifycationBarTip() {
        String uid = getPassportUid();
        return Utils.readConfig(mContext, uid, "config_notificationbar");
    }

    /**
     * Only setFirstLogined writes this key, and it always writes false; what is returned before
     * that depends on Utils.readConfig for an unwritten key.
     */
    public boolean isFirstLogin() {
        String uid = getPassportUid();
        return Utils.readConfig(mContext, uid, "config_firstlogin");
    }
    
    public void setFirstLogined() {
        String uid = getPassportUid();
        if (uid != null)
            Utils.writeConfig(mContext, uid, "config_firstlogin", false);
    }
    
    public long getLastLoginLappId(long value) {
        String uid = getPassportUid();
        return Utils.readLongConfig(mContext, uid, "config_curLoginLapp", value);
    }

    public void setLastLoginLappId(long value) {
        String uid = getPassportUid();
        if (uid != null)
            Utils.writeLongConfig(mContext, uid, "config_curLoginLapp", value);
    }

    public void setPassLapps(String value) {
        String uid = getPassportUid();
        if (uid != null)
            Utils.writeStringConfig(mContext, uid, "config_passLapps", value);
    }

    public String getPassLapps(String value) {
        String uid = getPassportUid();
        return Utils.readStringConfig(mContext, uid, "config_passLapps", value);
    }

    /**
     * Skipped when logged out, like the setters, so a logged-out call leaves the stored value in
     * place.
     */
    public void removePassLapps() {
        String uid = getPassportUid();
        if (uid != null)
            Utils.removeConfig( mContext, uid, "config_passLapps");
    }

}
