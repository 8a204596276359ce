/*
 * Sets up the app's main process and hands out the app's storage folders. onCreate starts the file
 * downloader in every process except the one ending in ":filedownloader". Only in the main process
 * does it set the static app reference and run onPostCreate. onPostCreate builds the image caches,
 * counts started activities to decide when a login event is reported, and loads ids and server
 * hosts. It then defers push, analytics and location setup by 1500 ms. The folder getters share
 * getTmpDir, which picks external storage when it is usable, falls back to internal storage, and
 * can nest a folder per logged-in account.
 */
package callara.client.android.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.Md5FileNameGenerator;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadLog;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationManager;
import callara.client.android.library.statistics.LoginStatistics;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EnvironmentUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;
import callara.client.android.utils.log.LogHelper;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Abstract only because of getTmpDirName, whose value names the app folder placed under every temp
 * root built by getTmpDir.
 */
public abstract class BaseApplication extends MultiDexApplication {
    public static final boolean IS_TEST_SERVER = false;
    public static final String HOST_LOGIN = "https://login.app.example";
    public static final String HOST_LOGIN_BACKUP = "https://login.app.example";
    public final static String HOST_STATISTICS = "http://stats.app.example";
    /**
     * These host fields stay null until refreshHostCache copies them from LocalSystemStore, which
     * onPostCreate does only in the main process.
     */
    public static String HOST_SESSION = null;
    public static String HOST_UPLOAD = null;
    public static String HOST_NEWS = null;
    public static String HOST_STATICMAP = null;
    public static String HOST_WEB = null;
    public static String HOST_STORE = null;
    public static String HOST_SHOP = null;
    public static String HOST_BIZ = null;
    public static String HOST_DEVICE = null;
    public static final int PLAT_ID = 1;
    public static final String PACKAGENAME = "yourpet.client.android";
    public final static String VERSIONNAME = "2.2.0";
    public final static int VERSIONCODE = 220;
    public final static String LOG_GLOBALTAG = "YourPet-";
    /**
     * Zero means not yet known; onPostCreate fills it from Helper.getChannelNumber only while it
     * is still zero, so a value set earlier is kept.
     */
    public static int PACKET_ID = 0;
    /**
     * Zero means unset; onPostCreate loads it from LocalSystemStore once, keeping any nonzero
     * value already set.
     */
    public static long STATISTICS_ID = 0;
    /**
     * 1024 * 1024 * 500 = 524,288,000 bytes; it caps both the Fresco disk cache and the video
     * proxy cache in getVideoCacheProxy.
     */
    public final static int MAX_IMAGE_DISK_CACHE_SIZE = 1024 * 1024 * 500;//500M
    /**
     * 104,857,600 bytes, the Fresco disk cache limit used while disk space is low.
     */
    public final static int MIN_IMAGE_DISK_CACHE_SIZE = 1024 * 1024 * 100;//100M
    public final static int DEFAULT_CAMERA_IMGAGE_MAX_WIDTH = 1080;
    public final static int DEFAULT_CAMERA_IMGAGE_MAX_HEIGHT = 1080;
    public final static int DEFAULT_UPLOAD_IMGAGE_MAX_WIDTH = 1080;
    public final static int DEFAULT_UPLOAD_IMGAGE_MAX_HEIGHT = 1080;
    public final static int DEFAULT_SHARE_IMGAGE_MAX_WIDTH = 1080;
    public final static int DEFAULT_SHARE_IMGAGE_MAX_HEIGHT = 1080;
    public final static int SHARE_VIDEO_WIDTH = 480;
    public final static int SHARE_VIDEO_HEIGHT = 480;
    public final static int MESSAGE_VIDEO_WIDTH = 320;
    public final static int MESSAGE_VIDEO_HEIGHT = 240;
    public static final int MESSAGE_VOICE_RECORD_MIN_TIME = 1 * 1000;
    public static final int MESSAGE_VOICE_RECORD_MAX_TIME = 60 * 1000;
    public static final int MESSAGE_VOICE_RECORD_COUNTDOWN_TIME = 10 * 1000;
    public static final boolean AUTO_DOWNLOAD_VOICE_ONLY_WIFI = false;
    public static final int RETRY_SEND_WAIT_RESPONSE_MESSAGE_MIN_TIMEOUT = 45 * 1000;
    public static final int AUTO_RETRY_SEND_WAIT_RESPONSE_MESSAGE_MAX_TIMEOUT = 600 * 1000;
    public final static int HARDWARE_FENCE_MAX_VALUE = 500;
    public final static int RESERVOIR_OBJECT_CACHE_MAX_SIZE = 1024 * 1024 * 20;
    public final static long SYSTEM_USER_HELPER = 10001;
    public final static long SYSTEM_USER_NEWS = 10005;
    public final static long SYSTEM_USER_ADMIN = 10006;
    public final static long SYSTEM_USER_UID_START = 1;     //system user uid 起始值
    public final static long SYSTEM_USER_UID_END = 20000;   //system user uid 截止值
    /**
     * The no-chat range 10002..10025 lies inside the system range 1..20000; SYSTEM_USER_HELPER
     * 10001 sits just below it, while SYSTEM_USER_NEWS 10005 and SYSTEM_USER_ADMIN 10006 fall
     * inside it.
     */
    public final static long NOTCHAT_SYSTEM_USER_UID_START = 10002;     //无聊天功能的  system user uid 起始值
    public final static long NOTCHAT_SYSTEM_USER_UID_END = 10025;   //无聊天功能的  system user uid 截止值
    public final static String YOURPET_HELP_USER_NICKNAME = "有宠小助手";
    public final static String YOURPET_HELP_USER_ICON = "http://p1.app.example/sysicon/pet_help.jpg";
    public final static String XIAOMI_PUSH_APPID = "YOUR_XIAOMI_PUSH_APPID";
    public final static String XIAOMI_PUSH_APPKEY = "YOUR_XIAOMI_PUSH_APPKEY";
    /** 默认关闭提交账号资料 */
    public static boolean REGISTER_OPEN_SUBMIT_ACCOUNT_INFO = false;
    /** 默认关闭添加宠物 */
    public static boolean REGISTER_OPEN_ADD_PET = false;
    /** 默认关闭热门推荐用户列表 */
    public static boolean REGISTER_OPEN_RECOMMEND_USER = false;
    
