/*
 * Runs a settings screen as a stack of fragments in one container. On create, the activity
 * installs the main menu fragment as the base. Menu clicks add the notification or data-usage page
 * on top through a back-stack transaction. Each back press, from the key or a page's back row,
 * pops one page, or finishes the activity when none is stacked. The menu tracks app updates
 * through AppUpdateManager only while resumed, and the notification page flips three IMConfig
 * flags through switch wrappers that redraw from the returned value.
 */
package com.baidu.android.imbclient.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.common.IMConfig;
import com.baidu.android.imbclient.datausage.DataSummaryMonitor;
import com.baidu.android.imbclient.jsonbean.resp.system.CheckAppUpdateResp;
import com.baidu.android.imbclient.mgr.AppUpdateManager;
import com.baidu.android.imbclient.ui.widget.ConfirmDialogWidget;
import com.baidu.android.imbclient.utils.Utils;
import com.baidu.ufosdk.UfoSDK;

/**
 * 设置页面。 -- 流量统计 -- 消息通知 -- 检查新版本 -- 版本信息 -- 意见反馈
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.bd_im_setting_layout);
        // Replace, with no back-stack entry, makes the menu the base page, so the back-stack count
        // is zero while it alone is showing.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerView, DefaultFragment.newInstance()).commit();
    }

    @Override
    protected void onActivityResume() {
    }

    @Override
    protected void onActivityPause() {
    }

    /**
     * Add rather than replace leaves the menu underneath, and the back-stack entry lets
     * popBackStackImmediate undo exactly this add. Only DefaultFragment calls this, after casting
     * its host to SettingActivity.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.containerView, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Example: opening the notification page makes the count 1, so the first back pops it to 0
        // and the next back finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            finish();
        }
    }

    /**
     * 默认的设置选项，写UI界面： -- 流量统计 -- 消息通知 -- 检查新版本 -- 版本信息 -- 意见反馈 -- 返回
     */
    public static class DefaultFragment extends Fragment implements View.OnClickListener {

        private TextView mBackTV;

        private View mBackView;

        private TextView mTitleTV;

        private View mDataUsageView;

        private View mNotifyView;

        private View mFeedbackView;

        private View mCheckNewVersionView;

        private TextView mNewVersionTV;

        public static DefaultFragment newInstance() {
            DefaultFragment fragment = new DefaultFragment();
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.bd_im_setting_fragment, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // onActivityCreated uses these fields and runs after this method, so every lookup must
            // succeed here.
            mBackView = view.findViewById(R.id.backLL);
            mBackTV = (TextView) view.findViewById(R.id.backTV);
            mTitleTV = (TextView) view.findViewById(R.id.bd_im_title);
            mNotifyView = view.findViewById(R.id.notifyView);
            mDataUsageView = view.findViewById(R.id.dataUsageView);
            mFeedbackView = view.findViewById(R.id.feedbackView);
            mCheckNewVersionView = view.findViewById(R.id.appupdateView);
            mNewVersionTV = (TextView) view.findViewById(R.id.newversionTV);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            mBackTV.setText("返回");
            mTitleTV.setText("通用设置");
            // If an update is already cached, the label reads version plus "有更新". Otherwise it
            // reads "最新" and a fresh check starts, whose result reaches mAppUpdateListener and
            // overwrites the whole label.
            if (AppUpdateManager.getInstance().hasNewApp()) {
                mNewVersionTV.setText(Utils.getAppVersionName(getActivity()) + "(有更新)");
            } else {
                mNewVersionTV.setText(Utils.getAppVersionName(getActivity()) + "(最新)");
                AppUpdateManager.getInstance().checkUpdate();
            }
            // All five rows share this fragment as click handler, and onClick tells them apart by
            // view id.
            mBackView.setOnClickListener(this);
            mNotifyView.setOnClickListener(this);
            mDataUsageView.setOnClickListener(this);
            mFeedbackView.setOnClickListener(this);
            mCheckNewVersionView.setOnClickListener(this);
        }

        /**
         * Replaces the version label when AppUpdateManager reports a new app. It is registered in
         * onResume and removed in onPause, so it only touches the label while the fragment is in
         * the foreground.
         */
        private AppUpdateManager.AppUpdateListener mAppUpdateListener = new AppUpdateManager.AppUpdateListener() {

            @Override
            public void onNewAppFetch() {
                mNewVersionTV.setText("有新版本可更新");
            }
        };

        @Override
        public void onPause() {
            super.onPause();
            AppUpdateManager.getInstance().removeAppUpdateListener(mAppUpdateListener);
        }

        @Override
        public void onResume() {
            super.onResume();
            AppUpdateManager.getInstance().addAppUpdateListener(mAppUpdateListener);
        }

        @Override
        public void onClick(View v) {
            // The cast assumes the host is SettingActivity, because showFragment and the back
            // handling live there.
            SettingActivity settingActivity = (SettingActivity) getActivity();
            switch (v.getId()) {
            case R.id.backLL:
                settingActivity.onBackPressed();
                break;
            case R.id.notifyView:
                settingActivity.showFragment(NotifySettingFragment.newInstance());
                break;
            case R.id.dataUsageView:
                settingActivity.showFragment(DataUsageFragment.newInstance());
                break;
            case R.id.feedbackView:
                // The feedback row opens the UfoSDK FAQ screen, built from the application
                // context.
                Intent it = UfoSDK.getStartFaqIntent(getActivity().getApplicationContext());
                startActivity(it);
                break;
            case R.id.appupdateView:
                // 手动触发app版本检查
                if (AppUpdateManager.getInstance().hasNewApp()) {
                    // The force flag is any value other than "0": "1" passes true, "0" passes
                    // false, and null also passes true because equals is called on the literal.
                    // Pressing OK starts a download from the cached URL.
                    final CheckAppUpdateResp.AppUpdateRespData data = AppUpdateManager.getInstance().getNewAppData();
                    ConfirmDialogWidget.getInstance().open(
                            getActivity(),
                            data.getDescription(),
                            !"0".equals(data.getForce()),
                            new ConfirmDialogWidget.OnOkSelectedListener() {
                                @Override
                                public void onOkSelected() {
                                    AppUpdateManager.getInstance().downloadNewApp(data.getUrl());
                                }
                            });
                } else {
                    // With nothing cached, a tap just re-runs the check, and a found update shows
                    // up later through mAppUpdateListener.
                    AppUpdateManager.getInstance().checkUpdate();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * 流量统计选项： 显示WIFI流量统计 显示2G/3G流量统计
     */
    public static class DataUsageFragment extends Fragment implements View.OnClickListener {

        private TextView mTitleTV;

        private TextView mMobileTV;

        private TextView mWifiTV;

        private View mBackView;

        private TextView mBackTV;

        public static DataUsageFragment newInstance() {
            DataUsageFragment fragment = new DataUsageFragment();
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // This page only shows two traffic totals and a back row.
            return inflater.inflate(R.layout.bd_im_setting_fragment_datausage, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mBackView = view.findViewById(R.id.backLL);
            mBackTV = (TextView) view.findViewById(R.id.backTV);
            mTitleTV = (TextView) view.findViewById(R.id.bd_im_title);
            mMobileTV = (TextView) view.findViewById(R.id.mobileTV);
            mWifiTV = (TextView) view.findViewById(R.id.wifiTV);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            mBackTV.setText("设置");
            mTitleTV.setText("流量统计");

            mBackView.setOnClickListener(this);

            // Both byte totals are read once, when the activity is created, and formatted by
            // Formatter.formatFileSize. They are not refreshed while the page stays open.
            mMobileTV.setText(Formatter.formatFileSize(getActivity(), DataSummaryMonitor.getInstance(getActivity())
                    .getMobileDataUsage()));
            mWifiTV.setText(Formatter.formatFileSize(getActivity(), DataSummaryMonitor.getInstance(getActivity())
                    .getWifiDataUsage()));
        }

        @Override
        public void onClick(View v) {
            // The back row defers to the activity, which pops this page off the back stack.
            SettingActivity settingActivity = (SettingActivity) getActivity();
            switch (v.getId()) {
            case R.id.backLL:
                settingActivity.onBackPressed();
                break;
            default:
                break;
            }
        }
    }

    /**
     * 通知设置界面
     */
    public static class NotifySettingFragment extends Fragment implements View.OnClickListener {

        private TextView mTitleTV;

        private TextView mBackTV;

        private View mBackView;

        private SwitchView mVoiceView;

        private SwitchView mVibrateView;

        private SwitchView mNotificationView;

        public static NotifySettingFragment newInstance() {
            NotifySettingFragment fragment = new NotifySettingFragment();
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.bd_im_setting_fragment_notify, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mBackView = view.findViewById(R.id.backLL);
            mBackTV = (TextView) view.findViewById(R.id.backTV);
            mTitleTV = (TextView) view.findViewById(R.id.bd_im_title);

            // Each SwitchView pairs a clickable toggle with a left and a right indicator. The
            // constructor attaches the click handler, but the listener is set only in
            // onActivityCreated; until then SwitchView.onClick does nothing.
            mVoiceView = new SwitchView(view.findViewById(R.id.voiceSwitchIV), view.findViewById(R.id.leftAlignVoiceIV), view.findViewById(R.id.rightAlignVoiceIV));
            mVibrateView = new SwitchView(view.findViewById(R.id.vibrateSwitchIV), view.findViewById(R.id.leftAlignVibrateIV), view.findViewById(R.id.rightAlignVibrateIV));
            mNotificationView = new SwitchView(view.findViewById(R.id.notificationSwitchIV), view.findViewById(R.id.leftAlignNotifyIV), view.findViewById(R.id.rightAlignNotifyIV));
        }

        /**
         * A switch asks this for its new state after a click; true means on.
         */
        private interface SwitchListener {
            // 切换这个开关的状态，返回切换后的状态，true表示打开，false表示关闭。
            public boolean onSwitchChanged(View view);
        }

        /**
         * One listener serves all three switches, choosing the IMConfig flag by the clicked view's
         * id, storing its negation and returning the new value. Example: ring tip stored true
         * gives false, which is saved and then drawn as unchecked.
         */
        private SwitchListener mSwitchListener = new SwitchListener() {

            @Override
            public boolean onSwitchChanged(View switchView) {
                // An id outside the three cases returns false and writes nothing.
                boolean result = false;
                switch (switchView.getId()) {
                case R.id.voiceSwitchIV:
                    // 声音开关
                    result = IMConfig.getInstance(NotifySettingFragment.this.getActivity()).getRingTip() ? false : true;
                    IMConfig.getInstance(NotifySettingFragment.this.getActivity()).setRingTip(result);
                    break;
                case R.id.vibrateSwitchIV:
                    // 震动开关
                    result = IMConfig.getInstance(NotifySettingFragment.this.getActivity()).getVibrateTip() ? false : true;
                    IMConfig.getInstance(NotifySettingFragment.this.getActivity()).setVibrateTip(result);
                    break;
                case R.id.notificationSwitchIV:
                    // 通知栏提示开关
                    result = IMConfig.getInstance(NotifySettingFragment.this.getActivity()).getNotifycationBarTip() ? false : true;
                    IMConfig.getInstance(NotifySettingFragment.this.getActivity()).setNotifycationBarTip(result);
                    break;
                default:
                    break;
                }
                return result;
            }
        };

        /**
         * An inner class, so it can reach the fragment's drawables; it holds no state of its own
         * beyond its three views and listener.
         */
        private class SwitchView implements View.OnClickListener {

            private View mModelView;

            private View mLeftView;

            private View mRightView;

            private SwitchListener mSwitchListener;

            public void setSwitchListener(SwitchListener switchListener) {
                mSwitchListener = switchListener;
            }

            public SwitchView(View modelView, View leftView, View rightView) {
                mModelView = modelView;
                mLeftView = leftView;
                mRightView = rightView;
                mModelView.setOnClickListener(this);
            }

            /**
             * Exactly one indicator is visible: on gives the checked background with the right
             * view shown, off gives unchecked with the left view shown.
             */
            private void setEnable(boolean enable) {
                if (enable) {
                    mModelView.setBackgroundResource(R.drawable.bd_im_checked);
                    mLeftView.setVisibility(View.GONE);
                    mRightView.setVisibility(View.VISIBLE);
                } else {
                    mModelView.setBackgroundResource(R.drawable.bd_im_unchecked);
                    mLeftView.setVisibility(View.VISIBLE);
                    mRightView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View v) {
                // The clicked view is mModelView, whose id is what the listener's switch matches.
                // The view redraws from the value returned after storing, not from its own
                // previous state.
                if (mSwitchListener != null) {
                    boolean result = mSwitchListener.onSwitchChanged(v);
                    setEnable(result);
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            mBackTV.setText("设置");
            mTitleTV.setText("通知提示");

            mBackView.setOnClickListener(this);

            // Initial states come from IMConfig before the listeners are attached, so this setup
            // writes nothing back.
            mVoiceView.setEnable(IMConfig.getInstance(getActivity()).getRingTip());
            mVibrateView.setEnable(IMConfig.getInstance(getActivity()).getVibrateTip());
            mNotificationView.setEnable(IMConfig.getInstance(getActivity()).getNotifycationBarTip());

            mVoiceView.setSwitchListener(mSwitchListener);
            mVibrateView.setSwitchListener(mSwitchListener);
            mNotificationView.setSwitchListener(mSwitchListener);
        }

        @Override
        public void onClick(View v) {
            // Same back handling as the other pages: the activity pops this fragment.
            SettingActivity settingActivity = (SettingActivity) getActivity();
            switch (v.getId()) {
            case R.id.backLL:
                settingActivity.onBackPressed();
                break;
            default:
                break;
            }
        }
    }

}
