/*
 * Carries one chat-list entry between the list queries and updateChatRecord. Its defaults act as
 * markers, so an update names only the values it means to change.
 */
package com.baidu.android.imsdk;

/**
 * One conversation in the chat list (a chatrecord row). A null name or last message, and -1 for
 * the times and the unread count, mean "not known here": DBManager leaves those columns as they
 * are.
 */
public class ChatRecord {
    private int mCategory;
    private long mContacter;
    private String mName;
    private String mLastMsg;
    private long mLastMsgTime = -1;
    private long mLastOpenTime = -1;
    /**
     * -1 marks the count as not known, which is distinct from zero unread.
     */
    private long mNewMsgSum = -1;
    /**
     * Defaults to 1, so a new record is shown unless setShow changes it.
     */
    private int mShow = 1;
    private int mWeight;
    /**
     * Attached profile; the constructor does not set it, so it is null until setUser.
     */
    private ChatUser mUser;

    public ChatRecord(int category, long contacter, String name) {
        mCategory = category;
        mContacter = contacter;
        mName = name;
    }

    public int getCategory() {
        return mCategory;
    }

    public long getContacter() {
        return mContacter;
    }

    public String getName() {
        return mName;
    }

    public String getLastMsg() {
        return mLastMsg;
    }

    public void setLastMsg(String lastMsg) {
        mLastMsg = lastMsg;
    }

    public long getLastMsgTime() {
        return mLastMsgTime;
    }

    public void setLastMsgTime(long lastMsgTime) {
        mLastMsgTime = lastMsgTime;
    }

    public long getLastOpenTime() {
        return mLastOpenTime;
    }

    public void setLastOpenTime(long lastOpenTime) {
        mLastOpenTime = lastOpenTime;
    }

    public long getNewMsgSum() {
        return mNewMsgSum;
    }

    public void setNewMsgSum(long newMsgSum) {
        mNewMsgSum = newMsgSum;
    }

    public int getShow() {
        return mShow;
    }

    public void setShow(int show) {
        mShow = show;
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight(int weight) {
        mWeight = weight;
    }

    public ChatUser getUser() {
        return mUser;
    }

    public void setUser(ChatUser user) {
        mUser = user;
    }
}
