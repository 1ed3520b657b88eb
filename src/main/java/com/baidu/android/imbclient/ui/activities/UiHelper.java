/*
 * Provides small UI helpers through one lazily created shared instance: opening the chat screen
 * for a user, showing short toasts, and building the default friend group with its pinyin name.
 */
package com.baidu.android.imbclient.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.FriendGroupInfo;
import com.baidu.android.imsdk.IMConstants;
import com.baidu.android.imsdk.utils.PinyinUtils;

/**
 * <p>
 * Title: 定义Activity调用的帮助类
 * </p>
 * <p>
 * Description: 定义Activity需要的数据和所需的服务方法
 * </p>
 */
public class UiHelper {
    private static UiHelper mUiHelper = null;

    View view = null;

    private UiHelper() {
    }

    /**
     * The first call creates the instance, and later calls return the same one.
     */
    public static UiHelper getInstance() {
        if (mUiHelper == null) {
            mUiHelper = new UiHelper();
        }
        return mUiHelper;
    }

    public void startChatActivity(Context context, ChatUser user) {
        // A null user opens nothing; otherwise the user is passed in the extra named "user".
        if (user != null) {
            Intent intent = new Intent(context, ChatActivity.class);

            intent.putExtra("user", user);
            context.startActivity(intent);

        }

    }

    public void makeToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 返回一个默认的FriendGroupInfo
     */

    public FriendGroupInfo createDefaultFGroupInfo() {
        // The default group uses IMConstants' default id, and its pinyin name is computed by
        // PinyinUtils from the same text.
        FriendGroupInfo fInfo = new FriendGroupInfo(IMConstants.DEFAULT_FRIEND_GROUP_ID, "默认分组");
        String py = PinyinUtils.getPingYin("默认分组");
        fInfo.setFriendGroupNamePy(py);
        return fInfo;
    }

    /**
     * Callback for passing a chosen friend group back to the caller.
     */
    public interface FGroupSelectListener {
        public void onFGroupSelected(FriendGroupInfo info);
    }

}
