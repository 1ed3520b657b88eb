/*
 * Change notification that carries no data, so receivers must read group state again themselves.
 */
package com.baidu.android.imsdk;

public interface IGroupChangeListener extends IMListener {
    void onGroupChangeResult();
}
