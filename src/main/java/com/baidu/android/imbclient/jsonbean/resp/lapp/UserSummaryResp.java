/*
 * Holds a user-summary reply: the total, new and active user counts, plus a list of per-timestamp
 * entries with their own new and active counts. All counts are strings, set and read through plain
 * accessors with no parsing or validation. Callers must convert them and handle null for any value
 * never set, the list included.
 */
package com.baidu.android.imbclient.jsonbean.resp.lapp;

import com.baidu.android.imbclient.jsonbean.resp.BaseResp;

import java.util.List;

public class UserSummaryResp extends BaseResp {
    private String total_user; //总用户数
    private String new_user;//新增用户数
    private String active_user; //活跃用户

    private List<UserSummaryRespData> data;

    public String getTotal_user() {
        return total_user;
    }

    public void setTotal_user(String total_user) {
        this.total_user = total_user;
    }

    public String getNew_user() {
        return new_user;
    }

    public void setNew_user(String new_user) {
        this.new_user = new_user;
    }

    public String getActive_user() {
        return active_user;
    }

    public void setActive_user(String active_user) {
        this.active_user = active_user;
    }

    public List<UserSummaryRespData>  getData() {
        return data;
    }

    public void setData(List<UserSummaryRespData> data) {
        this.data = data;
    }

    /**
     * One point in the summary series, pairing a timestamp string with the new and active user
     * counts at that point.
     */
    public static class UserSummaryRespData {
        private String timestamp;
        private String new_user;
        private String active_user;

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getNew_user() {
            return new_user;
        }

        public void setNew_user(String new_user) {
            this.new_user = new_user;
        }

        public String getActive_user() {
            return active_user;
        }

        public void setActive_user(String active_user) {
            this.active_user = active_user;
        }
    }



}
