/*
 * Update-check reply: BaseResp's error fields say whether the check worked, and content holds the
 * version, description, force flag and url of the offered build.
 */
package com.baidu.android.imbclient.jsonbean.resp.system;

import com.baidu.android.imbclient.jsonbean.resp.BaseResp;

/**
 * Reply of the update check: content describes the newest client build.
 */
public class CheckAppUpdateResp extends BaseResp {
    private AppUpdateRespData content;

    public AppUpdateRespData getContent() {
        return content;
    }

    /**
     * force is "0" for an optional update; description is HTML; url is the APK to download.
     */
    public static class AppUpdateRespData {
        private String version;
        private String description;
        /**
         * Kept as text, so an optional update is recognised by comparing with the string "0", not
         * by parsing a number.
         */
        private String force;
        private String url;

        public String getVersion() {
            return version;
        }

        public String getDescription() {
            return description;
        }

        public String getForce() {
            return force;
        }

        public String getUrl() {
            return url;
        }
    }
}
