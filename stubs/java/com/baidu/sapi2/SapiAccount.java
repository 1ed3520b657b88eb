// Stand-in for the passport sign-in SDK's session record (not rebuilt).
package com.baidu.sapi2;

public class SapiAccount {
    public String uid;
    public String bduss;
    public String displayname;
}
