/*
 * Decides whether the friend list should be fetched again. It stores the time of the last update
 * in shared preferences and compares it with a five-minute interval. setFGroupInfoUpdated records
 * the current time, and isNeedGetFriendList reads it back.
 */
package com.baidu.android.imbclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class FGroupUitlls {
	
	private static final String LOCAL_UPDATED_TIMESTAMP_PREFIX = "local_updated_timestamp";
	
	private static final long DEFAULT_LOCAL_UPDATED_TIME = -1;
	
	private static final int UPDATE_INTERVAL = 5 * 60 * 1000;
	
	private static long mLoaclUpdatedTime = 0;
	
	private static long mUk = 0;
	
	private static long mAppid = 0;
	
	public static boolean isNeedGetFriendList(Context context) {
		// With no stored value, the default of -1 makes the difference exceed 300000 ms, so the
		// first call returns true.
		if ((System.currentTimeMillis() - getLocalUpdateTimeStamp(context)) >= UPDATE_INTERVAL) {
			return true;
		}
		return false;
	}
	
	public static void setFGroupInfoUpdated(Context context) {
		updateLocalStamp(context);
	}
	
	private static void updateLocalStamp(Context context) {
		mLoaclUpdatedTime = System.currentTimeMillis();
		setLocalUpdateTimeStamp(context, mLoaclUpdatedTime);
	}
	
	private static void setLocalUpdateTimeStamp(Context context, long timeStamp) {
		SharedPreferences prefsfd = context.getSharedPreferences("baidu_imsdk_common_data", Context.MODE_PRIVATE);
		// The key is the prefix followed by mUk and mAppid as decimal text. Reads and writes must
		// build it the same way to reach the same entry; commit writes synchronously.
		prefsfd.edit().putLong(LOCAL_UPDATED_TIMESTAMP_PREFIX + mUk + mAppid, timeStamp).commit();
	}
	
	private static long getLocalUpdateTimeStamp(Context context) {
		SharedPreferences prefsfd = context.getSharedPreferences("baidu_imsdk_common_data", Context.MODE_PRIVATE);
		return prefsfd.getLong(LOCAL_UPDATED_TIMESTAMP_PREFIX  + mUk + mAppid, 
				DEFAULT_LOCAL_UPDATED_TIME);
	}
}
