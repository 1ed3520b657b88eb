/*
 * Lists friend groups by name and marks one as selected. The index passed to setClickPosition
 * decides which row shows its selected icon, and getClickItem maps that index back to the group.
 * An index of -1 stands for no selection.
 */
package com.baidu.android.imbclient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imsdk.FriendGroupInfo;

import java.util.List;

public class FriendGroupAdapter extends BaseAdapter {

    public int currentItem;

    private Context mContext;

    private List<FriendGroupInfo> mFriendGroupInfos;

    /**
     * Index into the group list of the marked row; -1 means no row is marked.
     */
    private int mSelected = -1;

    private LayoutInflater inflater;

    public FriendGroupAdapter(Context context, List<FriendGroupInfo> fgInfos) {
        mContext = context;
        mFriendGroupInfos = fgInfos;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mFriendGroupInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mFriendGroupInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates a view and caches a holder only when no view is offered for reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bd_im_friend_group_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mFriendGroupName.setText(mFriendGroupInfos.get(position).getFriendGroupName());

        // Every row sets the mark explicitly, so a reused view drops a stale mark. INVISIBLE
        // rather than GONE keeps the row's layout unchanged.
        if (mSelected == position) {
            holder.mSelectedView.setVisibility(View.VISIBLE);
        } else {
            holder.mSelectedView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Only stores the index; each row changes its mark the next time getView binds it.
     */
    public void setClickPosition(int position) {
        mSelected = position;
    }

    /**
     * @return the selected FriendGroupInfo, or null if none is selected
     */
    public FriendGroupInfo getClickItem() {
        // For example, after setClickPosition(1) this returns the second group in the list.
        return mSelected == -1 ? null : mFriendGroupInfos.get(mSelected);
    }

    private static class ViewHolder {
        TextView mFriendGroupName;
        ImageView mSelectedView;

        public ViewHolder(View v) {
            mFriendGroupName = (TextView) v.findViewById(R.id.bd_im_friend_group_name);
            mSelectedView = (ImageView) v.findViewById(R.id.bd_im_fg_selected);
        }
    }
}
