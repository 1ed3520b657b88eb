/*
 * Binds conversation records to list rows, each showing a name, the last message, a time, an
 * unread badge, an avatar, a pinned marker and pin and delete buttons. Rows are recycled through a
 * ViewHolder stored in the view's tag. Every bind resets layout params so the left part fills the
 * row and the right part, holding the buttons, has the fixed width given to the constructor.
 * Clicks on the row, the pin button and the delete button go to RecordChangeListener with the row
 * position. The pin button also flips its icon and marker at once, while changes to the record
 * list are left to the listener.
 */
package com.baidu.android.imbclient.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.imbclient.BClientApplication;
import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.utils.Utils;
import com.baidu.android.imsdk.ChatRecord;
import com.baidu.android.imsdk.ChatUser;

import java.util.ArrayList;

public class ChatRecordAdapter extends BaseAdapter {
    private ArrayList<ChatRecord> mRecords;
    private RecordChangeListener mRecordChangeListener;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Width in pixels of the right-hand part that holds the pin and delete buttons.
     */
    private int mRightWidth = 0;
    /**
     * Holder of the row currently being bound; it is overwritten on each getView call.
     */
    private ViewHolder holder;

    public ChatRecordAdapter(Context context, ArrayList<ChatRecord> records, RecordChangeListener listener, int rightWidth) {
        mContext = context;
        mRecords = records;
        mRightWidth = rightWidth;
        mInflater = LayoutInflater.from(context);
        mRecordChangeListener = listener;
    }

    @Override
    public int getCount() {
        return mRecords == null ? 0 : mRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return mRecords == null ? null : mRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bd_im_chat_record_item, parent, false);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Params are rebuilt on every bind, so each recycled row gets the current right-hand
        // width.
        LinearLayout.LayoutParams mItemViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        holder.mLeftView.setLayoutParams(mItemViewParam);

        LinearLayout.LayoutParams mRightViewParam = new LinearLayout.LayoutParams(mRightWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        holder.mRightView.setLayoutParams(mRightViewParam);

        final ChatRecord record = mRecords.get(position);
        holder.mItemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mRecordChangeListener != null) {
                    mRecordChangeListener.onItemClick(record, position);
                }
            }
        });
        // A null or empty name is written as empty text, so a recycled row never keeps the
        // previous record's name.
        if (TextUtils.isEmpty(record.getName())) {
            holder.mNameTxt.setText("");
        } else {
            holder.mNameTxt.setText(record.getName());
        }

        holder.mLastMsgTxt.setText(record.getLastMsg() == null ? "" : record.getLastMsg());
        // Only a positive time is formatted. Otherwise the label is made INVISIBLE, which hides it
        // but keeps its space in the layout.
        if (record.getLastMsgTime() > 0) {
            String time = Utils.getTime(mContext, record.getLastMsgTime());
            holder.mTimeTxt.setText(time);
            holder.mTimeTxt.setVisibility(View.VISIBLE);
        } else {
            holder.mTimeTxt.setVisibility(View.INVISIBLE);
        }

        holder.setNewMsgNum(record.getNewMsgSum());
        ChatUser user = record.getUser();
        String url = "";
        // With no user, an empty URL is passed to the image loader.
        if (user != null) {
            url = user.getIconUrl();
        }
        BClientApplication.getImageLoader().displayImage(url, holder.mAvatarIV,
                BClientApplication.getImageOptions4User());

        // Weight 0 means not pinned: the marker is hidden and the button shows the pin icon. Any
        // other weight shows the marker and the unpin icon.
        if (mRecords.get(position).getWeight() == 0) {
            holder.mZhidingIV.setVisibility(View.GONE);
            holder.mTopIB.setImageResource(R.drawable.bd_im_zhiding);
        } else {
            holder.mZhidingIV.setVisibility(View.VISIBLE);
            holder.mTopIB.setImageResource(R.drawable.bd_im_unzhiding);
        }

        // the shared holder field points at the last bound row, so keep this row's holder
        final ViewHolder rowHolder = holder;
        holder.mTopIB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The weight is read at click time, not bind time. The listener is called first,
                // then this row's icons are flipped without waiting for a rebind.
                if (mRecords.get(position).getWeight() == 0) {
                    mRecordChangeListener.moveToTop(position);
                    rowHolder.mZhidingIV.setVisibility(View.VISIBLE);
                    rowHolder.mTopIB.setImageResource(R.drawable.bd_im_unzhiding);
                } else {
                    mRecordChangeListener.cancelToTop(position);
                    rowHolder.mZhidingIV.setVisibility(View.GONE);
                    rowHolder.mTopIB.setImageResource(R.drawable.bd_im_zhiding);
                }
            }
        });
        holder.mDeleteIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is passed, so it refers to the list as it was
                // when the row was last bound.
                mRecordChangeListener.deletemsg(position);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        private View mItemView;
        private ImageView mAvatarIV;
        private TextView mNameTxt;
        private TextView mNewMsgTxT;
        private TextView mTimeTxt;
        private TextView mLastMsgTxt;
        private ImageView mZhidingIV;
        private ImageButton mTopIB;
        private ImageButton mDeleteIB;
        private View mLeftView;
        private View mRightView;

        ViewHolder(View view) {
            mItemView = view.findViewById(R.id.itemView);
            mLeftView = view.findViewById(R.id.bd_im_leftview);
            mRightView = view.findViewById(R.id.bd_im_rightview);
            mZhidingIV = (ImageView) view.findViewById(R.id.zhiding_tag_iv);

            mAvatarIV = (ImageView) view.findViewById(R.id.bd_im_user_avatar_iv);
            mNewMsgTxT = (TextView) view.findViewById(R.id.bd_im_top_newmsg_txt);
            mNameTxt = (TextView) view.findViewById(R.id.bd_im_record_item_name);
            mTimeTxt = (TextView) view.findViewById(R.id.bd_im_record_item_time);
            mLastMsgTxt = (TextView) view.findViewById(R.id.bd_im_record_item_lastmsg);

            mTopIB = (ImageButton) view.findViewById(R.id.bd_im_to_top);
            mDeleteIB = (ImageButton) view.findViewById(R.id.bd_im_to_delete);
        }

        /**
         * A count above zero shows the badge, and 100 or more is capped as text: 99 shows "99",
         * 100 shows "99+". Zero or less hides the badge.
         */
        public void setNewMsgNum(long num) {
            if (num > 0) {
                mNewMsgTxT.setVisibility(View.VISIBLE);
                String newNum = String.valueOf(num);
                if (num >= 100) {
                    newNum = "99+";
                }
                mNewMsgTxT.setText(newNum);
            } else {
                mNewMsgTxT.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives pin, unpin, delete and row clicks, each with the row position as bound.
     */
    public interface RecordChangeListener {
        public void moveToTop(int position);

        public void cancelToTop(int position);

        public void deletemsg(int position);

        public void onItemClick(ChatRecord record, int position);
    }
}
