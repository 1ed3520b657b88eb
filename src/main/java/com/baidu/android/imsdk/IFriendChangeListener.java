/*
 * Change notification that carries no data, so the receiver has to read the friends again itself.
 */
package com.baidu.android.imsdk;

public interface IFriendChangeListener extends IMListener {
    void onFriendChangeResult();
}
