/*
 * Tracks which lapp the IM session is logged into and caches the list of available lapps, both in
 * memory and as JSON in IMConfig. loginLapp chooses the lapp id from the caller's id, the last
 * saved id or the first cached entry, then logs in through IMManager with this object as the login
 * listener. onLoginResult saves the id on success and notifies every IMAuthorizationListener
 * either way. getLapps loads the disk copy when memory is empty, and init must supply the Context
 * before anything touches IMConfig or IMManager.
 */
package com.baidu.android.imbclient.mgr;

import android.content.Context;
import android.util.Log;

import com.baidu.android.imbclient.BListenerManager;
import com.baidu.android.imbclient.common.IMConfig;
import com.baidu.android.imbclient.jsonbean.resp.lapp.LappsInfoResp;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.ILoginListener;
import com.baidu.android.imsdk.IMManager;
import com.baidu.sapi2.SapiAccountManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LappManger implements ILoginListener {
    public interface IMAuthorizationListener {
        public void onSuccess();

        public void onError(int errorCode);
    }

    public final static long UNKNOWN_LAPP_ID = -1;

    private static LappManger sInstance = null;

    /**
     * The value -1 means no lapp is chosen; getCurLogLappId lazily replaces it with the id saved
     * in IMConfig.
     */
    private long mCurLogLappId = UNKNOWN_LAPP_ID;
    private String mCurLogLappLogo = null;

    private List<LappsInfoResp.LappsInfoRespData> mCache;
    private Context mContext;
    private List<IMAuthorizationListener> mIMAuthCallbackList = new ArrayList<LappManger.IMAuthorizationListener>();

    private LappManger() {
    }

    public void init(Context context) {
        mContext = context;
    }

    public synchronized static LappManger getInstance() {
        if (sInstance == null) {
            sInstance = new LappManger();
        }
        return sInstance;
    }

    public long getCurLogLappId() {
        if (mCurLogLappId == UNKNOWN_LAPP_ID) {
            mCurLogLappId = getLastLoggedLappId();
        }
        return mCurLogLappId;
    }

    public String getCurLogLappLogo() {
        // The logo is looked up only once an id is known; it stays null while the list is not
        // loaded or has no match, so a later call tries again.
        if (mCurLogLappLogo == null && mCurLogLappId != UNKNOWN_LAPP_ID) {
            mCurLogLappLogo = getCurLogLappLogo(mCurLogLappId);
        }
        return mCurLogLappLogo;
    }

    private String getCurLogLappLogo(long appid) {
        String logo = null;
        if (mCache != null) {
            for (LappsInfoResp.LappsInfoRespData lapp : mCache) {
                // List ids are strings, so the current id is compared in its decimal string form.
                if (lapp.getId().equals(String.valueOf(mCurLogLappId))) {
                    logo = lapp.getLogo();
                    break;
                }
            }
        }
        return logo;
    }

    private long getLastLoggedLappId() {
        return IMConfig.getInstance(mContext).getLastLoginLappId(UNKNOWN_LAPP_ID);
    }

    private void saveLastLoggedLappId(long lappId) {
        IMConfig.getInstance(mContext).setLastLoginLappId(lappId);
    }

    public void loginLapp(long lappid, String accessToken) {
        // 如果没指定具体lappid就保持原来的lappid登陆
        if (lappid == UNKNOWN_LAPP_ID) {
            lappid = getLastLoggedLappId();
        }
        // 当前的lappid是否在可用的app列表里
        if (mCache != null && mCache.size() > 0) {
            boolean exist = false;
            for (LappsInfoResp.LappsInfoRespData respData : mCache) {
                if (respData.getId().equals(String.valueOf(lappid))) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                // 不在列表里，以列表中第一个lapp为主
                String lid = mCache.get(0).getId();
                // If the first entry's id is not numeric, parsing fails and lappid keeps its
                // earlier value.
                try {
                    lappid = Long.parseLong(lid);
                } catch (Exception e) {
                    Log.e("LappManger", "loginLapp", e);
                }
            }
        }
        // With no usable id, listeners get onSuccess without any IM login taking place.
        if (lappid == UNKNOWN_LAPP_ID) {
            for (IMAuthorizationListener callback : mIMAuthCallbackList) {
                callback.onSuccess();
            }
        } else {
            loginLappImpl(lappid, accessToken);
        }
    }

    private void loginLappImpl(long lappid, String accessToken) {
        // mCurLogLappId is set before login so that onLoginResult knows which id to save; uid and
        // app id are set on IMManager before login is called.
        BListenerManager.getInstance().clearAllListener();
        this.mCurLogLappId = lappid;
        IMManager.setUid(mContext, SapiAccountManager.getInstance().getSession().uid);
        IMManager.setAppid(mContext, lappid);
        IMManager.login(mContext, accessToken, LappManger.this);
    }

    /**
     * 处理网络返回数据,缓存数据以备用
     * 
     * @param lapps
     */
    public void memCache(LappsInfoResp lapps) {
        mCache = lapps.getApps();
    }

    public int getLappCount() {
        List<LappsInfoResp.LappsInfoRespData> list = getLapps();
        return list == null ? 0 : list.size();
    }

    /**
     * 处理网络返回数据,缓存数据到磁盘
     * 
     * @param json
     */
    public void diskCache(String json) {
        IMConfig.getInstance(mContext).setPassLapps(json);
    }

    public boolean loadFromDisk() {
        boolean ret = false;
        // A null default means nothing has been stored on disk yet.
        String jsonStr = IMConfig.getInstance(mContext).getPassLapps(null);
        if (null != jsonStr) {
            try {
                Gson gson = new Gson();
                LappsInfoResp lapps = gson.fromJson(jsonStr, LappsInfoResp.class);
                memCache(lapps);
                ret = true;
            } catch (Exception e) {
                Log.e("LappManger", "loadFromDisk", e);
                // Unparseable JSON is removed so later calls do not parse it again.
                IMConfig.getInstance(mContext).removePassLapps();
            }
        }
        return ret;
    }

    public List<LappsInfoResp.LappsInfoRespData> getLapps() {
        if (mCache == null) {
            loadFromDisk();
        }
        // Callers get a read-only view, or null when neither memory nor disk holds a list.
        return mCache == null ? null : Collections.unmodifiableList(mCache);
    }

    @Override
    public void onLoginResult(int errorCode, ChatUser user) {
        // Both 0 and 1001 are handled as a successful login.
        if (errorCode == 0 || 1001 == errorCode) {
            if (this.mCurLogLappId != UNKNOWN_LAPP_ID) {
                saveLastLoggedLappId(mCurLogLappId);
            }
            // The logo is refreshed from the cached list for the lapp that was just logged in.
            this.mCurLogLappLogo = getCurLogLappLogo(mCurLogLappId);
            for (IMAuthorizationListener callback : mIMAuthCallbackList) {
                callback.onSuccess();
            }
        } else {
            // On failure the id is reset, so the next getCurLogLappId reloads the saved id.
            this.mCurLogLappId = UNKNOWN_LAPP_ID;
            for (IMAuthorizationListener callback : mIMAuthCallbackList) {
                callback.onError(errorCode);
            }
        }
    }

    @Override
    public void onLogoutResult(int errorCode, String accessToken) {
    }

    public void addIMAuthorizationListener(IMAuthorizationListener callback) {
        if (!mIMAuthCallbackList.contains(callback)) {
            mIMAuthCallbackList.add(callback);
        }
    }

    public void removeIMAuthorizationListener(IMAuthorizationListener callback) {
        if (mIMAuthCallbackList.contains(callback)) {
            mIMAuthCallbackList.remove(callback);
        }
    }
}
