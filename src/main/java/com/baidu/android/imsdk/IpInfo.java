/*
 * Carries one user's IP address and location fields, keyed by uid. IMService.ipInfos fills one per
 * entry of a 91 answer, and IMUserManager.updateUserIpInfo writes the list to the store.
 */
package com.baidu.android.imsdk;

/**
 * IP location of a user (the ip* columns of userinfo).
 */
public class IpInfo {
    private long mUid;
    private String mIp;
    private String mIsp;
    private String mCountry;
    private String mProv;
    private String mCity;
    private String mCounty;

    /**
     * All fields start unset: uid 0 and the strings null. ipInfos leaves a string null when the
     * answer lacks it.
     */
    public IpInfo() {
    }

    public long getUid() {
        return mUid;
    }

    public void setUid(long uid) {
        mUid = uid;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    public String getIsp() {
        return mIsp;
    }

    public void setIsp(String isp) {
        mIsp = isp;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getProv() {
        return mProv;
    }

    public void setProv(String prov) {
        mProv = prov;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getCounty() {
        return mCounty;
    }

    public void setCounty(String county) {
        mCounty = county;
    }
}