    /** 是否开启 Android Studio DEBUG 功能 */
    public static final boolean DEBUG = false;
    /**
     * initLogger copies this into LogHelper.configAllowLog, so LogHelper logging turns on and off
     * with DEBUG; RELEASE and TRIMMEMORY_SELF_DEFENSE_DISABLE are its opposite.
     */
    public static final boolean LOG_ENABLE = DEBUG;
    public static final boolean RELEASE = !DEBUG;
    public static final boolean EGNOR_DISABLE_MODULE = false;
    public static final boolean EMULATOR_CHECK = true;
    public static final boolean IS_PUSH_ENABLE = true;

    public static final boolean CRASH_REPORT_YOURPET = false;
    public static final boolean NEED_DOWNLOAD_CUSTOM_FONT = false;
    public static final boolean TRIMMEMORY_SELF_DEFENSE_DISABLE = !DEBUG;
    /**
     * Assigned only in the main process; in other processes, such as the ":filedownloader" one, it
     * stays null.
     */
    public static BaseApplication app;
    public static long sysTimeDifference = 0;
    /**
     * Wall-clock milliseconds of the last login event that was actually reported; it starts at 0,
     * so the first check always passes.
     */
    private static long sLastResumeActivityTime = 0;
    /**
     * True at start and set true again each time the app goes to the background, so each return to
     * the foreground is considered for at most one login event.
     */
    private static boolean sNeedReportLoginEvent = true;
    private String mInstallationId;
    /**
     * Built on the first getVideoCacheProxy call and reused after that.
     */
    private HttpProxyCacheServer mHttpProxyCacheServer; //local video cache server

