/*
 * Reply bean for the light-app list: the shared error envelope plus apps, a list of nested entries
 * that each hold an id, name, logo and status.
 */
package com.baidu.android.imbclient.jsonbean.resp.lapp;

import com.baidu.android.imbclient.jsonbean.resp.BaseResp;

import java.util.List;

/**
 * The light apps the passport account may serve. status 1 marks a closed app.
 */
public class LappsInfoResp extends BaseResp {
    private List<LappsInfoRespData> apps;

    public List<LappsInfoRespData> getApps() {
        return apps;
    }

    /**
     * Static nested class, so entries can be built without an outer reply instance.
     */
    public static class LappsInfoRespData {
        private String id;
        private String name;
        private String logo;
        private int status;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getLogo() {
            return logo;
        }

        public int getStatus() {
            return status;
        }
    }
}
