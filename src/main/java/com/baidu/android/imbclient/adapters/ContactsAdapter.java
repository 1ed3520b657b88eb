/*
 * Backs an expandable contact list in which each group row is a FriendGroupInfo from the group
 * list, and its child rows are the ChatUser list stored in the children map under that group's
 * friend-group id. Every child lookup goes from position to group id to map entry, so the list and
 * the map must agree on ids. Row views are reused through holders kept in each view's default tag.
 * Each bound row also carries its group and child positions in two keyed tags, so listeners can
 * tell which entry was touched.
 */
package com.baidu.android.imbclient.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.imbclient.BClientApplication;
import com.baidu.android.imbclient.R;
import com.baidu.android.imsdk.ChatUser;
import com.baidu.android.imsdk.FriendGroupInfo;

import java.util.List;
import java.util.Map;

public class ContactsAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<FriendGroupInfo> mGroupList;
    /**
     * Keyed by friend-group id, not by group position; a group whose id has no entry here has no
     * children.
     */
    private Map<Long, List<ChatUser>> mChildren;

    private LayoutInflater mInflater;

    public ContactsAdapter(Context context, List<FriendGroupInfo> group,
            Map<Long, List<ChatUser>> children, ExpandableListView eView) {
        mGroupList = group;
        mChildren = children;
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the position to an id first: for example, group position 2 holding id 17 reads
        // the child list stored under 17.
        long groupId = mGroupList.get(groupPosition).getFriendGroupId();
        return mChildren.get(groupId).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when there are no groups at all or when the group's id has no list in the map,
        // so such a group expands to nothing.
        if (mGroupList.size() > 0) {
            long groupId = mGroupList.get(groupPosition).getFriendGroupId();
            if (mChildren.get(groupId) != null) {
                return mChildren.get(groupId).size();
            }
        }
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        // A non-null convertView was inflated by this method earlier and already holds its
        // ChildViewHolder in the default tag.
        if (convertView != null) {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.bd_im_expandable_list_child, null);
            childViewHolder = new ChildViewHolder(mContext, convertView);
            convertView.setTag(childViewHolder);
        }

        ChatUser user = (ChatUser) getChild(groupPosition, childPosition);

        String username = user.getUserName();
        // Empty or null names are written as an empty string, so a reused row does not keep the
        // previous user's name.
        if (!TextUtils.isEmpty(username)) {
            childViewHolder.mTitleView.setText(username);
        } else {
            childViewHolder.mTitleView.setText("");
        }

        // The image loader fills the avatar from the user's icon URL using the app's shared
        // user-image options.
        BClientApplication.getImageLoader().displayImage(user.getIconUrl(),
                childViewHolder.mHeadView, BClientApplication.getImageOptions4User());
        // The keyed tags record where this row sits and are separate from the holder kept in the
        // default tag.
        convertView.setTag(R.id.xxx01, groupPosition);
        convertView.setTag(R.id.xxx02, childPosition);
        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return mGroupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mGroupList.get(groupPosition).getFriendGroupId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView != null) {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.bd_im_expandable_list_parent, null);
            groupViewHolder = new GroupViewHolder(mContext, convertView);
            convertView.setTag(groupViewHolder);
        }

        long groupId = mGroupList.get(groupPosition).getFriendGroupId();

        groupViewHolder.mGroupName.setText(mGroupList.get(groupPosition).getFriendGroupName());
        // The count shown is the size of the child list stored under this group's id.
        groupViewHolder.mGroupSize.setText(String.valueOf(mChildren.get(groupId).size()));
        // The indicator icon is set on every bind, because a reused view may come from a row in
        // the opposite expanded state.
        int imageResourceId = isExpanded ? R.drawable.bd_im_indicator_expanded
                : R.drawable.bd_im_indicator_unexpanded;
        groupViewHolder.mIndicator.setImageResource(imageResourceId);

        // -1 as child position marks a group row
        convertView.setTag(R.id.xxx01, groupPosition);
        convertView.setTag(R.id.xxx02, -1);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are reported as stable; group ids come from friend-group ids and child ids are the
        // child positions.
        return true;
    }

    /**
     * Caches the avatar and name views of a child row, so findViewById runs only once per inflated
     * view.
     */
    static class ChildViewHolder {
        ImageView mHeadView;
        TextView mTitleView;

        public ChildViewHolder(Context context, View view) {
            mHeadView = (ImageView) view.findViewById(R.id.bd_im_friend_avatar_iv);
            mTitleView = (TextView) view.findViewById(R.id.bd_im_friend_list_title);
        }
    }

    /**
     * Caches the indicator, name and member-count views of a group row.
     */
    static class GroupViewHolder {
        ImageView mIndicator;
        TextView mGroupName;
        TextView mGroupSize;

        public GroupViewHolder(Context context, View view) {
            mIndicator = (ImageView) view.findViewById(R.id.bd_im_friend_group_indicator);
            mGroupName = (TextView) view.findViewById(R.id.bd_im_friend_group_name);
            mGroupSize = (TextView) view.findViewById(R.id.bd_im_group_size);
        }
    }

    /**
     * Callback that receives the ChatUser to refresh for.
     */
    public interface IUIRefreshListener {
        public void onRefresh(ChatUser user);
    }
}
