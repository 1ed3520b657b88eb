// Stand-in for the passport sign-in SDK's login sharing choice (not rebuilt).
package com.baidu.sapi2.utils.enums;

public enum LoginShareStrategy {
    CHOICE
}
