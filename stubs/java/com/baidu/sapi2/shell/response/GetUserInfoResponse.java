// Stand-in for the passport sign-in SDK's user info reply (not rebuilt). The stand-in has no
// avatars, so portrait stays null.
package com.baidu.sapi2.shell.response;

public class GetUserInfoResponse {
    public String portrait;
}
