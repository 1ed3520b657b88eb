// Stand-in for the passport sign-in SDK's server environments (not rebuilt).
package com.baidu.sapi2.utils.enums;

public enum Domain {
    DOMAIN_ONLINE, DOMAIN_QA, DOMAIN_RD
}
