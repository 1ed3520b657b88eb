/*
 * Callback returning generated object urls keyed by string, with an error code.
 */
package com.baidu.android.imsdk;

import java.util.HashMap;

public interface IGenBcsObjectUrlListener extends IMListener {
    void onGenBcsUrlResult(int errorCode, HashMap<String, String> urls);
}
