/*
 * Binds a list of chat messages to list rows. For each position it asks an item factory for a
 * system-notice, sent or received row, then fills in the avatar, the sender name, the time label
 * and, for received images, a thumbnail. The message list is kept by reference from the
 * constructor, so its state at bind time decides every row, including time labels that compare
 * each message with the one before it. Touches on a row's content view feed one shared gesture
 * detector, which reports taps through the item-click listener. The failed-send icon calls the
 * resend listener, and a finished image load can call the UI-update listener; audio rows are
 * animated from outside through their views.
 */
package com.baidu.android.imbclient.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.imbclient.BClientApplication;
import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.adapters.item.ChatAdapterItemFactory;
import com.baidu.android.imbclient.adapters.item.ChatAdapterReceiveItem;
import com.baidu.android.imbclient.adapters.item.ChatAdapterSendItem;
import com.baidu.android.imbclient.adapters.item.ReceiveAudioItem;
import com.baidu.android.imbclient.adapters.item.ReceiveImgItem;
import com.baidu.android.imbclient.adapters.item.SendAudioItem;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.utils.Utils;
import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.IMManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {
    private Activity mActivity;
    // msgList 不为null，否则NullPointException
    private ArrayList<ChatMsg> mMsgList;
    private LayoutInflater mInflater;

    private int mCategory;

    private IMsgItemClickListener mItemClickListener;
    private IReSendMsgListener mReSendMsgListener;
    private IUpdateUIListener mUpdateUIListener;

    /**
     * Account id read once in the constructor; a message whose sender equals it is drawn as a sent
     * row, any other sender as a received row.
     */
    private long mMyUid;

    private ChatUser mChatUser;

    // minimum gap between two messages before the time label is shown again
    private final int mIntervalTime = 10 * 60;

    /**
     * One detector serves every row. Each touch first stores the touched view and position in it,
     * so a tap callback reports the row touched last.
     */
    private MyGestureDetector mGestureDetector;

    private ArrayList<ChatUser> mMemberList = new ArrayList<ChatUser>();

    public ChatAdapter(Activity activity, ArrayList<ChatMsg> msglist, int category, ChatUser chatUser,
            IMsgItemClickListener itemListener, IUpdateUIListener uiListener, IReSendMsgListener reSendMsgListener) {
        mActivity = activity;
        mMsgList = msglist;
        mItemClickListener = itemListener;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMyUid = IMManager.getUK(mActivity);

        mCategory = category;

        mReSendMsgListener = reSendMsgListener;
        mUpdateUIListener = uiListener;
        mChatUser = chatUser;

        mGestureDetector = new MyGestureDetector(activity);
    }

    public void clearMemberList() {
        mMemberList.clear();
    }

    public void setCategory(int category) {
        mCategory = category;
    }

    @Override
    public int getCount() {

        return mMsgList == null ? 0 : mMsgList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMsgList == null ? null : mMsgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id moves to another message when messages are inserted or
        // removed before it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        View layout = null;
        ImageView headView = null;
        ImageView sendFailView = null;
        // The sender id is captured once per bind and is used both to pick the row kind and, in
        // the touch listener, to pick the left or right bubble background.
        final long fromUid = mMsgList.get(position).getFromUser();
        ChatMsg chatMsg = mMsgList.get(position);

        // Type -1 rows are returned straight from the factory, so they get no time label, avatar,
        // touch handling or resend click.
        if (-1 == chatMsg.getMsgType()) {
            layout = ChatAdapterItemFactory.getInstance(mActivity)
                    .getSysNotifyItem(mActivity, mInflater, chatMsg, convertView).getConvertView();
            return layout;
        }

        if (fromUid == mMyUid) {
            ChatAdapterSendItem sendItem = ChatAdapterItemFactory.getInstance(mActivity).getSendItem(mActivity,
                    mInflater, chatMsg, convertView);
            view = sendItem.getContentView();
            setVisiable(position, sendItem.mTimeTxt);
            headView = sendItem.mHeadView;
            layout = sendItem.getConvertView();
            sendFailView = sendItem.mSendFailView;
            

            // Sent rows show the logo from LappManger's current lapp as the avatar, not an image
            // taken from the message.
            if (headView != null) {
                BClientApplication.getImageLoader().displayImage(LappManger.getInstance().getCurLogLappLogo(), headView,
                        BClientApplication.getImageOptions4User());
            }
        } else {
            ChatAdapterReceiveItem revItem = ChatAdapterItemFactory.getInstance(mActivity).getReceiveItem(mActivity,
                    mInflater, chatMsg, convertView);
            headView = revItem.mHeadView;
            setVisiable(position, revItem.mTimeTxt);
            view = revItem.getContentView();

            TextView nameView = revItem.mNameView;
            layout = revItem.getConvertView();
            // message type 1 is an image
            if (chatMsg.getMsgType() == 1) {
                // The cast depends on the factory returning a ReceiveImgItem for every type-1
                // message.
                final ReceiveImgItem revImgItem = (ReceiveImgItem) revItem;
                Bitmap bitmap = chatMsg.getImgThumbnail();

                // A thumbnail already held by the message is drawn directly; otherwise showImg
                // fetches one and shows a progress bar while it loads.
                if (bitmap == null) {
                    showImg(chatMsg, revImgItem, position);
                } else {
                    revImgItem.mContentImg.setImageBitmap(bitmap);
                }
            }

            if (headView != null) {

                // Every received row uses the icon and name of the chat user given to the
                // constructor, not a user looked up from fromUid.
                BClientApplication.getImageLoader().displayImage(mChatUser.getIconUrl(), headView,
                        BClientApplication.getImageOptions4User());

                if (nameView != null) {
                    setUserName(nameView, Utils.getUserName(mChatUser), fromUid);
                }
            }
        }
        if (view != null) {
            final View contentView = view;
            // A new listener is set on every bind, so a recycled view always carries the current
            // position and sender, never those of its previous row.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mGestureDetector.view = v;
                    mGestureDetector.position = position;
                    // DOWN and MOVE show the pressed bubble; every other action, such as UP or
                    // CANCEL, restores the normal bubble on the sender's side.
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (fromUid == mMyUid) {
                            contentView.setBackgroundResource(R.drawable.bd_im_chat_right_press);
                        } else {
                            contentView.setBackgroundResource(R.drawable.bd_im_chat_left_press);
                        }
                        break;
                    default:
                        if (fromUid == mMyUid) {
                            contentView.setBackgroundResource(R.drawable.bd_im_chat_right_normal);
                        } else {
                            contentView.setBackgroundResource(R.drawable.bd_im_chat_left_normal);
                        }
                        break;

                    }
                    mGestureDetector.onTouchEvent(event);

                    // Returning true consumes the whole gesture stream, so taps on the content
                    // reach callers only through the gesture detector.
                    return true;
                }
            });
            if (sendFailView != null) {
                sendFailView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The list may have shrunk since this row was bound, so the position is
                        // checked before the message is read.
                        if (mMsgList != null && position < mMsgList.size()) {
                            mReSendMsgListener.onReSendMsg(mMsgList.get(position));
                        }
                    }
                });
            }
        }
        return layout;

    }

    /**
     * Tags the image view with its position as a string, so the completion callback can tell which
     * row the loaded image ended up in.
     */
    private void showImg(ChatMsg chatmsg, final ReceiveImgItem revImgItem, int position) {
        ImageView thumbnailIV = revImgItem.mContentImg;
        String fileUiUrl = getFileUiUrl(chatmsg.getImgUrl(), chatmsg);
        thumbnailIV.setTag(String.valueOf(position));
        BClientApplication.getImageLoader().displayImage(fileUiUrl, thumbnailIV,
                BClientApplication.getImageOptions4ChatPic(), new ImageLoadingListener() { 

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        revImgItem.showProcessBar();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        revImgItem.hideProcessBar();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        revImgItem.hideProcessBar();
                        try {
                            // A missing tag parses as -1 and matches no row. With 20 messages, a
                            // load whose view is tagged "19" calls onScrollUI(20); parse or cast
                            // failures are logged and not thrown.
                            int curViewPos = Integer.parseInt(view.getTag() == null ? "-1" : (String) view.getTag());
                            int count = mMsgList == null ? 0 : mMsgList.size();
                            if (mUpdateUIListener != null && curViewPos == count - 1) {
                                mUpdateUIListener.onScrollUI(count);
                            }
                        } catch (Exception e) {
                            Log.e("ChatAdapter", "onLoadingComplete", e);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }

                });
    }

    private int getDisplayWidth() {
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        return screenWidth;
    }

    // builds the thumbnail service URL, scaled to a third of the screen width
    private String getFileUiUrl(String imgKey, ChatMsg msg) {
        int width = getDisplayWidth();
        String url = null;
        // A URL is built only when the message has no thumbnail; otherwise, or if encoding throws,
        // null is returned. On a 1080-pixel-wide screen the w parameter is 360.
        if (msg.getImgThumbnail() == null) {
            StringBuilder sb = new StringBuilder();
            try {
                sb.append("http://").append("203.0.113.10").append(':').append("8007").append("/img/?url=")
                        .append(URLEncoder.encode(msg.getImgUrl(), "UTF-8")).append("&w=").append(String.valueOf(width / 3));
                url = sb.toString();
            } catch (Exception e) {
                Log.e("ChatAdapter", "getFileUiUrl", e);
            }
        }

        return url;
    }

    private void setUserName(TextView tv, String name, long fromUid) {
        // The name is set only for other senders; for our own id the view is left as it is.
        if (fromUid != mMyUid && tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(name);
        }
    }

    private void setVisiable(int position, TextView v) {
        if (v != null) {
            boolean flag = isTimeToBeShowed(position);
            if (flag) {
                String time = Utils.getTime(mActivity, mMsgList.get(position).getMsgTime());
                v.setVisibility(View.VISIBLE);
                v.setText(time);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first row always shows its time. Each later row shows it only when it is at least
     * mIntervalTime (600) after the previous message: 1000 then 1600 gives 600 and shows, 1000
     * then 1599 gives 599 and hides.
     */
    private boolean isTimeToBeShowed(int position) {
        boolean flag = false;
        if (position == 0) {
            return true;
        }
        long offsetTime = mMsgList.get(position).getMsgTime() - mMsgList.get(position - 1).getMsgTime();
        if (offsetTime >= mIntervalTime) {
            flag = true;
        }
        return flag;
    }

    /**
     * Wraps the platform GestureDetector. The outer touch listener fills view and position before
     * forwarding each event.
     */
    private class MyGestureDetector {
        private GestureDetector mGestureDetector;
        private View view;
        private int position;

        public MyGestureDetector(Context context) {
            mGestureDetector = new GestureDetector(context, mOnGestureListener);
        }

        private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Both a double tap and a confirmed single tap report the same callback with true.
                // A double tap fires only onDoubleTap, because the platform confirms a single tap
                // only after the double-tap timeout passes.
                if (mItemClickListener != null) {
                    mItemClickListener.onMsgItemClick(view, position, true);
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mItemClickListener != null) {
                    mItemClickListener.onMsgItemClick(view, position, true);
                }
                return super.onSingleTapConfirmed(e);
            }
        };

        public boolean onTouchEvent(MotionEvent ev) {
            return mGestureDetector.onTouchEvent(ev);
        }
    }

    /**
     * obj must be a View; a ReceiveAudioItem or SendAudioItem in its tag starts its animation, and
     * any other tag is ignored.
     */
    public void startAudioAnim(Object obj) {
        View view = (View) obj;

        Object tag = view.getTag();
        if (tag != null) {
            if (tag instanceof ReceiveAudioItem) {
                ReceiveAudioItem item = (ReceiveAudioItem) tag;
                item.startAnim();
            } else if (tag instanceof SendAudioItem) {
                SendAudioItem item = (SendAudioItem) tag;
                item.startAnim();
            }
        }
    }

    /**
     * Mirrors startAudioAnim: it stops the animation of the audio item found in the view's tag.
     */
    public void stopAudioAnim(Object obj) {
        View view = (View) obj;

        Object tag = view.getTag();
        if (tag != null) {
            if (tag instanceof ReceiveAudioItem) {
                ReceiveAudioItem item = (ReceiveAudioItem) tag;
                item.stopAnim();
            } else if (tag instanceof SendAudioItem) {
                SendAudioItem item = (SendAudioItem) tag;
                item.stopAnim();
            }
        }
    }

    /**
     * Called with the failed message when its send-fail icon is clicked.
     */
    public interface IReSendMsgListener {
        public void onReSendMsg(ChatMsg msg);
    }

    /**
     * isFromGuesture is passed as true by the gesture detector for both single and double taps.
     */
    public interface IMsgItemClickListener {
        public void onMsgItemClick(View v, int pos, boolean isFromGuesture);
    }

    /**
     * Given the current message count when the last row's image finishes loading.
     */
    public interface IUpdateUIListener {
        public void onScrollUI(int count);
    }

}
