/*
 * Shows one image full screen from the location in the IMG_FILE_PATH extra, loaded by the
 * application's shared image loader. While it loads, a progress overlay shows the percentage; a
 * failure shows a failure overlay instead. The image view is disabled until loading completes or
 * is cancelled, and a tap on the image or either overlay closes the screen.
 */
package com.baidu.android.imbclient.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.imbclient.BClientApplication;
import com.baidu.android.imbclient.R;
import com.baidu.android.imbclient.ui.widget.gestureimageview.GestureImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 
 * 类名称：IMImagePreviewActivity.java
 * 类描述：图片预览界面
 */
public class IMImagePreviewActivity extends BaseActivity {

    /**
     * Intent extra key for the image location; a missing or empty value closes the screen at once.
     */
    public static final String IMG_FILE_PATH = "com.baidu.imsdk.img_file_path";
    
    private GestureImageView mPhoto;
    private String mFilePath;
    
    private View mDownloadingView;
    private View mDownloadFailedView;
    private TextView mDownloadingProcessTV;
    
    /**
     * Keeps results in memory and disk caches, clears the view before each load, follows EXIF
     * orientation, and decodes to RGB_565, which takes 2 bytes a pixel instead of ARGB_8888's 4.
     */
    private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
    .cacheInMemory(true).cacheOnDisc(true)
    .imageScaleType(ImageScaleType.EXACTLY)
    .resetViewBeforeLoading(true).considerExifParams(true)
    .bitmapConfig(Bitmap.Config.RGB_565).build();
    
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.bd_im_image_preview);
        mPhoto = (GestureImageView) findViewById(R.id.bd_im_preview_image);
        // Stays disabled while loading; only onLoadingComplete and onLoadingCancelled enable it.
        mPhoto.setEnabled(false);
        mDownloadingView = findViewById(R.id.downloadingLayout);
        mDownloadFailedView = findViewById(R.id.downloadFailedLayout);
        mDownloadingProcessTV = (TextView)findViewById(R.id.progressTV);
        
        // Tapping either overlay closes the screen, which lets a slow or failed load be dismissed.
        mDownloadingView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        mDownloadFailedView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        mPhoto.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        Intent intent = getIntent();
        if (intent != null) {
            mFilePath = intent.getStringExtra(IMG_FILE_PATH);
        }

        // finish does not leave this method, but nothing else runs on this branch, so no load
        // starts.
        if (TextUtils.isEmpty(mFilePath)) {
            UiHelper.getInstance().makeToast(this, "没有大图地址");
            finish();
        } else {
            BClientApplication.getImageLoader().displayImage(mFilePath, mPhoto, mOptions,
                      new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {                          
                            // Starting a load resets to the progress overlay at 0%, hiding any
                            // earlier failure overlay.
                            mDownloadFailedView.setVisibility(View.GONE);
                            mDownloadingView.setVisibility(View.VISIBLE);
                            mDownloadingProcessTV.setText("0%");
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                            mDownloadingView.setVisibility(View.GONE);
                            mDownloadFailedView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                Bitmap loadedImage) {
                            mDownloadingView.setVisibility(View.GONE);
                            mDownloadFailedView.setVisibility(View.GONE);
                            // A completed load with no bitmap shows the loading-failed drawable
                            // rather than an empty view.
                            if (loadedImage == null) {
                                mPhoto.setImageResource(R.drawable.bd_im_loading_failed);
                            } else {
                                mPhoto.setImageBitmap(loadedImage);
                            }
                            mPhoto.setEnabled(true);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            // A cancel hides both overlays and enables the view with whatever it
                            // already shows.
                            mDownloadingView.setVisibility(View.GONE);
                            mDownloadFailedView.setVisibility(View.GONE);
                            mPhoto.setEnabled(true);
                        }
                      }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current,
                                int total) {
                            // Integer percent: current 512 of total 2048 gives 51200 / 2048 = 25;
                            // a total of 0 leaves 0% and avoids dividing by zero.
                            int percent = 0;
                            if (total != 0) {
                                percent = current * 100 / total;
                            }
                            mDownloadingProcessTV.setText(percent + "%");
                        }
                      });
        }
    }

    /**
     * No work on resume or pause beyond BaseActivity's.
     */
    @Override
    protected void onActivityResume() {

    }
    
    @Override
    protected void onActivityPause() {

    }

}
