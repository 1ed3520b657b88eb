/*
 * Keeps lists sorted on insert and supplies the two orderings used with it: contacts by name
 * pinyin, and friend groups with the default group first and the rest by name pinyin. addItemSTOB
 * assumes the list is already sorted by the same comparator it is given.
 */
package com.baidu.android.imbclient.common;

import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.FriendGroupInfo;
import com.baidu.android.imsdk.IMConstants;

import java.util.Comparator;
import java.util.List;

/**
 * 排序算法类
 *
 */
public class MyAlgorithmic {

    /**
     * 将数据加入集合,并保持有序
     * 
     * @param list 待加入的集合
     * @param tObject 要加入集合的对象
     * @param comparator 比较器
     * @return 插入的对象在集合中的索引值  若插入失败-1
     */
    static public <T> int addItemSTOB(List<T> list, T tObject,
            Comparator<T> comparator) {
        // Linear scan: i stops at the first element greater than tObject, so inserting b into [a,
        // c] lands at 1, and an empty list inserts at 0. An equal element met first returns -1 and
        // leaves the list unchanged, so on a sorted list any duplicate is rejected.
        int i = 0;
        for (T item : list) {
            if (comparator.compare(tObject, item) < 0)
                break;
            else if (comparator.compare(tObject, item) == 0)
                return -1;
            i++;
        }
        list.add(i, tObject);
        return i;
    }

    /** 比较ChatUser */
    public static class ComparatorChatUser implements Comparator<ChatUser> {

        @Override
        public int compare(ChatUser lhs, ChatUser rhs) {
            String namepy1 = lhs.getUserNamePy();
            String namepy2 = rhs.getUserNamePy();
            // Case is ignored; a null pinyin on either side throws NullPointerException.
            return namepy1.compareToIgnoreCase(namepy2);
        }

    }
    /** 比较FriendGroupInfo */
    public static class ComparatorFGroup implements Comparator<FriendGroupInfo> {

        @Override
        public int compare(FriendGroupInfo lhs, FriendGroupInfo rhs) {
            long id1 = lhs.getFriendGroupId();
            long id2 = rhs.getFriendGroupId();
            int rst;
            if (id2 == id1)
                rst = 0;
            else if (id2 == IMConstants.DEFAULT_FRIEND_GROUP_ID)// the default group sorts first: the contacts tab gives position 0 no group menu
                rst = 1;
            else if(id1 == IMConstants.DEFAULT_FRIEND_GROUP_ID)
                rst = -1;
            else {
                // Two distinct groups whose pinyin compare equal also return 0, so addItemSTOB
                // treats the second one as a duplicate and does not insert it.
                String namepy1 = lhs.getFriendGroupNamePy();
                String namepy2 = rhs.getFriendGroupNamePy();
                rst = namepy1.compareToIgnoreCase(namepy2);
            }
            
            return rst;
        }
    }
}
