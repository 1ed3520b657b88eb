/*
 * Listener for IP lookups made for chat-list display. An implementation needs no method body,
 * because onResult has an empty default.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

/**
 * Asks for users' IP locations to name anonymous users in the chat list. onResult does nothing
 * unless overridden: a listener created with no body leaves the result to the SDK.
 */
public interface IGetUserIpForShowMessageLsitener extends IMListener {

    default void onResult(int errCode, String uidstr, ArrayList<IpInfo> infos, String errorDesc) {
    }
}
