/*
 * Holds one chat message: its row fields, its JSON content, and values that setMsgContent reads
 * out of that content. The constructor and every content change go through setMsgContent. Content
 * getters return those cached values. The type setters overwrite the same cached fields without
 * touching mMsgContent, so a later setMsgContent discards what they set. Image, audio and video
 * share one url field, and audio and video share one duration and one format field. The whole
 * object except the decoded bitmap crosses processes through writeToParcel and CREATOR, which must
 * read the fields in exactly the order they are written.
 */
package com.baidu.android.imsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One message (a message row). The content is JSON whose fields depend on the type: text
 * {"text"}, image {"url","thumbnail"}, audio {"url","format","duration"}, video
 * {"url","format","duration","thumbnail"}, real-time media {"caller","success","code"}, group
 * notices {"group_id","members":[{"member_uid"}]}; thumbnails are Base64. The content getters read
 * those fields; the content setters change the value held beside the content, not the content:
 * an image being uploaded shows its local file:// url while its content keeps the url it is sent
 * with. Parcelled, with every field, into the service's Intent extras.
 */
public class ChatMsg implements Parcelable {
    private static final String TAG = "ChatMsg";

    /** message._id; -1 until stored. */
    private long mRowId = -1;
    private long mMsgId;
    private int mCategory;
    private int mMsgType;
    private long mContacter;
    private long mFromUser;
    private String mMsgContent;
    /** Seconds. */
    private long mMsgTime;
    /** 0 sent, 1 sending, 2 failed. */
    private int mStatus;
    private long mGroupMsgId;
    private int mMsgRead;
    /** Notices only (0, 1, 10, 11); -1 for other messages. */
    private int mNotifyCmd = -1;
    private String mLocalUrl;

    // Read from the content.
    private String mText;
    private String mUrl;
    /**
     * Raw thumbnail bytes taken from the Base64 field; mThumbnailBitmap is decoded from them
     * lazily and is never parcelled.
     */
    private byte[] mThumbnail;
    private int mFormat;
    private int mDuration;
    private boolean mCaller;
    private boolean mSuccess;
    /**
     * Member names joined with 、, built only when the content has a members array; null otherwise.
     */
    private String mMembersName;

    // For the chat list only.
    private int mProgress;
    private int mArrayIndex;
    private boolean mReSend;
    /**
     * Cache for getImgThumbnail, reset to null whenever the bytes change so an old image is not
     * returned.
     */
    private Bitmap mThumbnailBitmap;

    /**
     * Content is parsed here, so the content getters work without a separate setMsgContent call;
     * the row id stays -1 and the time, status and ids stay 0 until set.
     */
    public ChatMsg(int category, int type, long contacter, long fromUser, String content) {
        mCategory = category;
        mMsgType = type;
        mContacter = contacter;
        mFromUser = fromUser;
        setMsgContent(content);
    }

    public long getRowId() {
        return mRowId;
    }

    public void setRowId(long rowId) {
        mRowId = rowId;
    }

    public long getMsgId() {
        return mMsgId;
    }

    public void setMsgId(long msgId) {
        mMsgId = msgId;
    }

    public int getCategory() {
        return mCategory;
    }

    public void setCategory(int category) {
        mCategory = category;
    }

    public int getMsgType() {
        return mMsgType;
    }

    public long getContacter() {
        return mContacter;
    }

    public void setContacter(long contacter) {
        mContacter = contacter;
    }

    public long getFromUser() {
        return mFromUser;
    }

    public long getMsgTime() {
        return mMsgTime;
    }

