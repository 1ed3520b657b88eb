/*
 * Callback returning details for several groups requested in one batch.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

public interface IGetGroupsInfoBatchListener extends IMListener {
    void onGetGroupsInfoBatchResult(int errorCode, String msg, ArrayList<GroupInfo> groups);
}
