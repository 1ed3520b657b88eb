/*
 * Boots the client process: onCreate installs a crash-log handler, then sets up feedback, update,
 * lapp, account, image-loading and data-usage singletons, picks the IM server environment and
 * registers this object as the global message and chat-record listener. CURRENT_PLATFORM_ENV
 * drives both the account Domain and the IMManager environment code through the same three-way
 * branch. Incoming messages and record updates are handed to MsgNotifyManager, which decides
 * between ring, vibrate or a status-bar notification. The static getters expose shared HTTP
 * clients and three DisplayImageOptions presets, and the presets stay null until onCreate has run.
 */
package com.baidu.android.imbclient;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import com.baidu.android.imbclient.datausage.DataSummaryMonitor;
import com.baidu.android.imbclient.mgr.AppUpdateManager;
import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imsdk.ChatMsg;
import com.baidu.android.imsdk.ChatRecord;
import com.baidu.android.imsdk.IChatRecordChangeListener;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.IMessageReceiveListener;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.LoginShareStrategy;
import com.baidu.ufosdk.UfoSDK;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as both IMessageReceiveListener and IChatRecordChangeListener. registerListener hands this
 * instance to IMManager, so SDK callbacks arrive on the application object itself.
 */
public class BClientApplication extends Application implements 
    IMessageReceiveListener, IChatRecordChangeListener {

    public static final int PLATFORM_ENV_RD = 1;
    public static final int PLATFORM_ENV_QA = 2;
    public static final int PLATFORM_ENV_ONLINE = 3;
    /**
     * Read in onCreate and initSapiAccountManager. Any value other than ONLINE or QA, RD included,
     * falls to the RD branch in both.
     */
    public static int CURRENT_PLATFORM_ENV = PLATFORM_ENV_ONLINE;
    private static final String CUSTOM_THEME_URL = "file:///android_asset/sapi_theme/style.css";

    private static final String DEFAULT_PASS_SAPI_KEY = "YOUR_PASS_SAPI_KEY";
    private static final String DEFAULT_PASS_TPL = "transformer";
    private static final String DEFAULT_PASS_APPID = "YOUR_PASS_APPID";
    /**
     * Resolved once at class load from the external storage root. normalImageManagerSettings uses
     * it as the UnlimitedDiscCache directory.
     */
    public final static String APP_IMG_CACHE_DIR = 
            Environment.getExternalStorageDirectory() + "/baidu/imsdk/appcache";
    private static DisplayImageOptions options;
    private static DisplayImageOptions optionsUser;
    private static DisplayImageOptions optionsChatPic;
    
    private static AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
    private static SyncHttpClient mSyncHttpClient;
    private MsgNotifyManager mMSgNotifyManager;
    
    static {
        // Caps the shared async client at five concurrent connections before any caller can reach
        // it through getAsyncHttpClient.
        mAsyncHttpClient.setMaxConnections(5);
        mSyncHttpClient = new SyncHttpClient();
    }
    
    public static final String PASS_AVATAR_URL_PREFIX = 
            "http://tb.himg.baidu.com/sys/portraitn/item/";
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before anything else, so failures during the remaining initialization are
        // captured. The handler stores the previous default in its constructor and delegates to it
        // after writing the crash log.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
        initUfoSDK();
        AppUpdateManager.getInstance().init(this);
        LappManger.getInstance().init(this);
        initSapiAccountManager();
        // The global ImageLoader configuration must be initialized before any getImageLoader
        // caller displays an image. The option presets built next are independent of it.
        normalImageManagerSettings();
        initImageLoaderOptions();
        DataSummaryMonitor.getInstance(this).init();
        
        //初始化IM SDK
        if(CURRENT_PLATFORM_ENV == PLATFORM_ENV_ONLINE) {
            // IMManager environment codes: ONLINE maps to 0, QA to 2 and every other value to 1.
            IMManager.setEnv(this, 0);
        } else if(CURRENT_PLATFORM_ENV == PLATFORM_ENV_QA) {
            IMManager.setEnv(this, 2);
        } else {
            IMManager.setEnv(this, 1);
        }
        registerListener();
        IMManager.enableDebugMode(this, true);
        //初始化消息通知manager
        mMSgNotifyManager = MsgNotifyManager.getInstance(getApplicationContext());
    }
    
    /**
     * 注册全局消息监听器
     */
    public void registerListener() {
        // Routes new-message batches to onReceiveMessage and record changes to onChatRecordUpdate
        // on this object.
        IMManager.registerMessageReceiveListener(this, this);
        IMManager.registerRecordListener(getApplicationContext(), this);
    }
    
    /**
     * Returns the singleton that normalImageManagerSettings configured during onCreate.
     */
    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }
    
    public static DisplayImageOptions getImageOptions() {
        return options;
    }
    
    public static DisplayImageOptions getImageOptions4User() {
        return optionsUser;
    }
    
    public static DisplayImageOptions getImageOptions4ChatPic() {
        return optionsChatPic;
    }
    
    public static AsyncHttpClient getAsyncHttpClient() {
        return mAsyncHttpClient;
    }
    
    public static SyncHttpClient getSyncHttpClient() {
        return mSyncHttpClient;
    }
    
    private void initUfoSDK() {
        UfoSDK.init(this);
        UfoSDK.setTextColor(Color.parseColor("#ffffff"));
    }
    
    /**
     * Sets up a LIFO queue so the most recently requested images load first. Threads run below
     * normal priority (NORM_PRIORITY 5 minus 2 gives 3), and only one size of each image is kept
     * in memory. Files are MD5-named under APP_IMG_CACHE_DIR with no size limit.
     */
    private void normalImageManagerSettings() {

        // This configuration tuning is custom. You can tune every option, you
        // may tune some of them,
        // or you can create default configuration by
        // ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration//
                .Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCache(new UnlimitedDiscCache(new File(APP_IMG_CACHE_DIR))) // 缓存到指定目录
                .discCacheFileNameGenerator(new Md5FileNameGenerator())// 文件命名规则
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        // Singletone for ImageLoader.
        ImageLoader.getInstance().init(config);
    }
    
    /**
     * The three presets differ only in their placeholder drawables. Generic images use the
     * launcher icon in every state and user avatars use the default user icon. Chat pictures show
     * a loading image while fetching and a failure image for empty URIs and errors. All three
     * share memory and disk caching, exact scaling, EXIF orientation and RGB_565 bitmaps, which
     * take two bytes per pixel instead of four.
     */
    private void initImageLoaderOptions() {
        
        options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .showImageOnLoading(R.drawable.ic_launcher)
            .showImageForEmptyUri(R.drawable.ic_launcher)
            .showImageOnFail(R.drawable.ic_launcher)
            .imageScaleType(ImageScaleType.EXACTLY)
            .resetViewBeforeLoading(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
        
        optionsUser =  new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .showImageOnLoading(R.drawable.bd_im_default_user_icon)
            .showImageForEmptyUri(R.drawable.bd_im_default_user_icon)
            .showImageOnFail(R.drawable.bd_im_default_user_icon)
            .imageScaleType(ImageScaleType.EXACTLY)
            .resetViewBeforeLoading(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
        
        optionsChatPic =  new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .showImageOnLoading(R.drawable.bd_im_loading_default)
            .showImageForEmptyUri(R.drawable.bd_im_loading_failed)
            .showImageOnFail(R.drawable.bd_im_loading_failed)
            .imageScaleType(ImageScaleType.EXACTLY)
            .resetViewBeforeLoading(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    }
    
    /**
     * Builds the account SDK configuration with CHOICE login sharing, the product line triple, the
     * asset-hosted theme CSS and debug on. It then maps CURRENT_PLATFORM_ENV to a Domain the same
     * way onCreate maps it to an IMManager environment.
     */
    private void initSapiAccountManager() {
        SapiConfiguration.Builder builder = new SapiConfiguration.Builder(this);
        builder.initialShareStrategy(LoginShareStrategy.CHOICE)
            .setProductLineInfo(DEFAULT_PASS_TPL, DEFAULT_PASS_APPID,
                    DEFAULT_PASS_SAPI_KEY)
            // 对登录注册页进行使用Assest目录下手机端主题文件进行样式替换
            .skin(CUSTOM_THEME_URL).debug(true);

        // 设置运行环境
        if(CURRENT_PLATFORM_ENV == PLATFORM_ENV_ONLINE) {
            builder.setRuntimeEnvironment(Domain.DOMAIN_ONLINE);
        } else if(CURRENT_PLATFORM_ENV == PLATFORM_ENV_QA) {
            builder.setRuntimeEnvironment(Domain.DOMAIN_QA);
        } else {
            builder.setRuntimeEnvironment(Domain.DOMAIN_RD);
        }
        SapiConfiguration config = builder.build();
        SapiAccountManager.getInstance().init(config);
    }

    /**
     * Undoes part of onCreate: it removes the message listener, clears the shared notification id
     * and stops the data-usage monitor.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        //注销全局消息监听器
        IMManager.unregisterMessageReceiveListener(getApplicationContext(), this);
        mMSgNotifyManager.cancelNotification();
        DataSummaryMonitor.getInstance(this).fini();
    }
    
    /**
     * 处理到来的消息
     */
    @Override
    public void onReceiveMessage(int error, int category,
            ArrayList<ChatMsg> msgs) {
        Log.d("BClientApp", "onReceiveMessage:" + error + ";type:" + category);
        // A nonzero error means the delivery failed. Such batches are only logged above and never
        // raise an alert.
        if(error == 0) {//消息接收成功
            mMSgNotifyManager.handleMessage(getApplicationContext(), msgs);
        }
    }
    
    @Override
    public void onChatRecordUpdate(int type, ChatRecord record) {
        // Only update type 1 raises an alert. A ChatMsg is built from the record's category, the
        // current user's UK and the record's contacter with empty content, then wrapped in a
        // one-element list. For categories 0 to 2 getUserNum therefore counts one sender and the
        // single-sender path runs.
        if(type == 1) {
            ArrayList<ChatMsg> msgs = new ArrayList<ChatMsg>();
            ChatMsg msg = new ChatMsg(record.getCategory(), 0, 
                    IMManager.getUK(getApplicationContext()), record.getContacter(), "");
            msgs.add(msg);
            mMSgNotifyManager.handleMessage(getApplicationContext(), msgs);
        }
    }

}
