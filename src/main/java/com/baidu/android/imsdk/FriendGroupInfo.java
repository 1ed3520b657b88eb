/*
 * Holds a friend group's id and name, plus an optional pinyin form of the name that is set
 * separately.
 */
package com.baidu.android.imsdk;

/**
 * One friend group (a friendgroup row); the pinyin of its name is kept for sorting only.
 */
public class FriendGroupInfo {
    /**
     * No setter changes the id after construction.
     */
    private long mFriendGroupId;
    private String mFriendGroupName;
    /**
     * Null until setFriendGroupNamePy; the constructor does not derive it from the name.
     */
    private String mFriendGroupNamePy;

    public FriendGroupInfo(long friendGroupId, String friendGroupName) {
        mFriendGroupId = friendGroupId;
        mFriendGroupName = friendGroupName;
    }

    public long getFriendGroupId() {
        return mFriendGroupId;
    }

    public String getFriendGroupName() {
        return mFriendGroupName;
    }

    public void setFriendGroupName(String friendGroupName) {
        mFriendGroupName = friendGroupName;
    }

    public String getFriendGroupNamePy() {
        return mFriendGroupNamePy;
    }

    public void setFriendGroupNamePy(String friendGroupNamePy) {
        mFriendGroupNamePy = friendGroupNamePy;
    }
}
