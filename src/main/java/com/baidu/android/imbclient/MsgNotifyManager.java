/*
 * Turns batches of received chat messages into user alerts. handleMessage counts distinct senders;
 * with exactly one it takes the single path, which looks the user up asynchronously and alerts
 * only for category 0 chats and for system messages with notify command 0 or 1. Any other count,
 * zero included, builds a summary from the sender and message counts and alerts on behalf of the
 * last message's sender. showChatNotify then rings or vibrates while mIsForGround is true, unless
 * the user is already chatting with that sender. When not in the foreground it posts notification
 * NOTIFY_ID if the bar setting is on, and otherwise falls back to ring and vibrate.
 */
package com.baidu.android.imbclient;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.baidu.android.imbclient.common.IMConfig;
import com.baidu.android.imbclient.ui.activities.ChatActivity;
import com.baidu.android.imbclient.utils.Utils;
import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.IGetUserListener;
import com.baidu.android.imsdk.IMManager;

import java.util.ArrayList;
import java.util.List;

public class MsgNotifyManager {
    /**
     * Every notification uses this id, so each new one replaces the previous one and
     * cancelNotification clears whichever is showing.
     */
    private final static int NOTIFY_ID = 0;
    private NotificationManager mNotifyManager = null;
    /**
     * Changed only through setForground. While true, no status-bar notification is posted; alerts
     * are limited to ring and vibrate.
     */
    private boolean mIsForGround = false;
    private static MsgNotifyManager mManager;
    /**
     * Replaced with a fresh player on every ring call.
     */
    private MediaPlayer mPlayer = null;
    private Vibrator mVibrator = null;
    private AudioManager mAudioManager = null;
    /**
     * Context from the first getInstance call. showSysNotify uses it in place of the caller's
     * context.
     */
    private Context mContext;