    public void setMsgTime(long msgTime) {
        mMsgTime = msgTime;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * True only for status 0; a message still sending (1) counts as not successful.
     */
    public boolean isMsgSendSuccess() {
        return mStatus == 0;
    }

    public long getGroupMsgId() {
        return mGroupMsgId;
    }

    /**
     * Only exactly 1 reads as read; 0 or any other value reads as unread.
     */
    public boolean isMsgRead() {
        return mMsgRead == 1;
    }

    public void setMsgReaded(int msgRead) {
        mMsgRead = msgRead;
    }

    public int getNotifyCmd() {
        return mNotifyCmd;
    }

    public void setNotifyCmd(int notifyCmd) {
        mNotifyCmd = notifyCmd;
    }

    public String getLocalUrl() {
        return mLocalUrl;
    }

    public void setLocalUrl(String localUrl) {
        mLocalUrl = localUrl;
    }

    public String getMsgContent() {
        return mMsgContent;
    }

    /** Sets the content and reads its fields again. */
    public void setMsgContent(String content) {
        mMsgContent = content;
        // Every parsed field is cleared first, so a key missing from the new content cannot keep a
        // value from the previous content or from a type setter.
        mText = null;
        mUrl = null;
        mFormat = 0;
        mDuration = 0;
        mCaller = false;
        mSuccess = false;
        mMembersName = null;
        setImgThumbnail(null);
        // Null or empty content ends here with all parsed fields cleared, and no JSON parse is
        // attempted.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(content);
            // A null default keeps absent keys as null rather than an empty string, so callers can
            // test for null.
            mText = json.optString("text", null);
            mUrl = json.optString("url", null);
            String thumbnail = json.optString("thumbnail", null);
            if (!TextUtils.isEmpty(thumbnail)) {
                // A thumbnail that is not valid Base64 makes decode throw; the catch below logs
                // it, and the numeric, boolean and member fields keep their cleared values.
                setImgThumbnail(Base64.decode(thumbnail, Base64.DEFAULT));
            }
            // Missing numbers read as 0 and missing booleans as false, the same as the cleared
            // defaults.
            mFormat = json.optInt("format");
            mDuration = json.optInt("duration");
            mCaller = json.optBoolean("caller");
            mSuccess = json.optBoolean("success");
            JSONArray members = json.optJSONArray("members");
            if (members != null) {
                StringBuilder names = new StringBuilder();
                // Example: members [{"member_uid":5},{"member_name":"A"}] gives "5、A". The
                // separator goes before every name but the first, and member_name wins over
                // member_uid when both are present.
                for (int i = 0; i < members.length(); i++) {
                    // An entry that is not an object makes getJSONObject throw, so mMembersName
                    // stays null even though the fields above were already read.
                    JSONObject member = members.getJSONObject(i);
                    names.append(i > 0 ? "、" : "").append(member.optString("member_name", member.optString("member_uid")));
                }
                mMembersName = names.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "setMsgContent", e);
        }
    }

    public String getTextContent() {
        return mText;
    }

    public String getImgUrl() {
        return mUrl;
    }

    /**
     * Writes the same field as setAudioUrl and setVideoUrl. The content string is left as it was,
     * and a later setMsgContent replaces this value.
     */
    public void setImgUrl(String url) {
        mUrl = url;
    }

    /** The thumbnail decoded, or null when there is none. */
    public Bitmap getImgThumbnail() {
        // Decodes once and caches the result. If the bytes cannot be decoded, the result is null
        // and decoding is tried again on the next call.
        if (mThumbnailBitmap == null && mThumbnail != null) {
            mThumbnailBitmap = BitmapFactory.decodeByteArray(mThumbnail, 0, mThumbnail.length);
        }
        return mThumbnailBitmap;
    }

    public void setImgThumbnail(byte[] thumbnail) {
        // Clearing the cached bitmap makes the next getImgThumbnail decode the new bytes.
        mThumbnail = thumbnail;
        mThumbnailBitmap = null;
    }

    public String getAudioUrl() {
        return mUrl;
    }

    public void setAudioUrl(String url) {
        mUrl = url;
    }

    public int getAudioDuration() {
        return mDuration;
    }

    public void setAudioDuration(int duration) {
        mDuration = duration;
    }

