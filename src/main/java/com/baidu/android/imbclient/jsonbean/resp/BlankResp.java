/*
 * Response type that declares nothing beyond what BaseResp provides.
 */
package com.baidu.android.imbclient.jsonbean.resp;

public class BlankResp extends BaseResp {
            
}
