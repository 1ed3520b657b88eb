/*
 * Looks up resource ids by name at run time through Resources.getIdentifier, using the given
 * context's package, with one public method per resource type. A null context or an empty name
 * returns 0, the same value getIdentifier gives for an unknown name, so callers test for 0 either
 * way. getDefaultHead builds on getDrawableId to hand out copies of one cached portrait drawable.
 */
package com.baidu.android.imbclient.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class ResourceUtils {

	private static Drawable mDrawable = null;
	
	private static int getResId(Context activity, String resName,
			String resTypeName) {
		// The package comes from the passed context, so the name is resolved within that package's
		// resources.
		return activity.getResources().getIdentifier(resName, resTypeName,
				activity.getPackageName());
	}

	public static int getResId(Context activity, String resName) {
		if (activity == null || TextUtils.isEmpty(resName))
			return 0;
		return getResId(activity, resName, "id");
	}

	public static int getLayoutId(Context activity, String name) {
		if (activity == null || TextUtils.isEmpty(name))
			return 0;
		return getResId(activity, name, "layout");
	}

	public static int getStringId(Context activity, String name) {
		if (activity == null || TextUtils.isEmpty(name))
			return 0;
		return getResId(activity, name, "string");
	}

	public static int getColorId(Context activity, String name) {
		if (activity == null || TextUtils.isEmpty(name)) {
			return 0;
		}
		return getResId(activity, name, "color");
	}

	public static int getDrawableId(Context activity, String name) {
		if (activity == null || TextUtils.isEmpty(name)) {
			return 0;
		}
		return getResId(activity, name, "drawable");
	}

	public static int getAnimId(Context activity, String name) {
		if (activity == null || TextUtils.isEmpty(name)) {
			return 0;
		}
		return getResId(activity, name, "anim");
	}

	public static int getDimenId(Context activity, String name) {
		if (activity == null || TextUtils.isEmpty(name)) {
			return 0;
		}
		return getResId(activity, name, "dimen");
	}
	
	/**
	 * 获取默认头像
	 * @param activity
	 * @return
	 */
	public static Drawable getDefaultHead(Activity activity) {
		// The first drawable loaded is cached in a static field; every caller gets a new instance
		// from its shared state, so no view's callback or bounds stay on the cached one.
		if (mDrawable == null) {
			int id =  ResourceUtils.getDrawableId(activity, "bd_im_portrait_online");
			// If the name is not found, the id is 0 and getDrawable throws
			// Resources.NotFoundException, leaving mDrawable null for the next call.
			mDrawable = activity.getResources().getDrawable(id);
		}
		return mDrawable.getConstantState().newDrawable(activity.getResources());
	}
}
