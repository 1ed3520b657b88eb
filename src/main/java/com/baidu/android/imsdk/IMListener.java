package com.baidu.android.imsdk;

/**
 * Common parent of the SDK's listeners, as ListenerManager holds them.
 */
public interface IMListener {
}
