/*
 * Wraps DBManager's user rows behind a stateless singleton and adds list helpers. getFriendList
 * and getUserBatch build new lists from DBManager lookups, and each update returns DBManager's
 * result unchanged.
 */
package com.baidu.android.imsdk.db;

import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.IpInfo;

import java.util.ArrayList;

/**
 * The users of the local store, as the SDK reads and updates them; each call is DBManager's.
 */
public class IMUserManager {

    /**
     * Created eagerly and holding no state, so every caller shares the same pass-through.
     */
    private static final IMUserManager INSTANCE = new IMUserManager();

    public static IMUserManager getInstance() {
        return INSTANCE;
    }

    /** The stored user, or null. */
    public ChatUser getChatUser(long uid) {
        return DBManager.getInstance().getChatUser(uid);
    }

    public boolean isUserExist(long uid) {
        return null != getChatUser(uid);
    }

    /** The uids of the local friends (status 0). */
    public ArrayList<Long> getFriendList() {
        ArrayList<Long> uids = new ArrayList<Long>();
        ArrayList<ChatUser> friends = DBManager.getInstance().getLocalFriendList();
        // A null list from DBManager yields an empty result rather than null.
        for (int i = 0; null != friends && i < friends.size(); i++) {
            uids.add(friends.get(i).getUserId());
        }
        return uids;
    }

    /** The stored profiles of those uids that are stored. */
    public ArrayList<ChatUser> getUserBatch(ArrayList<Long> uids) {
        ArrayList<ChatUser> users = new ArrayList<ChatUser>();
        // Null uids give an empty list. Unstored uids are skipped, so the result can be shorter
        // than the input and its positions need not match it.
        for (int i = 0; null != uids && i < uids.size(); i++) {
            ChatUser user = getChatUser(uids.get(i));
            if (null != user) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Makes the same DBManager call as updateUserIp below; the two differ only in name.
     */
    public int updateIpInfoExist(long uid, int ipExist) {
        return DBManager.getInstance().updateUserIp(uid, ipExist);
    }

    public int updateUserIp(long uid, int ipExist) {
        return DBManager.getInstance().updateUserIp(uid, ipExist);
    }

    public int updateUserIpInfo(ArrayList<IpInfo> infos) {
        return DBManager.getInstance().updateUserIpInfo(infos);
    }

    public int updateUserStatus(long uid, int status) {
        return DBManager.getInstance().updateUserStatus(uid, status);
    }

    /**
     * Status and friend group change in one DBManager call.
     */
    public int updateUserStatusAndGroupid(long uid, int status, long friendGroupId) {
        return DBManager.getInstance().updateUserStatusAndFgroupId(uid, status, friendGroupId);
    }

    public int updateUserStatusReverse(long uid, int status) {
        return DBManager.getInstance().updateUserStatusReverse(uid, status);
    }
}
