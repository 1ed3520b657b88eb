/*
 * Holds one group member's uid, name and role, which cannot change after construction, and copies
 * all three through a Parcel.
 */
package com.baidu.android.imsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One member of a group; parcelled into the service's Intent extras.
 */
public class GroupMember implements Parcelable {
    private long mUid;
    private String mUserName;
    private int mRole;

    public GroupMember(long uid, String userName, int role) {
        mUid = uid;
        mUserName = userName;
        mRole = role;
    }

    public long getUid() {
        return mUid;
    }

    public int getRole() {
        return mRole;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order uid, name, role must match the constructor arguments that CREATOR reads.
        dest.writeLong(mUid);
        dest.writeString(mUserName);
        dest.writeInt(mRole);
    }

    public static final Parcelable.Creator<GroupMember> CREATOR = new Parcelable.Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel source) {
            // Left-to-right argument evaluation makes the three reads line up with the three
            // writes.
            return new GroupMember(source.readLong(), source.readString(), source.readInt());
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };
}
