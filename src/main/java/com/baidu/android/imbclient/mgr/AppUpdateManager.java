/*
 * Keeps one shared record of the latest app release reported by the server, tells registered
 * listeners when that release is newer than the installed version, and hands the APK download to
 * the system DownloadManager. init must run before checkUpdate or downloadNewApp, because both
 * read the Context, preferences and download service it stores. checkUpdate uses a two-value state
 * flag so only one server request is in flight at a time, and its callback stores the reply before
 * firing onNewAppFetch. The id of the queued download is kept in default shared preferences, so a
 * later call can see whether that download is still in progress.
 */
package com.baidu.android.imbclient.mgr;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.dataproxy.DataCallbackListener;
import com.baidu.android.imbclient.jsonbean.req.system.CheckAppUpdateReq;
import com.baidu.android.imbclient.jsonbean.resp.system.CheckAppUpdateResp;
import com.baidu.android.imbclient.service.AppSystemService;
import com.baidu.android.imbclient.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    /**
     * mCurState moves to STATE_CHECKING just before the request is sent and back to STATE_IDLE in
     * both the error and data callbacks, so checkUpdate does nothing while a reply is pending.
     */
    private final static int STATE_IDLE = 1;
    private final static int STATE_CHECKING = 2;
    private static final String DL_ID ="downloadId";
    private static AppUpdateManager sInstance = null;

    private int mCurState = STATE_IDLE;
    private Context mContext;
    private CheckAppUpdateResp.AppUpdateRespData mAppUpdateData;
    private AppSystemService mService;
    private DownloadManager downloadManager;
    private SharedPreferences prefs;
    /**
     * Listeners hear only about fetched releases that are newer than the installed one; adding the
     * same listener twice is ignored through the contains check.
     */
    private List<AppUpdateListener> mCallbacks = new ArrayList<AppUpdateManager.AppUpdateListener>();

    public interface AppUpdateListener {
        public void onNewAppFetch();
    }

    private AppUpdateManager() {
        mService = new AppSystemService();
    }

    public synchronized static AppUpdateManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppUpdateManager();
        }
        return sInstance;
    }

    public void addAppUpdateListener(AppUpdateListener listener) {
        if (!mCallbacks.contains(listener)) {
            mCallbacks.add(listener);
        }
    }

    public void removeAppUpdateListener(AppUpdateListener listener) {
        if (mCallbacks.contains(listener)) {
            mCallbacks.remove(listener);
        }
    }

    public void init(Context context) {
        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * 是否有新app
     */
    public boolean hasNewApp() {
        // The result is true only when both the cached release and the installed version name are
        // known and the installed one is strictly older by compareVersion.
        String curAppVersionName = Utils.getAppVersionName(mContext);
        if (mAppUpdateData != null && curAppVersionName != null
                && compareVersion(curAppVersionName, mAppUpdateData.getVersion()) < 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares dot-separated versions part by part, a longer number part being the larger,
     * so 1.9 is older than 1.10.
     */
    private static int compareVersion(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        // Parts are compared pairwise, a shorter part counting as smaller: for "1.9" against
        // "1.10", "9" and "10" differ in length, giving 1 - 2 = -1, so 1.9 is older; equal-length
        // parts such as "12" and "19" fall back to string order, and if all shared parts match,
        // the version with more parts is newer, so "1.2" is older than "1.2.1".
        for (int i = 0; i < p1.length && i < p2.length; i++) {
            int rst = p1[i].length() != p2[i].length() ? p1[i].length() - p2[i].length() : p1[i].compareTo(p2[i]);
            if (rst != 0) {
                return rst;
            }
        }
        return p1.length - p2.length;
    }

    /**
     * 新app数据
     */
    public CheckAppUpdateResp.AppUpdateRespData getNewAppData() {
        return mAppUpdateData;
    }

    /**
     * 检查更新
     */
    public void checkUpdate() {
        if (mCurState == STATE_IDLE) {
            String curAppVersionName = Utils.getAppVersionName(mContext);
            // A request is skipped when the cached release has the same version as the installed
            // app, since the known latest release is already installed.
            if (mAppUpdateData == null || curAppVersionName == null
                    || !curAppVersionName.equals(mAppUpdateData.getVersion())) {
                // When an update is already known, no new request is sent; listeners were told
                // when that data arrived.
                boolean hasUpdate = hasNewApp();
                if (!hasUpdate) {
                    mCurState = STATE_CHECKING;
                    CheckAppUpdateReq req = new CheckAppUpdateReq();                    
                    mService.checkAppUpadate(req, new DataCallbackListener<CheckAppUpdateResp>() {
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            // Going back to idle lets a later call retry, and the previously
                            // cached data is kept.
                            mCurState = STATE_IDLE;
                        }
                        @Override
                        public void onDataCallback(CheckAppUpdateResp t) {
                            // The cached release is replaced even when it is not newer, so the
                            // next checkUpdate can skip the request when the versions match.
                            mAppUpdateData = t.getContent();
                            if (hasNewApp()) {
                                for (AppUpdateListener callback : mCallbacks) {
                                    callback.onNewAppFetch();
                                }
                            }
                            mCurState = STATE_IDLE;
                        }
                    });
                }
            }
        }
    }

    /**
     * 下载更新app
     */
    public void downloadNewApp(String url) {
        // A new download is queued only when the last recorded one is not pending, running or
        // paused.
        if (needDownloading()) {
            Uri resource = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(resource);

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap
                    .getFileExtensionFromUrl(url));
            request.setMimeType(mimeString);

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);

            // Every download is saved under the same fixed path in the public Downloads folder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "baidu/imsdk/imbclient.apk");
            request.setTitle(mContext.getResources().getString(R.string.app_name));

            long id = downloadManager.enqueue(request);
            // The id is stored so that needDownloading can query this download on the next call;
            // commit writes it before returning.
            prefs.edit().putLong(DL_ID, id).commit();
        }
    }

    private boolean needDownloading() {
        boolean ret = true;
        DownloadManager.Query query = new DownloadManager.Query();
        // With no saved id the query filters on 0; if the cursor has no row, ret stays true and a
        // download is queued.
        query.setFilterById(prefs.getLong(DL_ID, 0));
        Cursor cur = downloadManager.query(query);
        if (cur.moveToFirst()) {
            int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_RUNNING:
                    ret = false;
                    break;
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                    ret = false;
                    break;
                // After a successful download the saved id is cleared and true is returned, so a
                // new request is queued.
                case DownloadManager.STATUS_SUCCESSFUL:
                    prefs.edit().clear().commit();
                    break;
                case DownloadManager.STATUS_FAILED:
                    // A failed entry is removed from DownloadManager before its id is forgotten.
                    downloadManager.remove(prefs.getLong(DL_ID, 0));
                    prefs.edit().clear().commit();
                    break;
            }
        }
        cur.close();
        return ret;
    }

}