    public void setAudioFormat(int format) {
        mFormat = format;
    }

    public String getVideoUrl() {
        return mUrl;
    }

    public void setVideoUrl(String url) {
        mUrl = url;
    }

    public void setVideoDuration(int duration) {
        mDuration = duration;
    }

    public void setVideoFormat(int format) {
        mFormat = format;
    }

    public boolean getCaller() {
        return mCaller;
    }

    public boolean getSucess() {
        return mSuccess;
    }

    /** Names of the members a group notice is about. */
    public String getMembersName() {
        return mMembersName;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public int getArrayIndex() {
        return mArrayIndex;
    }

    public void setArrayIndex(int arrayIndex) {
        mArrayIndex = arrayIndex;
    }

    public boolean isReSend() {
        return mReSend;
    }

    /**
     * Only ever sets the flag to true; nothing here clears it.
     */
    public void setReSend() {
        mReSend = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first four values are written in the constructor's argument order, because CREATOR
        // passes them straight back to the constructor.
        dest.writeInt(mCategory);
        dest.writeInt(mMsgType);
        dest.writeLong(mContacter);
        dest.writeLong(mFromUser);
        dest.writeString(mMsgContent);
        dest.writeLong(mRowId);
        dest.writeLong(mMsgId);
        dest.writeLong(mMsgTime);
        dest.writeInt(mStatus);
        dest.writeLong(mGroupMsgId);
        dest.writeInt(mMsgRead);
        dest.writeInt(mNotifyCmd);
        dest.writeString(mLocalUrl);
        dest.writeString(mText);
        dest.writeString(mUrl);
        // writeByteArray keeps null distinct from an empty array, and createByteArray below
        // returns it as null.
        dest.writeByteArray(mThumbnail);
        dest.writeInt(mFormat);
        dest.writeInt(mDuration);
        // Booleans travel as 1 or 0 and are read back by comparing with 1.
        dest.writeInt(mCaller ? 1 : 0);
        dest.writeInt(mSuccess ? 1 : 0);
        dest.writeString(mMembersName);
        dest.writeInt(mProgress);
        dest.writeInt(mArrayIndex);
        dest.writeInt(mReSend ? 1 : 0);
    }

    public static final Parcelable.Creator<ChatMsg> CREATOR = new Parcelable.Creator<ChatMsg>() {
        @Override
        public ChatMsg createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so these four reads match the first four
            // writes. The null content makes the constructor clear the parsed fields, which are
            // then filled straight from the parcel instead of being parsed again.
            ChatMsg msg = new ChatMsg(source.readInt(), source.readInt(), source.readLong(), source.readLong(),
                    null);
            // Assigned directly rather than through setMsgContent, so values changed by the type
            // setters, such as a local url, survive the trip.
            msg.mMsgContent = source.readString();
            msg.mRowId = source.readLong();
            msg.mMsgId = source.readLong();
            msg.mMsgTime = source.readLong();
            msg.mStatus = source.readInt();
            msg.mGroupMsgId = source.readLong();
            msg.mMsgRead = source.readInt();
            msg.mNotifyCmd = source.readInt();
            msg.mLocalUrl = source.readString();
            msg.mText = source.readString();
            msg.mUrl = source.readString();
            // Only the bytes travel; the bitmap cache starts null and is decoded on first use.
            msg.mThumbnail = source.createByteArray();
            msg.mFormat = source.readInt();
            msg.mDuration = source.readInt();
            msg.mCaller = source.readInt() == 1;
            msg.mSuccess = source.readInt() == 1;
            msg.mMembersName = source.readString();
            msg.mProgress = source.readInt();
            msg.mArrayIndex = source.readInt();
            msg.mReSend = source.readInt() == 1;
            return msg;
        }

        @Override
        public ChatMsg[] newArray(int size) {
            return new ChatMsg[size];
        }
    };
}
