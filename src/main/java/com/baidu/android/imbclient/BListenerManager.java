/*
 * Keeps process-wide lists of record-deletion and friend-change callbacks behind a singleton
 * created at class load. The register methods skip a listener already in the list, so each is
 * stored at most once. The unregister methods and clearAllListener remove entries. The getters
 * return the live lists themselves, so anyone iterating them sees later registrations and removals
 * directly.
 */
package com.baidu.android.imbclient;

import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.FriendGroupInfo;

import java.util.ArrayList;
import java.util.List;

public class BListenerManager {
    private static BListenerManager mRLManager = new BListenerManager();
    private List<RecordListener> mRecordListeners = new ArrayList<RecordListener>();
    private List<FriendListener> mFriendListeners = new ArrayList<FriendListener>();
    
    private BListenerManager() {
        
    }
    
    /**
     * The instance is created when the class loads, so this never returns null.
     */
    public static synchronized  BListenerManager getInstance() {
        return mRLManager;
    }
    
    /**
     * 注册记录修改监听器
     * @param listener
     */
    public void registerRecordListener(RecordListener listener) {
        if(!mRecordListeners.contains(listener)) {
            mRecordListeners.add(listener);
        }
    }
    
    /**
     * 反注册记录修改监听器
     * @param listener
     */
    public void unRegisterRecordListener(RecordListener listener) {
        // Removing a listener that was never registered leaves the list unchanged.
        mRecordListeners.remove(listener);
    }
    
    /**
     * 注册好友信息修改监听器
     * @param listener
     */
    public void registerFriendListener(FriendListener listener) {
        if(!mFriendListeners.contains(listener)) {
            mFriendListeners.add(listener);
        }
    }
    
    /**
     * 反注册好友修改监听器
     * @param listener
     */
    public void unRegisterFriendListener(FriendListener listener) {
        mFriendListeners.remove(listener);
    }
    
    public List<RecordListener> getRecordListeners() {
        return mRecordListeners;
    }
    
    public List<FriendListener> getFriendListeners() {
        return mFriendListeners;
    }
    
    /**
     * Empties both lists at once; registered objects receive no further calls through these
     * getters.
     */
    public void clearAllListener() {
        mFriendListeners.clear();
        mRecordListeners.clear();
    }
    
    public interface RecordListener {
        void onRecordDel(int type, long userId);
    }
    
    public interface FriendListener {
        void onFriendAdd(ChatUser chatUser);
        void onFriendGroupAdd(FriendGroupInfo info);
        void onAssignFGroup(long friendId, long fGroupId);
    }
}
