/*
 * Measures how many bytes this app's UID sends and receives, keeping separate Wi-Fi and mobile
 * totals per calendar month in a private SharedPreferences file. A session starts by snapshotting
 * the UID's rx plus tx counters from TrafficStats. It ends by adding the difference to the stored
 * total for its network kind, and the stored yyyyMM key decides whether the old total is kept or
 * replaced. init zeroes the totals on a new month and opens a session for the active network.
 * stopDataSample, fini and the usage getters close sessions.
 */
package com.baidu.android.imbclient.datausage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataSummaryMonitor {

    private static final String SP_FILE = "datasummary";
    
    private static final String KEY_WIFI = "wifiBytes";
    private static final String KEY_MOBILE = "mobileBytes";
    private static final String KEY_TIMESTAMP = "timestamp";
    
    /**
     * Month-granularity pattern: two formatted timestamps are equal exactly when they fall in the
     * same calendar month, which decides whether totals carry over.
     */
    private static final String RANGE = "yyyyMM";
    
    /**
     * The UID's rx+tx byte count captured when the current session of each kind started; it is
     * meaningful only while the matching tracking flag is true.
     */
    private long wifiDataBytesBegin = 0L;
    private long mobileDataBytesBegin = 0L;
    
    /**
     * True between a successful start and the next successful stop of that kind. It stops a second
     * start from moving the baseline and a second stop from adding the delta twice.
     */
    private boolean isWifiDataTracking = false;
    private boolean isMobileDataTracking = false;
    
    /**
     * Specify pre network type that is active.
     */
    private int sPreActiveNetworkType = -1;
    
    private SharedPreferences mSP;
    private Context mContext;
    
    private SimpleDateFormat mDateFormat;
    
    private static DataSummaryMonitor sInstance = null;
    
    private DataSummaryMonitor(Context context){
        mContext = context;
        mSP = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        mDateFormat = new SimpleDateFormat(RANGE, Locale.getDefault());
    } 

    /**
     * Lazily creates the single instance; the Context from the first call is the one kept, and
     * contexts passed later are ignored.
     */
    public synchronized static DataSummaryMonitor getInstance(Context context){
        if (sInstance == null){
            sInstance = new DataSummaryMonitor(context);
        }     
        return sInstance;
    }
    
    /**
     * Zeroes both totals and stores the new key when the stored month key is missing or different.
     * It then opens a session for the active network; with no active network nothing starts and
     * the recorded type is unchanged.
     */
    public void init(){
        String snapshotHistoryTimestamp = mSP.getString(KEY_TIMESTAMP, null);
        String curSnapshotTimestamp = getSnapshotTimestamp();
        if (!curSnapshotTimestamp.equals(snapshotHistoryTimestamp)){
            mSP.edit().putLong(KEY_WIFI, 0l).putLong(KEY_MOBILE, 0l)
            .putString(KEY_TIMESTAMP, curSnapshotTimestamp).commit();
        }
        
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo != null){
            // WiMAX counts as Wi-Fi; every other non-null network type falls to the else branch
            // and counts as mobile.
            if ((activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    || (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIMAX)) {
                sPreActiveNetworkType = ConnectivityManager.TYPE_WIFI;
                startWifiDataSample();
            } else {
                sPreActiveNetworkType = ConnectivityManager.TYPE_MOBILE;
                starMobileDataSample();
            }
        }
    }
    
    /**
     * Stops only the session type recorded by init or startDataSample.
     */
    public void stopDataSample(){
        // With the initial value -1 no network kind has been recorded yet, so neither branch runs
        // and nothing is stopped.
        if (sPreActiveNetworkType == ConnectivityManager.TYPE_WIFI) {
            stopWifiDataSample();
        } else if (sPreActiveNetworkType == ConnectivityManager.TYPE_MOBILE) {
            stopMobileDataSample();
        }
    }
    
    /**
     * Records the network kind and opens a session for it; a null argument does nothing. A session
     * of that kind that is already open keeps its original baseline.
     */
    public void startDataSample(NetworkInfo activeNetworkInfo){
        if (activeNetworkInfo != null){
            if ((activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    || (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIMAX)) {
                sPreActiveNetworkType = ConnectivityManager.TYPE_WIFI;
                startWifiDataSample();
            } else {
                sPreActiveNetworkType = ConnectivityManager.TYPE_MOBILE;
                starMobileDataSample();
            }
        }
    }
    
    /**
     * Closes both kinds whatever type was recorded, flushing any open session into preferences.
     */
    public void fini(){
        stopWifiDataSample();
        stopMobileDataSample();
    }
    
    /**
     * Flushes the open Wi-Fi session so the stored total is current, then init reopens sampling
     * for the active network before the total is read; any mobile session keeps running.
     */
    public long getWifiDataUsage(){
        stopWifiDataSample();
        init();
        return mSP.getLong(KEY_WIFI, 0L);
    }
    
    public long getMobileDataUsage(){
        stopMobileDataSample();
        init();
        return mSP.getLong(KEY_MOBILE, 0L);
    }
    
    private String getSnapshotTimestamp(){
        return mDateFormat.format(new Date());
    }

    public void stopWifiDataSample(){
        if (isWifiDataTracking){
            try {
                PackageManager pm = mContext.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                long rxBytesEnd = TrafficStats.getUidRxBytes(ai.uid);
                long txBytesEnd = TrafficStats.getUidTxBytes(ai.uid);
                // Example: a baseline of 1500 (rx 1000 + tx 500) and end counters of rx 4000 + tx
                // 1000 give a delta of 3500 bytes.
                long wifiDataBytesDelta = (rxBytesEnd + txBytesEnd) - wifiDataBytesBegin;
                
                String snapshotHistoryTimestamp = mSP.getString(KEY_TIMESTAMP, null);
                String curSnapshotTimestamp = getSnapshotTimestamp();
                long totalWifiDataBytes = 0;
                // In the same month, 3500 is added to a stored 2000 to give 5500. With a different
                // or missing month key, the stored total is dropped and the month starts at 3500,
                // so a session crossing a month boundary is credited wholly to the new month.
                if (curSnapshotTimestamp.equals(snapshotHistoryTimestamp)){
                    long wifiHistoryBytes = mSP.getLong(KEY_WIFI, 0);
                    totalWifiDataBytes = wifiHistoryBytes + wifiDataBytesDelta;
                }else{
                    totalWifiDataBytes = wifiDataBytesDelta;
                }
                mSP.edit().putLong(KEY_WIFI, totalWifiDataBytes).putString(KEY_TIMESTAMP, curSnapshotTimestamp).commit();
                // Cleared only after the commit; if the package lookup throws, tracking stays true
                // and the baseline is kept, so a later stop can retry.
                isWifiDataTracking = false;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("DataSummaryMonitor", "stopWifiDataSample", e);
            }
        }
    }

    /**
     * Does nothing while a Wi-Fi session is open, so the baseline is not moved forward; if the
     * lookup fails, tracking stays false and no session starts.
     */
    private void startWifiDataSample(){
        if (!isWifiDataTracking){
            try {
                PackageManager pm = mContext.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                long rxBytesBegin = TrafficStats.getUidRxBytes(ai.uid);
                long txBytesBegin = TrafficStats.getUidTxBytes(ai.uid);
                wifiDataBytesBegin = rxBytesBegin + txBytesBegin;
                isWifiDataTracking = true;
            }catch (PackageManager.NameNotFoundException e) {
                Log.e("DataSummaryMonitor", "startWifiDataSample", e);
            }
        }
    }

    private void starMobileDataSample(){
        if (!isMobileDataTracking){
            try {
                PackageManager pm = mContext.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                long rxBytesBegin = TrafficStats.getUidRxBytes(ai.uid);
                long txBytesBegin = TrafficStats.getUidTxBytes(ai.uid);
                mobileDataBytesBegin = rxBytesBegin + txBytesBegin;
                isMobileDataTracking = true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("DataSummaryMonitor", "starMobileDataSample", e);
            }
        }
    }
    
    public void stopMobileDataSample(){
        if (isMobileDataTracking){
            try {
                PackageManager pm = mContext.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                long rxBytesEnd = TrafficStats.getUidRxBytes(ai.uid);
                long txBytesEnd = TrafficStats.getUidTxBytes(ai.uid);
                long mobileDataBytesDelta = (rxBytesEnd + txBytesEnd) - mobileDataBytesBegin;
                
                String snapshotHistoryTimestamp = mSP.getString(KEY_TIMESTAMP, null);
                String curSnapshotTimestamp = getSnapshotTimestamp();
                long totalMobileDataBytes;
                if (curSnapshotTimestamp.equals(snapshotHistoryTimestamp)){
                    long mobileHistoryBytes = mSP.getLong(KEY_MOBILE, 0);
                    totalMobileDataBytes = mobileHistoryBytes + mobileDataBytesDelta;
                }else{
                    totalMobileDataBytes = mobileDataBytesDelta;
                }
                mSP.edit().putLong(KEY_MOBILE, totalMobileDataBytes).putString(KEY_TIMESTAMP, curSnapshotTimestamp).commit();
                isMobileDataTracking = false;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("DataSummaryMonitor", "stopMobileDataSample", e);
            }
        }
    }
}
