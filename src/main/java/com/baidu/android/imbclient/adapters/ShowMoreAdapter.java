/*
 * Feeds a grid of extra chat actions, each shown as an icon with a title. Its data is a fixed list
 * built in the constructor: taking a photo at position 0 and opening the photo album at position
 * 1. Code that reacts to clicks by position depends on that order.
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

import java.util.ArrayList;

public class ShowMoreAdapter extends BaseAdapter {

    /**
     * Holds drawable and string resource ids, not loaded resources.
     */
    ArrayList<MoreItemData> mArrayList = new ArrayList<MoreItemData>();
    private Context mContext;
    private LayoutInflater mInflater;

    public ShowMoreAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initData();
    }

    private void initData() {
        // Clearing first keeps the list at exactly two entries if this runs again.
        mArrayList.clear();
        MoreItemData item = new MoreItemData(R.drawable.bd_im_take_photo, R.string.bd_im_take_photo);
        mArrayList.add(item);
        item = new MoreItemData(R.drawable.bd_im_photo_album, R.string.bd_im_photo_album);
        mArrayList.add(item);
    }

    @Override
    public int getCount() {
        return mArrayList == null ? 0 : mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayList == null ? null : mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Holder fields are looked up once per inflated view and kept in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.bd_im_more_gridview_item, null);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.bd_im_chat_item_img);
            holder.mTitleView = (TextView) convertView.findViewById(R.id.bd_im_chat_item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MoreItemData data = mArrayList.get(position);
        holder.mImageView.setImageResource(data.mImgId);
        // setText with an int argument resolves the string resource id.
        holder.mTitleView.setText(data.mTitleId);

        return convertView;
    }

    /**
     * Pairs an icon drawable id with a title string id.
     */
    class MoreItemData {

        int mImgId;
        int mTitleId;

        MoreItemData(int imgId, int titleId) {
            mImgId = imgId;
            mTitleId = titleId;
        }
    }

    class ViewHolder {
        ImageView mImageView;
        TextView mTitleView;
    }

}
