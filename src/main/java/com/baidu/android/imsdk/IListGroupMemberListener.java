/*
 * Callback returning the members of a group, with an error code.
 */
package com.baidu.android.imsdk;

import java.util.ArrayList;

public interface IListGroupMemberListener extends IMListener {
    void onListGroupMemberResult(int errorCode, String msg, ArrayList<GroupMember> members);
}
