/*
 * Base of the reply beans: each subclass adds its payload beside the shared error code and
 * message, which have getters only.
 */
package com.baidu.android.imbclient.jsonbean.resp;

/**
 * Envelope of every API reply: err_code 0 is success, msg tells what went wrong otherwise.
 */
public class BaseResp {
    private int err_code;
    private String msg;

    public int getErr_code() {
        return err_code;
    }

    public String getMsg() {
        return msg;
    }
}
