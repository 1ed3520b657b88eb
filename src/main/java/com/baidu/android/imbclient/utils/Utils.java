/*
 * Static helpers for an Android IM client. They turn message timestamps into short Chinese time
 * labels, build file paths under external storage for message media and user icons, and store
 * per-user settings in one private SharedPreferences file. They also derive display text for
 * messages and users, with anonymous users named after their IP location. The path helpers create
 * their directory as a side effect. The only mutable shared state is an in-memory map of last
 * update times keyed by user id.
 */
package com.baidu.android.imbclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.baidu.android.imbclient.R;
import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.IMConstants;
import com.baidu.android.imsdk.IpInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Device models that checkModel matches exactly against Build.MODEL.
     */
    public static final String[] MODELS = {"X10i"};

    /**
     * Held only in memory, so entries are lost when the process ends; getLastUpdateTime inserts -1
     * for ids it has not seen.
     */
    private static Map<Long, Long> lastUpdateTimeMap = new HashMap<>();

    /**
     * Type codes for getOutputMediaFile, which picks the file-name prefix from them; any other
     * value yields null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_VIDEO = 3;

    /**
     * Picks one of three formats by comparing the message time with now, all in the device's
     * default zone: today gives a day-part word plus HH:mm, the same year gives MM-dd HH:mm, and
     * older gives yyyy-MM-dd HH:mm.
     */
    public static String getTime(Context context, long time) {
    	long currentTime = System.currentTimeMillis();
    	// a 10-digit timestamp is in seconds
    	if (Long.valueOf(time).toString().length() == 10) {
    		// A seconds value such as 1400000000 (10 digits) becomes 1400000000000 ms; millisecond
    		// values have 13 digits and pass through unchanged.
    		time = time * 1000;
    	}
        Calendar nowCal = Calendar.getInstance();
        TimeZone localZone = nowCal.getTimeZone();
        String result;
        if (isToady(currentTime, time)) {			
			SimpleDateFormat simple = new SimpleDateFormat("HH:mm", Locale.CHINA);
			simple.setTimeZone(localZone);
			// Date.getHours uses the default zone, matching localZone, so the prefix agrees with
			// the formatted HH:mm; e.g. 13:05 falls in 12–14 and yields 中午13:05, while 03:00 falls
			// through to 凌晨.
			int hour = new Date(time).getHours();
			String prefix = "";
			if (hour >= 6 && hour < 8) {
				prefix = "早上";
			} else if (hour >= 8 && hour < 12) {
				prefix = "上午";
			} else if (hour >= 12 && hour < 14) {
				prefix = "中午";
			} else if (hour >= 14 && hour < 18) {
				prefix = "下午";
			} else if (hour >= 18 && hour < 24) {
				prefix = "晚上";
			} else {
				prefix = "凌晨";
			}
			result = prefix + simple.format(new Date(time));
		} else if(isTheSameYear(currentTime, time)) {
		    SimpleDateFormat simple = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
			simple.setTimeZone(localZone);
			result = simple.format(new Date(time));
		} else {
		    SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
			simple.setTimeZone(localZone);
			result = simple.format(new Date(time));
		}
    	return result;
    }

    /**
     * Compares calendar dates, not a 24-hour window: 23:59 and 00:01 of the next day count as
     * different days.
     */
    private static boolean isToady(Long currentTime, long time) {
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return simple.format(new Date(time)).equals(simple.format(new Date(currentTime)));
    }

    /**
     * Same-year check by formatted year in the default zone, used only after isToady has failed.
     */
    private static boolean isTheSameYear(Long currentTime, long time) {
        SimpleDateFormat simple = new SimpleDateFormat("yyyy", Locale.CHINA);
        return simple.format(new Date(time)).equals(simple.format(new Date(currentTime)));
    }
    
    public static void hideKeyboard(Activity activity, View v) {
    	// Silently does nothing when either argument is null.
    	if (activity == null || v == null) {
    		return;
    	}
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View v) {
        // Focus is requested first so the input method has a focused view to attach to.
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    public static Uri getOutputMediaFileUri(int type) {
        // Returns null when external storage is not mounted or no file could be built for the
        // type.
        File file = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
               getOutputMediaFile(type) : null;
        return file != null ? Uri.fromFile(file) : null;
    }
    
    /**
     * Joins the message storage directory (created if missing) with the name taken from the URL;
     * empty URLs or URLs ending in '/' give null.
     */
    public static String getMsgFilePath(String url) {
    	if (!TextUtils.isEmpty(url)) {
    	    String name = getMsgFileName(url);
    	    if (!TextUtils.isEmpty(name)) {
    	        return getMsgStorageDir() + File.separator + name;
    	    }
    	}
    	return null;
    }

    public static String getThumbImgPath(String url) {
        String path = getMsgFilePath(url);
        // The suffix is appended with no separator, so /dir/a.jpg becomes /dir/a.jpgthumb.
        return path != null ? path + "thumb" : null;
    }

    // file name is the part between the last '/' and the last '?'
    public static String getMsgFileName(String url) {
        String result = null;
        if (!TextUtils.isEmpty(url)) {
            int start = url.lastIndexOf('/') + 1;
            int end = url.lastIndexOf('?');
            if (end < start) {
                end = url.length();
            }
            result = url.substring(start, end);
        }
        return result;
    }

    public static String getMsgStorageDir() {
        String msgDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + IMConstants.IM_MSG_FILE_DIR;
        File dir = new File(msgDir);
        // The result of mkdirs is not checked, so the path is returned whether or not the
        // directory could be made; getMediaStorageDir instead returns null on failure.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return msgDir;
    }

    public static String getIconStorageDir() {
    	String iconDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + IMConstants.IM_ICON_DIR;
    	File dir = new File(iconDir);
    	if (!dir.exists()) {
    		dir.mkdirs();
    	}
    	return iconDir;
    }

    public static String getIconFilePath(String name) {
    	// Checks the mount state before touching storage and returns null when storage is
    	// unmounted or the name is empty; names get a .png extension.
    	boolean status = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    	if (status && !TextUtils.isEmpty(name)) {
    		String dir = getIconStorageDir();
    		if (!TextUtils.isEmpty(dir)) {
    			return dir + File.separator + name + ".png";
    		}
    	}
    	return null;
    }

    /**
     * Same directory as getMsgStorageDir, but returned as a File and null when it cannot be
     * created.
     */
    public static File getMediaStorageDir() {
        String msgDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + IMConstants.IM_MSG_FILE_DIR;
        File mediaStorageDir = new File(msgDir);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()) {
                Log.d(TAG, "fail to create directory !");
                return null;
            }
        }

        return mediaStorageDir;
    }


    public static File getOutputMediaFile(int type) {
        File mediaFile = null;
        File mediaStorageDir = getMediaStorageDir();
        if (mediaStorageDir != null) {

            // Second resolution: two calls of the same type within one second give the same path,
            // e.g. IMG_ followed by a yyyyMMdd_HHmmss stamp, with no extension.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
            if (type == MEDIA_TYPE_IMAGE) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp);
            } else if (type == MEDIA_TYPE_AUDIO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "AUDIO_" + timeStamp);
            } else if (MEDIA_TYPE_VIDEO == type){
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VIDEO_" + timeStamp);
            } else {
                // An unknown type returns null; if the storage directory is unavailable, mediaFile
                // stays null as well.
                return null;
            }
        }
        return mediaFile;
    }


    public static boolean checkModel() {
        int size = MODELS.length;
        // False when the model is unknown or the list is empty; otherwise true only on an exact,
        // case-sensitive match.
        if (Build.MODEL == null || size == 0) {
            return false;
        }
        boolean haveModel = false;
        for (int i = 0; i < size; i++) {
            if (Build.MODEL.equals(MODELS[i])) {
                haveModel = true;
                break;
            }
        }
        return haveModel;
    }

    public static void startVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // No initial delay, then 10 ms of vibration; repeat index -1 plays the pattern once.
        long [] pattern = {0,10};
        vibrator.vibrate(pattern,-1);
    }

    public static String getMsgContent(Context context, ChatMsg chatMsg) {
    	String content = "";
        // Text messages return their own content and media types return a localized placeholder;
        // type 4 and any unlisted type return an empty string.
        switch (chatMsg.getMsgType()) {
        case 0: // text
            content = chatMsg.getTextContent();
            break;
        case 1: // picture
            content = context.getString(R.string.bd_im_picture);
            break;
        case 2: // audio
            content = context.getString(R.string.bd_im_audio);
            break;
        case 3: // video
            content = context.getString(R.string.bd_im_video);
            break;
        case 5: // real-time audio
            content = context.getString(R.string.bd_im_real_time_audio);
            break;
        case 6: // real-time video
            content = context.getString(R.string.bd_im_real_time_video);
            break;
        case 7: // location
            content = context.getString(R.string.bd_im_send_location_item);
            break;
        default:
            break;
        }
        return content;
    }

    public static void setLastUpdateTime(long userId, long time) {
        lastUpdateTimeMap.put(userId, time);
    }

    /**
     * An unseen id returns -1 and is stored as -1, so later calls find it through containsKey.
     */
    public static long getLastUpdateTime(long userId) {
        long lastUpdateTime;
        if (lastUpdateTimeMap.containsKey(userId)) {
            lastUpdateTime = lastUpdateTimeMap.get(userId);
        } else {
            lastUpdateTime = -1;
            lastUpdateTimeMap.put(userId, lastUpdateTime);
        }
        return lastUpdateTime;
    }

    public static String getRealTimeMediaContent(boolean caller, boolean success, int code) {
        String str = "";
        try {
            // Produces an object such as {"caller":true,"success":false,"code":0}; on
            // JSONException the empty string is returned.
            JSONObject obj = new JSONObject();
            obj.put("caller", caller);
            obj.put("success", success);
            obj.put("code", code);
            str = obj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getRealTimeMediaContent JSONException", e);
        }
        return str;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5, and 10dp gives 15.5, which truncates to 15.
        return (int) (dpValue * scale + 0.5f);
    }

    public static void writeConfig(Context context, String uk, String key, boolean data) {
        // Every config helper shares this file and builds keys as key_uk, e.g. key mute with uk
        // 123 gives mute_123; commit writes synchronously.
        SharedPreferences preferences = context.getSharedPreferences("baidu_imsdk_common_data", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(key + "_" + uk, data).commit();
    }

    public static boolean readConfig(Context context, String uk, String key) {
        SharedPreferences preferences = context.getSharedPreferences("baidu_imsdk_common_data", Context.MODE_PRIVATE);
        // A flag that was never written reads as true.
        return preferences.getBoolean(key + "_" + uk, true);
    }

    public static void writeLongConfig(Context context, String uk, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences("baidu_imsdk_common_data", Context.MODE_PRIVATE);
        preferences.edit().putLong(key + "_" + uk, value).commit();
    }

    public static long readLongConfig(Context context, String uk, String key, long defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("baidu_imsdk_common_data", Context.MODE_PRIVATE);
        return preferences.getLong(key + "_" + uk, defaultValue);
    }

    public static void writeStringConfig(Context context, String uk, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("baidu_imsdk_common_data", Context.MODE_PRIVATE);
        preferences.edit().putString(key + "_" + uk, value).commit();
    }

    public static String readStringConfig(Context context, String uk, String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("baidu_imsdk_common_data", Context.MODE_PRIVATE);
        return preferences.getString(key + "_" + uk, defaultValue);
    }

    public static boolean removeConfig(Context context, String uk, String key) {
        SharedPreferences preferences = context.getSharedPreferences("baidu_imsdk_common_data", Context.MODE_PRIVATE);
        // Returns the commit result, so false means the removal was not persisted.
        return preferences.edit().remove(key + "_" + uk).commit();
    }

    /**
     * 获得软件版本号
     */
    public static int getAppVersionCode(Context context) {
        // Stays -1 if the package lookup fails.
        int versionCode = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersionCode NameNotFoundException", e);
        }
        return versionCode;
    }

    /**
     * 获得软件版本名称
     */
    public static String getAppVersionName(Context context) {
        // Stays null if the package lookup fails.
        String versionName = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersionName NameNotFoundException", e);
        }
        return versionName;
    }

    public static String getUserName(ChatUser user) {
    	String name = "";
    	// Named users show their own name; anonymous users get a name built from their IP
    	// location.
    	if (!user.isAnonymousUser()) {
    		name = user.getUserName();
    	} else {
    		name = createAnonyMousUserName(user.getIpInfo());
    	}
    	return name;
    }

    /**
     * The four municipalities; for these the province alone names the place.
     */
    private static final String[] ZXS_LIST = {"北京市", "天津市", "上海市", "重庆市"};
    public static String createAnonyMousUserName(IpInfo info) {
    	// Builds province + city + 客户, falling back to the country and then to 未知地区 when the
    	// earlier parts are empty; e.g. province 广东 with city 深圳 gives 广东深圳客户.
    	if (null == info) {
    		return "未知地区客户";
    	}
    	String name = new String();
    	if (!TextUtils.isEmpty(info.getProv())) {
    		// A municipality returns at once, so the city is never appended: 北京 gives 北京客户.
    		if (isZhiXiaShi(info.getProv())) { // 直辖市不再拼接城市名
    			return info.getProv() + "客户";
    		} else {
    			name += info.getProv();
    		}
    	}
    	if (!TextUtils.isEmpty(info.getCity())) {
    		name += info.getCity();
    	}
    	if (TextUtils.isEmpty(name)) {
    		// The country is used only when both province and city are empty; an empty or null
    		// country leads to the fallback below.
    		name = info.getCountry();
    	}
    	if (TextUtils.isEmpty(name)) {
    		name = "未知地区";
    	}
    	name += "客户";
    	return name;
    }

    
    /**
     * Uses startsWith, so both 北京 and 北京市 match; the caller never passes an empty province, which
     * would match every entry.
     */
    private static boolean isZhiXiaShi(String prov) {
		for (String str : ZXS_LIST) {
			if (str.startsWith(prov)) {
				return true;
			}
		}
		return false;
	}
}
