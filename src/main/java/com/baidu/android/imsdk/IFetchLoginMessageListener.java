package com.baidu.android.imsdk;

/** Marks a listener for the messages fetched at login. */
public interface IFetchLoginMessageListener extends IMListener {
}