    private MsgNotifyManager(Context context) {
        mPlayer = new MediaPlayer();
        mContext = context;
        mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Creates the singleton lazily on the first call with a non-null context and ignores later
     * contexts. A null context before creation returns null.
     */
    public static MsgNotifyManager getInstance(Context context) {
        if (mManager == null && context != null) {
            mManager = new MsgNotifyManager(context);
        }
        return mManager;
    }

    /**
     * 处理消息，进行通知
     */
    public void handleMessage(final Context context,
            ArrayList<ChatMsg> msgs) {
        // Null or empty batches produce no alert.
        if (msgs == null || msgs.size() <= 0) {
            return;
        }
        // For example, three messages from sender 7 give a count of 1 and take the single path.
        // Messages from senders 7 and 9 give 2 and take the summary path.
        if (getUserNum(msgs) == 1) {
            singleFromerMsgs(context, msgs);
        } else {
            multiFromerMsgs(context, msgs);
        }
    }

    /**
     * 只有一个用户发来的消息
     */
    private void singleFromerMsgs(final Context context,
            ArrayList<ChatMsg> msgs) {
        // Only the last message decides the category and sender; earlier messages in the batch are
        // not inspected here.
        final ChatMsg msg = msgs.get(msgs.size() - 1);
        int category = msg.getCategory();
        long fromUser = msg.getFromUser();
        Log.d("MsgNotify", "category:"+category+";fromUser:"+fromUser);
        switch (category) {
        case 0:// 用户消息
            // The user lookup is asynchronous, so the alert is raised later from the callback. A
            // lookup error drops the alert.
            IMManager.getUser(context, fromUser,
                    new IGetUserListener() {

                        @Override
                        public void onGetUserResult(int error,
                                final ChatUser user) {
                            Log.d("MsgNotify", "errorCode:"+error);
                            if (error == 0) {
                                // Chat alerts use an empty title and a fixed content string,
                                // whatever the message text.
                                String title = "";
                                String content = "您有新的咨询消息";
                                    showChatNotify(context, title, content,
                                            user);
                            }
                        }
                    });
            break;
        case 2:// 系统消息
            // System message: notify commands 0 and 1 both build a friend request title. Category 1
            // and other values produce nothing on this path.
            switch (msg.getNotifyCmd()) {
            case 0:// 加好友申请
                IMManager.getUser(context, fromUser,
                        new IGetUserListener() {

							@Override
                            public void onGetUserResult(int error,
                                    final ChatUser user) {
                                if (error == 0) {
                                    String title = String
                                            .format(context
                                                    .getString(R.string.bd_im_add_friend_request),
                                                    user.getUserName());
                                    String content = Utils
                                            .getMsgContent(context,
                                                    msg);
                                    // showSysNotify goes through showChatNotify with the stored
                                    // context, so system alerts follow the same foreground and
                                    // settings rules as chat alerts.
                                    showSysNotify(title, content, user);
                                }
                            }
                        });
                break;
            // Produces the same title and content as command 0; the only difference is that the
            // format string comes through getResources.
            case 1:
                IMManager.getUser(context, fromUser,
                        new IGetUserListener() {

                            @Override
                            public void onGetUserResult(int error,
                                    final ChatUser user) {
                                if (error == 0) {
                                    String title = String
                                            .format(context
                                                    .getResources()
                                                    .getString(
                                                            R.string.bd_im_add_friend_request),
                                                    user.getUserName());
                                    String content = Utils
                                            .getMsgContent(context,
                                                    msg);
                                    showSysNotify(title, content, user);
                                }
                            }
                        });
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * 有多一个用户发过来的消息
     */
    private void multiFromerMsgs(final Context context,
            ArrayList<ChatMsg> msgs) {
        // The format arguments are the distinct sender count and the total message count. For
        // example, 2 senders and 5 messages pass 2 and 5.
        final String content = String.format(context.getResources().getString(
                R.string.bd_im_notify_multi_msg), getUserNum(msgs),
                msgs.size());
        final String title = context.getResources().getString(
                R.string.bd_im_notify_title);
        // The alert is attached to the last message's sender, even though the text summarizes
        // every sender in the batch.
        ChatMsg msg = msgs.get(msgs.size() - 1);
        IMManager.getUser(context, msg.getFromUser(),
                new IGetUserListener() {

                    @Override
                    public void onGetUserResult(int error,
                            final ChatUser user) {
                        if (error == 0) {
                            showChatNotify(context, title, content, user);
                        }
                    }
                });
    }

    /**
     * 获取发消息的用户数
     */
    private int getUserNum(ArrayList<ChatMsg> msgs) {
        // Category 0 and 2 messages count their sender and category 1 counts the contacter; other
        // categories are not counted. Duplicates are skipped through contains, which compares
        // boxed Long values with equals.
        ArrayList<Long> contacters = new ArrayList<Long>();
        for (int i = 0; i < msgs.size(); i++) {
            ChatMsg msg = msgs.get(i);
            switch (msg.getCategory()) {
            case 0:
                if (!contacters.contains(msg.getFromUser())) {
                    contacters.add(msg.getFromUser());
                }
                break;
            case 1:
                if (!contacters.contains(msg.getContacter())) {
                    contacters.add(msg.getContacter());
                }
                break;
            case 2:
                if (!contacters.contains(msg.getFromUser())) {
                    contacters.add(msg.getFromUser());
                }
                break;

            default:
                break;
            }
        }
        return contacters.size();
    }

    /**
     * 获取当前最上层Activity 类名
     */
    private String getTopActivity(Context context) {
        // getRunningTasks(1) asks for the top task only. Its top activity class name is what
        // showChatNotify compares against ChatActivity.
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(1);
        return (runningTaskInfos != null) ? (runningTaskInfos.get(0).topActivity
                .getClassName()) : null;
    }

    /**
     * 聊天消息通知
     */
    private void showChatNotify(Context context, String title,
            String content, ChatUser user) {
        // In the foreground the status bar is not used. The alert is suppressed only when
        // ChatActivity is on top and its current user has the same user name as the sender; every
        // other case falls through to ring and vibrate.
        if (mIsForGround) {
                String topActivityClsName = getTopActivity(context);
                String chatActivityStr = ChatActivity.class.getName();
                if (topActivityClsName == null
                        || !chatActivityStr.equals(topActivityClsName)
                        || user == null
                        || ChatActivity.mUser == null
                        || !ChatActivity.mUser.getUserName().equals(
                                user.getUserName())) {
                    if (IMConfig.getInstance(context).getRingTip()) {
                        ring(context);
                    }
                    if (IMConfig.getInstance(context).getVibrateTip()) {
                        vibrate();
                    }
                }
        } else {
            if (IMConfig.getInstance(context).getNotifycationBarTip()) {
                Intent intent = new Intent(context,
                        ChatActivity.class);
                // The sender travels as the user extra of the ChatActivity intent that the
                // notification launches.
                intent.putExtra("user", user);
                showNotifycation(context, intent, title, content);
            } else {
                if (IMConfig.getInstance(context).getRingTip()) {
                    ring(context);
                }
                if (IMConfig.getInstance(context).getVibrateTip()) {
                    vibrate();
                }
            }
        }
    }

    private void vibrate() {
        // Vibrates for 500 milliseconds.
        mVibrator.vibrate(500);
    }

    private void ring(Context context) {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        try {
            if (mPlayer != null) {
                // Any previous player is released before a new one is created, so at most one
                // player holds audio resources at a time.
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(context, alert);
            // When the notification stream volume is zero, the source is set but the sound is
            // neither prepared nor played.
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mPlayer.prepare();
                mPlayer.start();
            }
        } catch (Exception e) {
            Log.e("MsgNotifyManager", "ring", e);
        }

    }

    /**
     * 系统消息通知
     */
    private void showSysNotify(String title, String content,
            ChatUser user) {
        showChatNotify(mContext, title, content, user);
    }

    private void showNotifycation(Context context,
            Intent intent, String title, String content) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping always opens the most recent sender.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification();
        setNotificationDeault(context, notification);
        notification.icon = R.drawable.ic_launcher;
        notification.when = System.currentTimeMillis();
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, title, content, pendingIntent);
        mNotifyManager.notify(NOTIFY_ID, notification);
    }

    /**
     * 设置通知的消息类型
     */
    private void setNotificationDeault(Context context,
            Notification iNotification) {
        // The sound branch assigns defaults and the vibrate branch ORs into it. Both settings on
        // give DEFAULT_SOUND | DEFAULT_VIBRATE, and vibrate alone gives DEFAULT_VIBRATE on a
        // freshly created, zeroed field.
        if (IMConfig.getInstance(context).getRingTip()) {
            iNotification.defaults = Notification.DEFAULT_SOUND;
        }
        if (IMConfig.getInstance(context).getVibrateTip()) {
            iNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }

    public void setForground(boolean isForground) {
        this.mIsForGround = isForground;
    }

    /**
     * Clears the single shared notification id, removing whatever alert is currently shown.
     */
    public void cancelNotification() {
        mNotifyManager.cancel(NOTIFY_ID);
    }
}