    /**
     * Number of activities started but not yet stopped; isBackground treats zero or less as
     * background.
     */
    private int appCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // String.valueOf turns a null process name into "null", which does not end with
        // ":filedownloader", so the downloader is still set up in that case.
        if (!String.valueOf(AndroidUtils.getCurProcessName(this)).endsWith(":filedownloader")) {
            initDownloadManager();
        }
        // Only the process whose name equals the package name registers itself as app and runs the
        // rest of the setup; secondary processes stop here.
        if (getPackageName().equals(AndroidUtils.getCurProcessName(this))) {
            app = this;
            onPostCreate();
        }
    }

    /**
     * Order matters: the caches come first, then the lifecycle tracking, the ids, the installation
     * id and the hosts. The 1500 ms deferred tasks run after those values are in place. An
     * override that skips the super call skips all of it.
     */
    protected void onPostCreate() {
        setupNeedChangeAccountCacheModule();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                appCount++;
                if (sNeedReportLoginEvent) {
                    // The flag is cleared before the time check, so a start that is skipped for
                    // being within 30 seconds is not retried until the app goes to the background
                    // again.
                    sNeedReportLoginEvent = false;
                    //如果与上次统计登录时间低于30秒，不统计登录
                    if (Math.abs(System.currentTimeMillis() - sLastResumeActivityTime) >= 30 * 1000) {
                        sLastResumeActivityTime = System.currentTimeMillis();
                        StatisticsController.getInstance().onStatisticsEvent(new LoginStatistics());
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
                // Only when the last started activity stops is the next start allowed to report a
                // login again.
                if (isBackground()) {
                    sNeedReportLoginEvent = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        if (PACKET_ID == 0) {
            PACKET_ID = Helper.getChannelNumber(this);
        }

        if (STATISTICS_ID == 0) {
            STATISTICS_ID = LocalSystemStore.getInstance().getStatisticsId(app);
        }
        // Each main-process start stores 0 as the login session time.
        LocalSystemStore.getInstance().saveLoginSessionTime(this.getApplicationContext(), 0);

        // Runs on the calling (main) thread and can read and write a file on external storage.
        loadInstallationId();

        // Must run before anything reads the HOST_* fields, including the deferred tasks below.
        refreshHostCache();
        // Called only so the singleton exists early; its return value is not used.
        HttpExceptionFilter.getInstance();
        // Push logging, asset unzipping and the other listed work run on the background queue 1500
        // ms later, off the startup path.
        AsyncQueueExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                initXGPush();
                initXiaoMiPush();
                maybeSetupStrictMode();
                BusinessControllers.getInstance().unZipAssetsRes();
            }
        }, 1500);
        // Analytics flags and the one-shot location request run on the main thread after the same
        // 1500 ms delay.
        MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                initUmeng();
                initLocation();
            }
        }, 1500);
    }

    public boolean isBackground() {
        return appCount <= 0;
    }

    /**
     * The Fresco and Universal Image Loader caches both use getHttpImageCacheTmpDir, which nests a
     * folder per logged-in account. Calling this again after the account changes rebuilds both
     * loaders on the new account's folder.
     */
    public void setupNeedChangeAccountCacheModule() {
        initImageLoader();
        initUniverImageLoader();
        // initLogger only sets two static fields, and it runs on the async queue rather than the
        // caller's thread.
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                initLogger();
            }
        });
    }

    private void initImageLoader() {
        // The running pipeline is shut down first so that a repeat call can initialize Fresco
        // again with the new account's cache folder.
        Fresco.shutDown();
        File imageHttpCacheDir = getHttpImageCacheTmpDir();
        // Disk cache lives in an "image" subfolder of the per-account image folder: 500 MB
        // normally, 100 MB when disk space is low.
        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(getApplicationContext())
                .setMaxCacheSize(MAX_IMAGE_DISK_CACHE_SIZE)
                .setMaxCacheSizeOnLowDiskSpace(MIN_IMAGE_DISK_CACHE_SIZE)
                .setBaseDirectoryName("image")
                .setBaseDirectoryPath(imageHttpCacheDir)
                .build();
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMainDiskCacheConfig(diskCacheConfig)
                .setWebpSupportEnabled(true)
                .setBitmapMemoryCacheParamsSupplier(new PetstarBitmapMemoryCacheParamsSupplier(getApplicationContext()))
                .setEncodedMemoryCacheParamsSupplier(new PetstarBitmapMemoryCacheParamsSupplier(getApplicationContext()))
				.build();
        Fresco.initialize(this, config);
    }

    private void initLogger() {
        LogHelper.configAllowLog = LOG_ENABLE;
        LogHelper.configTagPrefix = LOG_GLOBALTAG;
    }

    /**
     * Sticky events, the account memory cache and the push registration are cleared while the
     * login account is still set. The MiPush alias needs that account's uid, so clearLoginAccount
     * has to come last.
     */
    public void logout(String exceptionTip) {
        EventBusUtil.getInstance().getCommonEventBus().removeAllStickyEvents();
        EventBusUtil.getInstance().getMessageEventBus().removeAllStickyEvents();
        AccountManager.getInstance().getLoginAccount().getMemoryCacheManager().removeAll();
        // Exceptions from the push SDKs are swallowed so the login account is still cleared.
        try {
            if (Helper.isUsedXiaomiPush()) {
                LogUtils.d("XiaoMiPush", "关闭小米推送");
                MiPushClient.unregisterPush(getApplicationContext());
                MiPushClient.unsetAlias(getApplicationContext(),
                        String.valueOf(AccountManager.getInstance().getLoginAccount().getUid()), null);
            } else {
                LogUtils.d("XGPush", "关闭信鸽推送");
                XGPushManager.unregisterPush(getApplicationContext());
            }
        } catch (Exception e) {
            // ignore
        }
        AccountManager.getInstance().clearLoginAccount();
    }

    /**
     * Expects at least nine entries from the store, indexed in the order below, which differs from
     * the order the fields are declared in; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void refreshHostCache() {
        String[] hosts = LocalSystemStore.getInstance().getHostCache( this);
        HOST_BIZ = hosts[0];
        HOST_SESSION = hosts[1];
        HOST_UPLOAD = hosts[2];
        HOST_STATICMAP = hosts[3];
        HOST_WEB = hosts[4];
        HOST_STORE = hosts[5];
        HOST_SHOP = hosts[6];
        HOST_DEVICE = hosts[7];
        HOST_NEWS = hosts[8];
    }

    /**
     * 初始化下载组件
     */
    private void initDownloadManager() {
        // Logging is turned off, then the downloader is initialized and its service bound, in that
        // order.
        FileDownloadLog.NEED_LOG = false;
        FileDownloader.init(this);
        FileDownloader.getImpl().bindService();
    }

    private void initXGPush() {
        XGPushConfig.enableDebug(this, false);
    }

    private void initXiaoMiPush() {
        // Routes MiPush SDK log lines into LogUtils under the "XiaoMiPush" tag; the SDK's own tag
        // is ignored.
        LoggerInterface newLogger = new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                LogUtils.d("XiaoMiPush", content, t);
            }

            @Override
            public void log(String content) {
                LogUtils.d("XiaoMiPush", content);
            }
        };
        Logger.setLogger(this, newLogger);
    }

    /**
     * Only sets MobclickAgent options; it runs on the main thread 1500 ms after onPostCreate.
     */
    private void initUmeng() {
        // 对异常进行捕获,开启后崩溃不会立刻退出，但会收集过程中未捕获的异常。采用自己的日志收集，这里关掉自定义异常捕获
        MobclickAgent.setCatchUncaughtExceptions(false);
        //启动app会统计启动，退出统计退出，并不是应用在线时长分析的统计方法
        MobclickAgent.openActivityDurationTrack(false);
        // 开启加密
        MobclickAgent.enableEncrypt(true);
        //umeng捕获异常会默认将捕获的异常传递到umeng后台
        MobclickAgent.setCatchUncaughtExceptions(false);
    }

    private void initLocation() {
        // One-shot request: every callback, success or error, releases the manager, so no listener
        // stays registered after the first result.
        new ClientLocationManager(app, new ClientLocationManager.ClientLocationListener() {
            @Override
            public void onSuccess(ClientLocationManager clientLocationManager, ClientLatLng latLng) {
                clientLocationManager.release();
            }

            @Override
            public void onSuccess(ClientLocationManager clientLocationManager, ClientLocation clientLocation) {
                clientLocationManager.release();
            }

            @Override
            public void onError(ClientLocationManager clientLocationManager, ClientException exception) {
                clientLocationManager.release();
            }
        }).requestLocationAndAddress(false);
    }

    private void maybeSetupStrictMode() {
    }

    private void initUniverImageLoader() {
        // An already-initialized loader is destroyed first so init can take the current account's
        // cache folder on repeat calls.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        File cacheDir = getHttpImageCacheTmpDir();
        // Reads from the same per-account folder as Fresco, whose files sit in its "image"
        // subfolder.
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(30 * 1024 * 1024)
                .diskCacheFileCount(100);
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(configBuilder.build());
    }

    /**
     * The cache folder is resolved on the first call, under whichever account is logged in then;
     * later calls return the same instance and folder.
     */
    public HttpProxyCacheServer getVideoCacheProxy() {
        if (mHttpProxyCacheServer == null) {
            mHttpProxyCacheServer = new HttpProxyCacheServer.Builder(this)
                    .maxCacheSize(MAX_IMAGE_DISK_CACHE_SIZE)
                    .cacheDirectory(getHttpVideoCacheTmpDir())
                    .fileNameGenerator(new Md5FileNameGenerator())
                    .build();
        }
        return mHttpProxyCacheServer;
    }

    public String getInstallationId() {
        return mInstallationId;
    }

    /**
     * Looks up the id in order: the private store, then the INSTALLATION_ID key of
     * ".youchong.info" at the external storage root, then a new random UUID. The result is saved
     * to the store and written back to the file so both hold the same id. For example, a fresh
     * install with the file left on external storage reuses the id from the file.
     */
    private void loadInstallationId() {
        try {
            File sdcardRootDir;
            File infoFile;

            mInstallationId = LocalSystemStore.getInstance().getInstallationId(this.getApplicationContext());
            //优先从私有目录读取
            if (TextUtils.isEmpty(mInstallationId)) {
                //私有目录获取其次从sdcard上获取
                sdcardRootDir = getSdcardRootDir();
                if (sdcardRootDir != null) {
                    infoFile = new File(sdcardRootDir, ".youchong.info");
                    if (infoFile.exists() && infoFile.canRead()) {
                        // No charset is passed, so the file is read with the platform default
                        // encoding.
                        String infoStr = org.apache.commons.io.FileUtils.readFileToString(infoFile);
                        JSONObject jb = new JSONObject(infoStr);
                        // optString returns an empty string when the key is missing, and the
                        // isEmpty check below then generates a UUID.
                        mInstallationId = jb.optString("INSTALLATION_ID");
                    }
                }
            }
            //最后生成一个
            if (TextUtils.isEmpty(mInstallationId)) {
                mInstallationId = UUID.randomUUID().toString();
            }
            LocalSystemStore.getInstance().saveInstallationId(getApplicationContext(), mInstallationId);
            //写入
            sdcardRootDir = getSdcardRootDir();
            if (sdcardRootDir != null) {
                infoFile = new File(sdcardRootDir, ".youchong.info");
                //写入
                JSONObject jb = new JSONObject();
                jb.put("INSTALLATION_ID", mInstallationId);
                // The file is rewritten on every start, even when the id was just read from it.
                org.apache.commons.io.FileUtils.write(infoFile, jb.toString());
            }
        } catch (Exception e) {
            //优先私有目录
            mInstallationId = LocalSystemStore.getInstance().getInstallationId(this.getApplicationContext());
            if (TextUtils.isEmpty(mInstallationId)) {
                mInstallationId = UUID.randomUUID().toString();
                LocalSystemStore.getInstance().saveInstallationId(getApplicationContext(), mInstallationId);
            }
        }
    }

    /**
     * Returns null when external storage is missing or not mounted read/write; otherwise a file
     * under "YourPet" whose System.nanoTime suffix makes each call's name distinct.
     */
    public File makeSystemCameraOutputFile() {
        boolean sdCardExist = EnvironmentUtils.isExternalStorageExist();
        boolean sdCardEnable = EnvironmentUtils.isExternalStorageMountedReadWrite();
        File file = null;
        if (sdCardExist && sdCardEnable) {
            File rootDir = new File(Environment.getExternalStorageDirectory(), "YourPet");
            if (!rootDir.exists()) {
                rootDir.mkdirs();
            }
            file = new File(rootDir, "system_camera_capture_" + System.nanoTime() + ".jpg");
            if (file.exists()) {
                // Any file already at that path is deleted, so the camera writes a fresh file.
                file.delete();
            }
        }
        return file;
    }

    public File getDownloadCacheTmpDir() {
        // getTmpDir with isPartUser true returns a per-account path it does not create, so the
        // mkdirs here creates it; makeNoMediaFile is then called on it, as in the getters below.
        File dir = new File(getTmpDir(true, true, null), "download_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        callara.client.android.utils.java.FileUtils.makeNoMediaFile(dir);
        return dir;
    }

    public File getHttpCacheTmpDir() {
        File dir = new File(getTmpDir(true, true, null), "http_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        callara.client.android.utils.java.FileUtils.makeNoMediaFile(dir);
        return dir;
    }

    public File getImageTmpDir() {
        File dir = new File(getTmpDir(true, true, null), "image_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        callara.client.android.utils.java.FileUtils.makeNoMediaFile(dir);
        return dir;
    }

    public File getImageSaveDir() {
        // Unlike the cache getters, this uses the external files folder of type DIRECTORY_PICTURES
        // (isCache false) and still nests per account.
        File dir = new File(getTmpDir(true, false, Environment.DIRECTORY_PICTURES), "image_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        callara.client.android.utils.java.FileUtils.makeNoMediaFile(dir);
        return dir;
    }

    public File getHttpImageCacheTmpDir() {
        File dir = new File(getTmpDir(true, true, null), "http_image_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        callara.client.android.utils.java.FileUtils.makeNoMediaFile(dir);
        return dir;
    }

    public File getHttpVideoCacheTmpDir() {
        File dir = new File(getTmpDir(true, true, null), "http_video_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        callara.client.android.utils.java.FileUtils.makeNoMediaFile(dir);
        return dir;
    }

    public File getHttpVoiceCacheTmpDir() {
        File dir = new File(getTmpDir(true, true, null), "http_voice_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        callara.client.android.utils.java.FileUtils.makeNoMediaFile(dir);
        return dir;
    }

    public File getVideoRecordTmpDir() {
        File dir = new File(getTmpDir(true, true, null), "video_record_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        callara.client.android.utils.java.FileUtils.makeNoMediaFile(dir);
        return dir;
    }

    public File getVoiceRecordTmpDir() {
        File dir = new File(getTmpDir(true, true, null), "voice_record_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        callara.client.android.utils.java.FileUtils.makeNoMediaFile(dir);
        return dir;
    }

    public File getHotFixTmpDir() {
        // Sits in the internal cache folder and is shared across accounts, unlike the
        // getTmpDir-based folders.
        File dir = new File(getCacheDir(), "hotfix");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        callara.client.android.utils.java.FileUtils.makeNoMediaFile(dir);
        return dir;
    }

    /**
     * Passes onlySdcard false, so this form falls back to internal storage and never returns null.
     */
    public File getTmpDir(boolean isPartUser, boolean isCache, String type) {
        return getTmpDir(isPartUser, false, isCache, type);
    }

    /**
     * Builds <root>/<getTmpDirName()> and, with isPartUser, adds /<account uuid>. For example,
     * isPartUser true and isCache true gives <external cache>/<name>/<uuid>. Only with onlySdcard
     * true can the result be null: when external storage is unusable, or when its folder cannot be
     * made readable and writable.
     */
    public File getTmpDir(boolean isPartUser, boolean onlySdcard, boolean isCache, String type) {
        boolean sdCardExist = EnvironmentUtils.isExternalStorageExist();
        boolean sdCardEnable = EnvironmentUtils.isExternalStorageMountedReadWrite();
        File tmpDir = null;
        // With onlySdcard false this block always runs; the external storage check only matters
        // for sdcard-only callers.
        if (!onlySdcard || (sdCardExist && sdCardEnable)) {
            File rootDir;
            if (isCache) {
                rootDir = EnvironmentUtils.getExternalCacheDir(this);
            } else {
                rootDir = EnvironmentUtils.getExternalFilesDir(this, type);
            }

            if (rootDir != null && !rootDir.exists()) {
                //防止老的版本的sd卡无法创建目录
                if (!rootDir.mkdirs()) {
                    // The replace changes only paths containing "/sdcard/"; otherwise the new path
                    // equals the old one, its mkdirs fails again and rootDir is left unchanged.
                    File newRootDir = new File(rootDir.getPath().replace("/sdcard/", "/sdcard-ext/"));
                    if (newRootDir.mkdirs()) {
                        rootDir = newRootDir;
                    }
                }
            }

            // A root that is still missing, unreadable or unwritable is replaced by internal cache
            // or files storage, unless the caller asked for sdcard only.
            if (rootDir == null || !rootDir.exists() || !rootDir.canRead() || !rootDir.canWrite()) {
                if (onlySdcard) {
                    return tmpDir;
                }
                if (isCache) {
                    rootDir = this.getCacheDir();
                } else {
                    rootDir = this.getFilesDir();
                }
            }
            tmpDir = new File(rootDir, getTmpDirName());
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            if (isPartUser) {
                // The account folder is only named here, not created; callers make it themselves.
                tmpDir = new File(tmpDir, AccountManager.getInstance().getLoginAccount().getUuid());
            }
        }
        return tmpDir;
    }

    /**
     * Null unless external storage exists and is mounted read/write.
     */
    public File getSdcardRootDir() {
        boolean sdCardExist = EnvironmentUtils.isExternalStorageExist();
        boolean sdCardEnable = EnvironmentUtils.isExternalStorageMountedReadWrite();
        File rootDir = null;
        if (sdCardExist && sdCardEnable) {
            rootDir = EnvironmentUtils.getExternalStorageDirectory();
        }
        return rootDir;
    }

    public abstract String getTmpDirName();

    public File getFaceDirByAccount(Account account) {
        // Internal files storage, one folder per account uuid, created on demand.
        File dir = new File(getFilesDir(), "faces/" + account.getUuid());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getFaceDir() {
        File dir = new File(getFilesDir(), "faces");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static class PetstarBitmapMemoryCacheParamsSupplier implements Supplier<MemoryCacheParams> {
        /**
         * At most 128 cached entries and 64 in the eviction queue; entry size and queue size are
         * left unbounded with Integer.MAX_VALUE, so the total size from calculateMemoryCacheSize
         * is the real byte limit.
         */
        private static final int MAX_CACHE_ENTRIES = 128;
        private static final int MAX_CACHE_ENTRY_SIZE = Integer.MAX_VALUE;
        private static final int MAX_EVICTION_QUEUE_ENTRIES = 64;
        private static final int MAX_EVICTION_QUEUE_SIZE = Integer.MAX_VALUE;

        private final Context mContext;

        public PetstarBitmapMemoryCacheParamsSupplier(Context context) {
            mContext = context;
        }

        @Override
        public MemoryCacheParams get() {
            return new MemoryCacheParams(
                    calculateMemoryCacheSize(mContext), // Max total size of elements in the cache
                    MAX_CACHE_ENTRIES,                  // Max entries in the cache
                    MAX_EVICTION_QUEUE_SIZE,            // Max total size of elements in eviction queue
                    MAX_EVICTION_QUEUE_ENTRIES,         // Max entries in eviction queue
                    MAX_CACHE_ENTRY_SIZE);              // Max cache entry size
        }

        /**
         * For example, a memory class of 256 MB gives 1024 * 1024 * 256 / 5 = 53,687,091 bytes,
         * about 51 MB.
         */
        static int calculateMemoryCacheSize(Context context) {
            ActivityManager am = getService(context, Context.ACTIVITY_SERVICE);
            boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
            int memoryClass = am.getMemoryClass();
            // The large memory class is used only when the manifest sets the large-heap flag and
            // the device supports the call.
            if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(am);
            }
            // 1/5 of the available memory for this memory cache.
            return 1024 * 1024 * memoryClass / 5;
        }

        /**
         * The cast is unchecked; the caller's target type picks T, so a mismatched service name
         * would fail with a ClassCastException at the assignment.
         */
        static <T> T getService(Context context, String service) {
            @SuppressWarnings("UnnecessaryLocalVariable")
            T t = (T) context.getSystemService(service);
            return t;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private static class ActivityManagerHoneycomb {
            static int getLargeMemoryClass(ActivityManager activityManager) {
                return activityManager.getLargeMemoryClass();
            }
        }
    }
}
