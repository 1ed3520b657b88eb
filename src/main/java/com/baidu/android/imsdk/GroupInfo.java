/*
 * Holds one group's details as plain fields. The constructor sets only the group id, which stays
 * fixed; every other field is filled through a setter.
 */
package com.baidu.android.imsdk;

/**
 * One group (a groupinfo row).
 */
public class GroupInfo {
    /**
     * No setter exists, so this id names the group for the object's whole life.
     */
    private long mGroupId;
    private String mGroupName;
    private long mGroupCreateTime;
    private int mType;
    private String mDescription;
    private int mMemberLimitation;
    private String mAnnouncement;
    /**
     * Int flag stored as given; nothing here interprets it, and like the other unset numbers it
     * defaults to 0.
     */
    private int mIsReceiveMessage;
    private int mIsNeedRemind;
    private String mTinyUrl;
    /**
     * Defaults to 0; no value is checked or interpreted here.
     */
    private int mStatus;

    /**
     * Strings stay null and numbers stay 0 until their setters run.
     */
    public GroupInfo(long groupId) {
        mGroupId = groupId;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
    }

    public long getGroupCreateTime() {
        return mGroupCreateTime;
    }

    public void setGroupCreateTime(long groupCreateTime) {
        mGroupCreateTime = groupCreateTime;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public int getMemberLimitation() {
        return mMemberLimitation;
    }

    public void setMemberLimitation(int memberLimitation) {
        mMemberLimitation = memberLimitation;
    }

    public String getAnnouncement() {
        return mAnnouncement;
    }

    public void setAnnouncement(String announcement) {
        mAnnouncement = announcement;
    }

    public int getIsReceiveMessage() {
        return mIsReceiveMessage;
    }

    public void setIsReceiveMessage(int isReceiveMessage) {
        mIsReceiveMessage = isReceiveMessage;
    }

    public int getIsNeedRemind() {
        return mIsNeedRemind;
    }

    public void setIsNeedRemind(int isNeedRemind) {
        mIsNeedRemind = isNeedRemind;
    }

    public String getTinyUrl() {
        return mTinyUrl;
    }

    public void setTinyUrl(String tinyUrl) {
        mTinyUrl = tinyUrl;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }
}
