/*
 * Base fragment that holds the contact a chat screen works with, either a ChatUser or a GroupInfo,
 * along with its numeric id and a category flag set by callers. setUser and setGroup each update
 * the typed field, the shared contacter object and the id.
 */
package com.baidu.android.imbclient.ui.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.GroupInfo;

public abstract class AbstractFragment extends Fragment{
    
    protected View mMainView;
    protected Activity mActivity;
    
    protected ChatUser mUser;
    protected GroupInfo mGroupInfo;
    protected long mContacter;
    
    /**
     * Whichever of user or group was set last, including null.
     */
    private Object mContacterObject;
    /**
     * 用于区分用户界面与群组界面
     */
    protected int mCategory;
     
    /**
     * 获取fragment的布局页面
     */
    public View getMainView() {
        return mMainView;
    }
    
    /**
     * 获取此fragment选中的用户
     */
    public ChatUser getUser() {
        return mUser;
    }
    
    public void setUser(ChatUser user) {
        this.mUser = user;
        
        // Replaced even by null, while mContacter below changes only for a non-null user, so
        // clearing the user keeps the previous id.
        mContacterObject = mUser;
        
        if(mUser != null) {
            this.mContacter = mUser.getUserId();
        }
    }
    
    /**
     * 获取联系人id，为用户id或群组id
     */
    public long getContacter() {
        return mContacter;
    }
    
    /**
     * 获取此fragment选中的分类category
     */
    public int getCategory() {
        return mCategory;
    }
    
    public void setCategory(int category) {
        mCategory = category;
    }
    
    /**
     * 设置此fragment选中的群组
     */
    public void setGroup(GroupInfo group) {
        this.mGroupInfo = group;
        
        // The group replaces any user as the contacter object, though mUser itself is left
        // unchanged; the id keeps its old value when group is null.
        mContacterObject = mGroupInfo;
        
        if(mGroupInfo != null) {
            this.mContacter = mGroupInfo.getGroupId();
        }
    }
    
    /**
     * 获取此fragment选中的群组
     */
    public GroupInfo getGroup() {
        return mGroupInfo;
    }
    
    /**
     * 获取联系人对象，为最近设置的用户或群组
     */
    public Object getContacterObject() {
        return mContacterObject;
    }
    
 
}
