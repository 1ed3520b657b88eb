/*
 * Shows user statistics for the currently logged-in light app. On creation it hides the list,
 * shows a progress bar and asks LappService for a UserSummaryResp keyed by the app id. The
 * callback hands the response to MyAdapter and then shows either the list or an empty view with a
 * tip; on error it picks the tip by whether the network is reachable. MyAdapter lays out three
 * fixed summary rows from the response's totals, then one row per daily entry. It groups these
 * under two sticky headers through header ids and its section tables.
 */
package com.baidu.android.imbclient.ui.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.dataproxy.DataCallbackListener;
import com.baidu.android.imbclient.jsonbean.req.lapp.UserSummaryReq;
import com.baidu.android.imbclient.jsonbean.resp.lapp.UserSummaryResp;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.service.LappService;
import com.baidu.cloudsdk.common.util.Utils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UserSummaryActivity extends BaseActivity implements View.OnClickListener {
    
    private View mBackView;
    private TextView mBackTV;
    private TextView mTitleTV;
    
    private StickyListHeadersListView mListView;
    
    private LappService mUserSummaryService;
    
    private MyAdapter mAdapter;
    
    /**
     * Shared container for the empty-data and error states; the message goes into mTipsTV inside
     * it.
     */
    private View mEmptyView;
    private TextView mTipsTV;
    private ProgressBar mProgressBar;
    
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        
        
        // The service must exist before initData runs, because initData sends the request through
        // it.
        mUserSummaryService = new LappService();
        
        // The content view is set before initView so its findViewById lookups resolve.
        setContentView(R.layout.bd_im_activity_usersummary);
        initView();
        
        initData();

    }

    @Override
    protected void onActivityResume() {
        
    }

    @Override
    protected void onActivityPause() {
        
        
    }
    
    private void initView() {
        
        mBackView = findViewById(R.id.backLL);
        mBackTV = (TextView) findViewById(R.id.backTV);
        
        mTitleTV = (TextView) findViewById(R.id.bd_im_title);
        
        mListView = (StickyListHeadersListView) findViewById(R.id.summaryListView);
        mEmptyView = findViewById(R.id.infoView);
        mTipsTV = (TextView) findViewById(R.id.tipsTV);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingbar);
        
        // Styling goes to the inner list returned by getWrappedList: a transparent selector and no
        // dividers.
        mListView.getWrappedList().setSelector(new ColorDrawable(Color.TRANSPARENT));

        mListView.getWrappedList().setDivider(null);
        mListView.getWrappedList().setDividerHeight(0);
        
        // Start in the loading state, with the list and empty view hidden and the progress bar
        // shown; the request callbacks swap these.
        mListView.setVisibility(View.GONE);
        
        mEmptyView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        
    }
    
    private void initData() {
        
        mBackTV.setText("聊天");
        mTitleTV.setText("用户统计");
        
        mBackView.setOnClickListener(this);
        
        // The adapter is attached before the request, so it already reports the three summary
        // rows, each showing "0" until a response arrives.
        mAdapter = new MyAdapter(this);
        mListView.setAdapter(mAdapter);
        
        UserSummaryReq req = new UserSummaryReq();

        // The request is keyed by the current logged-in app id from LappManger, sent as a decimal
        // string.
        req.setAppid(String.valueOf(LappManger.getInstance().getCurLogLappId()));
        
        mUserSummaryService.getUserSummaryInfo(req, new DataCallbackListener<UserSummaryResp>() {

            @Override
            public void onDataCallback(UserSummaryResp data) {
                
                
                mProgressBar.setVisibility(View.GONE);
                
                // The adapter is fed before the emptiness check and refreshes at once because
                // notify is true. An empty daily list shows only the tip and keeps the list, with
                // its summary rows, hidden.
                mAdapter.setDatas(data, true);
                
                if(data.getData() == null || data.getData().size() == 0) {
                    
                    //显示空白
                    mListView.setVisibility(View.GONE);
                    
                    mEmptyView.setVisibility(View.VISIBLE);
                    mTipsTV.setText("暂时没有统计信息");
                    
                }else{
                    //显示List
                    mListView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    
                }
                
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                
                // The list stays hidden on any error; the tip text depends on whether Utils
                // reports a usable network.
                Log.e("UserSummaryActivity", "errorCode:" + errorCode + ";errorMsg:" + errorMsg);
                
                mProgressBar.setVisibility(View.GONE);
                
                mListView.setVisibility(View.GONE);
                
                if (Utils.isNetWorkAvaliable(UserSummaryActivity.this)) {
                    
                    mEmptyView.setVisibility(View.VISIBLE);
                    mTipsTV.setText("请求出错，请稍候再试");
                    
                }else{
                    mEmptyView.setVisibility(View.VISIBLE);
                    mTipsTV.setText("网络异常，请检查您的网络连接");
                }
                
            }
            
            
        });
        
    }
    
    @Override
    public void onClick(View view) {
        // Only the back area is registered with this listener, and tapping it closes the screen.
        switch (view.getId()) {
            case R.id.backLL:
                finish();
                break;

            default:
                break;
        }
    }
    
    /**
     * Cached views for one recycled row; the row layout holds both the summary block (type1) and
     * the daily block (type2), and getView toggles which one is visible.
     */
    private class ViewHolder{
        
        private View mType1View;
        private TextView mLabelTV;
        private TextView mTotalTV;
        
        private View mType2View;
        private TextView dateTV;
        
        private TextView newTV;
        private TextView activeTV;
        
    }
    
    /**
     * Cached views for a recycled sticky header, whose secondary title view is shown only for the
     * daily section.
     */
    private class HeaderViewHolder{
        
        private View mSecondTitleView;
        private TextView headerTV;
        
    }
    
    /**
     * 自定义adapter,不同的位置有着不同的layout显示
     * 
     */
    private class MyAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{

        /**
         * Header ids for the two sticky groups; only their distinctness matters, since rows with
         * equal ids share one header.
         */
        private static final int SECTION_ONE_ID = 0x64;
        private static final int SECTION_SECOND_ID = SECTION_ONE_ID + 1;
        
        private LayoutInflater mInflater;
        
        /**
         * Daily entries, shown after the three summary rows; null until the first non-null
         * response.
         */
        private List<UserSummaryResp.UserSummaryRespData> mDatas;
        /**
         * Latest response, read only for the three summary totals.
         */
        private UserSummaryResp mResp;
        
        /**
         * Section titles paired with each section's first position: summary rows start at 0 and
         * daily rows at 3.
         */
        private String[] mSectionLetters;
        private int[] mSectionIndices;
        
        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            
            mSectionLetters = new String[] {"统计信息","30天详情"};
            mSectionIndices = new int[]{0,3};

        }
        
        /**
         * Stores resp as the current summary source. The first non-null response's list is adopted
         * as is, and later ones are appended to it, so repeated calls add daily rows. A null resp
         * clears mResp but keeps the existing rows and sends no notification.
         */
        public void setDatas(UserSummaryResp resp, boolean isNotify) {
            
            this.mResp = resp;
            
            if (resp != null) {
                
                if (mDatas == null) {
                    mDatas = resp.getData();
                } else {
                    mDatas.addAll(resp.getData());
                }

                if (isNotify) {
                    notifyDataSetChanged();
                }
            }
            
        }
        
        @Override
        public int getCount() {
            
            // Three fixed summary rows always precede the daily rows; for example, 5 entries give
            // 8 rows.
            return mDatas == null ? 3 : mDatas.size() + 3;
        }

        @Override
        public Object getItem(int pos) {
            // Position p of 3 or more maps to mDatas index p - 3, so position 4 gives index 1;
            // summary rows have no item and return null.
            return mDatas != null && pos >= 3 ? mDatas.get(pos - 3) : null;
        }

        @Override
        public long getItemId(int pos) {
            
            return pos;
            
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            
            if(convertView == null) {
                holder = new ViewHolder();
                
                // Every row inflates the same layout, without a parent; both row kinds live in it.
                convertView = mInflater.inflate(R.layout.bd_im_setting_fragment_usersummary_item, null);
                
                holder.mType1View = convertView.findViewById(R.id.type1Layout);
                holder.mType2View = convertView.findViewById(R.id.type2Layout);
                
                holder.mLabelTV = (TextView) convertView.findViewById(R.id.labelTV);
                holder.mTotalTV = (TextView) convertView.findViewById(R.id.totalTV);
                
                holder.dateTV = (TextView) convertView.findViewById(R.id.dateTV);
                holder.newTV = (TextView) convertView.findViewById(R.id.newTV);
                holder.activeTV = (TextView) convertView.findViewById(R.id.activeTV);
                
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Both blocks' visibility is set on every call, because a recycled row may have last
            // shown the other block.
            if(position < 3) {
                
                holder.mType1View.setVisibility(View.VISIBLE);
                holder.mType2View.setVisibility(View.GONE);
                
                if(position == 0) {
                    holder.mLabelTV.setText("累计咨询用户");
                    // Each total shows "0" until a response has been stored.
                    String totalUser = "0";
                    if(mResp != null) {
                        totalUser = mResp.getTotal_user();
                    }
                    holder.mTotalTV.setText(totalUser + "人");
                    
                }else if(position == 1) {
                    holder.mLabelTV.setText("今日新增用户");
                    String newUser = "0";
                    if (mResp != null) {
                        newUser = mResp.getNew_user();
                    }
                    holder.mTotalTV.setText(newUser + "人");
                    
                }else if(position == 2) {
                    holder.mLabelTV.setText("今日活跃用户");
                    String user = "0";
                    if(mResp != null) {
                        user = mResp.getActive_user();
                    }
                    holder.mTotalTV.setText(user + "人");
                }
                
            }else{
                
                holder.mType1View.setVisibility(View.GONE);
                holder.mType2View.setVisibility(View.VISIBLE);
                
                // Daily rows read their entry through getItem, which applies the offset of 3.
                UserSummaryResp.UserSummaryRespData data = (UserSummaryResp.UserSummaryRespData) getItem(position);
                
                holder.newTV.setText(data.getNew_user() + "人");
                holder.activeTV.setText(data.getActive_user() + "人");
                holder.dateTV.setText(data.getTimestamp());
            }
            
            return convertView;
        }

        @Override
        public Object[] getSections() {
            return mSectionLetters;
        }

        @Override
        public int getPositionForSection(int section) {
            // Out-of-range section numbers are clamped: section 5 becomes 1 and returns position
            // 3, while -2 becomes 0 and returns position 0.
            int index = 0 ;
            if(mSectionIndices.length == 0) {
                return index;
            }
            if (section >= mSectionIndices.length) {

                section = mSectionIndices.length - 1;
                
            } else if (section < 0) {
                section = 0;
            }
            index = mSectionIndices[section];
            
            return index;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Picks the last section whose start is at or below position. Position 1 breaks at i =
            // 1 (1 < 3) and yields 0, position 7 never breaks and keeps 1, and a negative position
            // breaks at i = 0 and yields -1.
            int index = mSectionIndices.length - 1;
            for (int i = 0; i < mSectionIndices.length; i++) {

                if (position < mSectionIndices[i]) {

                    index = i - 1;
                    break;
                }
            }
            return index;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            
            HeaderViewHolder holder = null;
            
            if(convertView == null) {
                holder = new HeaderViewHolder();
                
                convertView = mInflater.inflate(R.layout.bd_im_setting_fragment_usersummary_header_item, null);
                
                holder.mSecondTitleView = convertView.findViewById(R.id.secondheaderTitleView);
                holder.headerTV = (TextView) convertView.findViewById(R.id.headerTitleTV);
                convertView.setTag(holder);
            }else{
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // The summary header hides the secondary title view and the daily header shows it; the
            // split at 3 matches getHeaderId and mSectionIndices.
            if(position < 3) {
                
                holder.mSecondTitleView.setVisibility(View.GONE);
                
                holder.headerTV.setText(mSectionLetters[0]);
                
            }else{
                holder.mSecondTitleView.setVisibility(View.VISIBLE);
                holder.headerTV.setText(mSectionLetters[1]);
            }
            
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Rows 0-2 share one id and all later rows another, so the sticky list draws exactly
            // two headers.
            if(position < 3) {
                return SECTION_ONE_ID;
                
            }else{
                return SECTION_SECOND_ID;
            }
        }
        
    }

}
