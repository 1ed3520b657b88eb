/*
 * Holds a user's profile and friendship state as plain fields, with an optional IpInfo. Flag
 * methods derive booleans from int codes. writeToParcel and CREATOR copy every field in one fixed
 * order, with a presence marker in front of the IpInfo values.
 */
package com.baidu.android.imsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user (a userinfo row), with its IP location when known. Parcelled into Intent extras.
 */
public class ChatUser implements Parcelable {
    private long mUserId;
    private String mUserName;
    private String mIconUrl;
    private String mTinyUrl;
    private String mCity;
    private String mProvince;
    private int mSex;
    private String mUserDetail;
    private long mPhone;
    /** 0 friend, 1 request pending. */
    private int mStatus;
    private int mStatusReverse;
    private String mUserNamePy;
    private String mAlias;
    private String mSignature;
    private String mTag;
    private long mFriendGroup;
    /** 0 anonymous, 1-3 registered. */
    private int mAccountType;
    /** 1 once the profile was fetched from the server. */
    private int mUserInfoFetchState;
    /** The ip_exsit value: 0 when the IP location is stored. */
    private int mIpLocationExist = 1;
    /**
     * Null when no location is known; the parcel records that case with a 0 marker.
     */
    private IpInfo mIpInfo;

    /**
     * Only id, name and icon are set here; every other field keeps its default until a setter or
     * the parcel fills it.
     */
    public ChatUser(long uid, String userName, String iconUrl) {
        mUserId = uid;
        mUserName = userName;
        mIconUrl = iconUrl;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getTinyUrl() {
        return mTinyUrl;
    }

    public void setTinyUrl(String tinyUrl) {
        mTinyUrl = tinyUrl;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public int getSex() {
        return mSex;
    }

    public void setSex(int sex) {
        mSex = sex;
    }

    public String getUserDetail() {
        return mUserDetail;
    }

    public void setUserDetail(String userDetail) {
        mUserDetail = userDetail;
    }

    public long getPhone() {
        return mPhone;
    }

    public void setPhone(long phone) {
        mPhone = phone;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatusReverse() {
        return mStatusReverse;
    }

    public void setStatusReverse(int statusReverse) {
        mStatusReverse = statusReverse;
    }

    public String getUserNamePy() {
        return mUserNamePy;
    }

    public void setUserNamePy(String userNamePy) {
        mUserNamePy = userNamePy;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public long getFriendGroup() {
        return mFriendGroup;
    }

    public void setFriendGroup(long friendGroup) {
        mFriendGroup = friendGroup;
    }

    public int getAccountType() {
        return mAccountType;
    }

    public void setAccountType(int accountType) {
        mAccountType = accountType;
    }

    /**
     * The field starts at 0, so a user built by the constructor counts as anonymous until
     * setAccountType gives a value from 1 to 3.
     */
    public boolean isAnonymousUser() {
        return mAccountType == 0;
    }

    public int getUserInfoFetchState() {
        return mUserInfoFetchState;
    }

    public void setUserInfoFetchState(int userInfoFetchState) {
        mUserInfoFetchState = userInfoFetchState;
    }

    /**
     * Starts at 0, so this is false until setUserInfoFetchState(1); any value other than 1 also
     * reads as not fetched.
     */
    public boolean isUserInfoFetched() {
        return mUserInfoFetchState == 1;
    }

    /**
     * The test is inverted: 0 means stored, so the default 1 reads as false until
     * setIsIpLocationExist(0).
     */
    public boolean isIpLocationExist() {
        return mIpLocationExist == 0;
    }

    public void setIsIpLocationExist(int ipLocationExist) {
        mIpLocationExist = ipLocationExist;
    }

    public IpInfo getIpInfo() {
        return mIpInfo;
    }

    public void setIpInfo(IpInfo ipInfo) {
        mIpInfo = ipInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format. CREATOR must read the same fields in the same order,
        // using the same int, long or string kind for each.
        dest.writeLong(mUserId);
        dest.writeString(mUserName);
        dest.writeString(mIconUrl);
        dest.writeString(mTinyUrl);
        dest.writeString(mCity);
        dest.writeString(mProvince);
        dest.writeInt(mSex);
        dest.writeString(mUserDetail);
        dest.writeLong(mPhone);
        dest.writeInt(mStatus);
        dest.writeInt(mStatusReverse);
        dest.writeString(mUserNamePy);
        dest.writeString(mAlias);
        dest.writeString(mSignature);
        dest.writeString(mTag);
        dest.writeLong(mFriendGroup);
        dest.writeInt(mAccountType);
        dest.writeInt(mUserInfoFetchState);
        dest.writeInt(mIpLocationExist);
        // The 1 or 0 marker tells the reader whether the seven IpInfo values follow; without it, a
        // null IpInfo could not be told apart from the data after it.
        dest.writeInt(mIpInfo != null ? 1 : 0);
        if (mIpInfo != null) {
            // Written in the order uid, ip, isp, country, prov, city, county, matching the setters
            // called in CREATOR.
            dest.writeLong(mIpInfo.getUid());
            dest.writeString(mIpInfo.getIp());
            dest.writeString(mIpInfo.getIsp());
            dest.writeString(mIpInfo.getCountry());
            dest.writeString(mIpInfo.getProv());
            dest.writeString(mIpInfo.getCity());
            dest.writeString(mIpInfo.getCounty());
        }
    }

    public static final Parcelable.Creator<ChatUser> CREATOR = new Parcelable.Creator<ChatUser>() {
        @Override
        public ChatUser createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so these reads match the first three writes:
            // id, name, icon.
            ChatUser user = new ChatUser(source.readLong(), source.readString(), source.readString());
            user.mTinyUrl = source.readString();
            user.mCity = source.readString();
            user.mProvince = source.readString();
            user.mSex = source.readInt();
            user.mUserDetail = source.readString();
            user.mPhone = source.readLong();
            user.mStatus = source.readInt();
            user.mStatusReverse = source.readInt();
            user.mUserNamePy = source.readString();
            user.mAlias = source.readString();
            user.mSignature = source.readString();
            user.mTag = source.readString();
            user.mFriendGroup = source.readLong();
            user.mAccountType = source.readInt();
            user.mUserInfoFetchState = source.readInt();
            user.mIpLocationExist = source.readInt();
            // The IpInfo values are read only when the marker is 1; otherwise mIpInfo stays null.
            if (source.readInt() == 1) {
                // A new IpInfo is built from the seven values, so the receiver gets its own
                // instance.
                IpInfo info = new IpInfo();
                info.setUid(source.readLong());
                info.setIp(source.readString());
                info.setIsp(source.readString());
                info.setCountry(source.readString());
                info.setProv(source.readString());
                info.setCity(source.readString());
                info.setCounty(source.readString());
                user.mIpInfo = info;
            }
            return user;
        }

        @Override
        public ChatUser[] newArray(int size) {
            return new ChatUser[size];
        }
    };
}
