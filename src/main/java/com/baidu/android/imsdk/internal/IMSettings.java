/*
 * Exposes the SDK debug flag by delegating to Constants, holding no state itself.
 */
package com.baidu.android.imsdk.internal;

/**
 * The settings as the app reads them; the same flag as Constants.
 */
public class IMSettings {

    public static boolean isDebugMode() {
        return Constants.isDebugMode();
    }
}
