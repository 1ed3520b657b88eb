package com.baidu.android.imsdk;

import java.util.ArrayList;

/**
 * Callback for adding group members in a batch, with the affected user ids.
 */
public interface IAddGrouopMembersBatchListener extends IMListener {
    void onAddGrouopMembersResult(int errorCode, String msg, ArrayList<Long> users);
}
