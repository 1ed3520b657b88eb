/*
 * Callback that delivers fetched chat messages together with an error code.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

public interface IFetchMessageListener extends IMListener {
    void onFetchMessageResult(int errorCode, ArrayList<ChatMsg> msgs);
}
