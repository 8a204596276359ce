/*
 * Runs the app's background operations from one shared instance: remote-store calls, scanning the
 * device's photos, loading bundled filter, sound, bubble, province, city and occupation data, and
 * cached sticker lists. It also downloads, rotates and saves pictures. Most public methods build a
 * Controller, call callStart, queue a Runnable through a base-class runToAsync method and return
 * the Controller; results arrive later through callNext and callComplete, or through callError.
 * Shared state is the cache-size memo and two MemoryCacheManager entries. unZipAssetsRes must fill
 * cache/assets before the filter, sound and bubble readers find anything, and it copies
 * occupation.json to where the occupation reader looks first.
 */
package callara.client.android.library.controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import callara.client.android.cache.memory.MemoryCacheManager;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.GetVerifyCodeBean;
import callara.client.android.library.bean.OccupationBean;
import callara.client.android.library.bean.OccupationInfoBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.Bubble;
import callara.client.android.library.entity.Filter;
import callara.client.android.library.entity.Image;
import callara.client.android.library.entity.ImageFolder;
import callara.client.android.library.entity.Sound;
import callara.client.android.library.http.bean.ChatPrivacyBean;
import callara.client.android.library.http.bean.CheckVersionBean;
import callara.client.android.library.http.bean.ConfigureBean;
import callara.client.android.library.http.bean.GetStickerGroupBean;
import callara.client.android.library.http.bean.StickerGroupInfoBean;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EnvironmentUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutorWithIO;
import callara.client.android.utils.java.MD5;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import yourpet.client.android.corelibrary.GsonUtils;
import yourpet.client.android.corelibrary.ZipUtils;

/**
 * 业务处理单例类。
 * 允许实现http请求或本地DB的数据获取、更新处理。
 */
public final class BusinessControllers extends BaseControllers {
    /**
     * The JVM initialises this nested holder only when getInstance first reads INSTANCE. So the
     * single BusinessControllers object is created lazily and once, and the JVM's
     * class-initialisation lock makes concurrent first callers see the same object.
     */
    private static class SingletonHolder {
        public static final BusinessControllers INSTANCE = new BusinessControllers();
    }

    /**
     * Every caller shares this one instance, so the cache-size memo fields below are shared by all
     * calculateCacheSize and clearAllCache calls in the process.
     */
    public static BusinessControllers getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The private constructor leaves SingletonHolder as the only place an instance is created; it
     * does no setup of its own.
     */
    private BusinessControllers() {

    }

    /**
     * Runs ZipUtils.unZipFolder on the AsyncQueueExecutorWithIO queue, with destinationUri's path
     * as its first argument and unZipUri's path as its second, and reports true then completion on
     * success. Unlike the other operations it returns nothing, so the caller follows progress only
     * through the listener. callStart runs on the caller's thread before the work is queued.
     */
    public void unZipFolder(Account account, final Uri destinationUri, final Uri unZipUri, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, destinationUri, unZipUri);

        callStart(controller);
        AsyncQueueExecutorWithIO.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ZipUtils.unZipFolder(destinationUri.getPath(), unZipUri.getPath());

                    callNext(controller, true);
                    callComplete(controller);
                } catch (Exception e) {
                    // On any failure the file at destinationUri's path is removed if present, and
                    // the boolean result of delete is ignored. The exception is then wrapped in a
                    // ClientException and sent to callError; nothing is removed at unZipUri's
                    // path.
                    File file = new File(destinationUri.getPath());
                    if (file.exists()) {
                        file.delete();
                    }

                    callError(controller, new ClientException(e));
                }
            }
        });
    }

    /**
     * 清除缓存。
     */
    public Controller clearAllCache(Account account, final Activity activity, Listener<String> listener){
        final Controller controller = new Controller(account, listener, activity);
        callStart(controller);
        // The clearing runs inside the Runnable handed to runToAsyncThread, so the caller already
        // holds the returned controller when the work starts.
        runToAsyncThread(new Runnable(){
            @Override
            public void run() {
                try {
                    // getTmpDir(true, true, null) yields the cache directory or null. Null skips
                    // every clearing step below, including the memory caches, and reports the SD
                    // card error message instead.
                    File cacheDir = BaseApplication.app.getTmpDir(true, true, null);
                    if (cacheDir != null) {
                        // Renaming first and then deleting the renamed copy frees the original
                        // path at once; for example ".../tmp" becomes ".../tmp_<current millis>"
                        // and that copy is deleted quietly. If renameTo returns false, nothing is
                        // deleted from disk, yet the method still goes on and reports success.
                        File oldCacheDir = new File(cacheDir.getAbsolutePath() + "_" + System.currentTimeMillis());
                        if (cacheDir.renameTo(oldCacheDir)) {
                            FileUtils.deleteQuietly(oldCacheDir);
                        }

                        // Fresco's clearCaches empties both its memory and disk caches. System.gc
                        // then only requests a collection so the freed bitmaps can be reclaimed
                        // sooner; it gives no guarantee one runs.
                        Fresco.getImagePipeline().clearCaches();

                        System.gc();

                        // MemoryCacheManager.removeAll also drops the province and occupation
                        // lists stored under the BusinessControllers keys below, so the next
                        // lookup of either re-reads its JSON source.
                        ImageLoader.getInstance().clearMemoryCache();
                        MemoryCacheManager.getInstance().removeAll();

                        // The WebView cache is cleared only when an Activity was given; a null
                        // activity skips that step without error.
                        if (activity != null) {
                            Helper.clearWebViewCache(activity);
                        }

                        // Zeroing the memo fields makes the next calculateCacheSize call rescan
                        // the directory, because the current time minus 0 always exceeds the
                        // five-minute window. Without this it could return the size measured
                        // before clearing.
                        mLastCalculateCacheTime = 0;
                        mLastCalculateCacheSize = 0;
                        // The String listener receives an empty string on success, which carries
                        // no information beyond the fact of success.
                        callNext(controller, "");
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException("清除缓存时发生错误,请检查SD卡状态"));
                    }
                } catch (Exception e){
                    // Any exception from the steps above, including ones from Fresco or the
                    // WebView helper, is replaced by a fixed message, and its cause is not kept.
                    callError(controller, new ClientException("清除缓存时发生错误"));
                }
            }
        });
        return controller;
    }

    /**
     * Clears only the temporary file directory, using the same rename-then-delete steps as
     * clearAllCache, and reports true. It leaves the image and memory caches untouched and does
     * not reset mLastCalculateCacheTime or mLastCalculateCacheSize, so calculateCacheSize can keep
     * returning the earlier figure for up to five minutes afterwards.
     */
    public Controller clearFileCache(final Account account, Listener<Boolean> listener){
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable(){
            @Override
            public void run() {
                try {
                    File cacheDir = BaseApplication.app.getTmpDir(true, true, null);
                    if (cacheDir != null) {
                        File oldCacheDir = new File(cacheDir.getAbsolutePath() + "_" + System.currentTimeMillis());
                        if (cacheDir.renameTo(oldCacheDir)) {
                            FileUtils.deleteQuietly(oldCacheDir);
                        }

                        callNext(controller, true);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException("清除缓存时发生错误,请检查SD卡状态"));
                    }
                } catch (Exception e){
                    callError(controller, new ClientException("清除缓存时发生错误"));
                }
            }
        });
        return controller;
    }

    /**
     * These hold the wall-clock time in milliseconds of the last real directory scan and the size
     * that scan produced. Both start at 0 and clearAllCache resets them to 0; a time of 0 forces a
     * fresh scan because any current time minus 0 exceeds the 300000 ms window.
     */
    private long mLastCalculateCacheTime = 0;
    private long mLastCalculateCacheSize = 0;

    /**
     * Reports a figure for the temporary directory. It rescans at most once per 300000 ms (five
     * minutes) and otherwise returns the remembered value. A missing or null directory yields 0 as
     * a normal result, not as an error.
     */
    public Controller calculateCacheSize(final Account account, Listener<Long> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    long size = 0;

                    File cacheDir = BaseApplication.app.getTmpDir(true, true, null);
                    if (cacheDir != null && cacheDir.exists()) {
                        long currentMills = System.currentTimeMillis();
                        // This is the throttle check. With a scan at 1,000,000 ms, a call at
                        // 1,200,000 differs by 200,000 and reuses the memo, while a call at
                        // 1,400,000 differs by 400,000 and rescans.
                        if (currentMills - mLastCalculateCacheTime > 300000) {
                            // The reported size is a third of FileUtils.sizeOfDirectory. A
                            // directory totalling 90,000,000 bytes is reported as 30,000,000, and
                            // integer division drops any remainder, so 10 bytes become 3.
                            size = FileUtils.sizeOfDirectory(cacheDir) / 3;

                            mLastCalculateCacheTime = currentMills;
                            mLastCalculateCacheSize = size;
                        } else {
                            size = mLastCalculateCacheSize;
                        }

                        callNext(controller, size);
                    } else {
                        // A missing cache directory still ends in callNext with size 0, followed
                        // by callComplete.
                        callNext(controller, size);
                    }
                    callComplete(controller);
                } catch (Exception e) {
                    // Any exception during the scan ends here with a fixed message. The memo
                    // fields keep their previous values because they are written only after a
                    // successful scan.
                    callError(controller, new ClientException("计算缓存大小时发生错误"));
                }
            }
        });

        return controller;
    }

    /**
     * 根据经纬度反向查询位置
     */
    public Controller getAddress(Account account, final double lat, final double lng, Listener<String> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable(){
            @Override
            public void run() {
                try {
                    // Builds a reverse-geocoding query from the given latitude and longitude and
                    // runs GeocodeSearch.getFromLocation, the blocking form of the AMap search, so
                    // the network round trip happens inside this Runnable.
                    LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
                    GeocodeSearch geocoderSearch = new GeocodeSearch(BaseApplication.app);
                    RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 1f, "autonavi");// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系

                    RegeocodeAddress address = geocoderSearch.getFromLocation(query);
                    // A null address is turned into a ClientException, and the first catch below
                    // forwards it unchanged with its own message.
                    if (address == null) {
                        throw new ClientException("获取位置失败");
                    }

                    // The listener receives the formatted address string from the geocoding
                    // result.
                    callNext(controller, address.getFormatAddress());
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取位置失败"));
                }
            }
        });

        return controller;
    }

    public Controller getConfigure(Account account, Listener<ConfigureBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable(){
            @Override
            public void run() {
                try {
                    // Sends the controller's tag and the screen DPI from ScreenUtils to the remote
                    // store, and passes on the returned ConfigureBean as is, including a null.
                    ConfigureBean bean = account.getRemoteBusinessStore().getConfigure(controller.getTag(), ScreenUtils.getDpi(BaseApplication.app));
                    callNext(controller, bean);
                    callComplete(controller);
                } catch (ClientException e) {
                    // A ClientException from the store keeps its own message; any other exception
                    // is replaced by a fixed message and its cause is dropped. Every remote call
                    // in this class uses the same two-level catch.
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取启动页广告图失败"));
                }
            }
        });

        return controller;
    }

    public Controller checkVersion(Account account, Listener<CheckVersionBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable(){
            @Override
            public void run() {
                try {
                    // checkVersion sends only the controller's tag, and the bean it returns is
                    // forwarded without checks.
                    CheckVersionBean bean = account.getRemoteBusinessStore().checkVersion(controller.getTag());
                    callNext(controller, bean);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("检查版本失败"));
                }
            }
        });

        return controller;
    }

    public Controller getVerifyCode(Account account, final String countryCode, final String mobile, final int type, Listener<GetVerifyCodeBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable(){
            @Override
            public void run() {
                try {
                    // Forwards countryCode, mobile and type unchanged after the controller's tag.
                    // This Controller is built from the account and listener alone, while the
                    // report methods also pass their arguments to it.
                    GetVerifyCodeBean bean = account.getRemoteBusinessStore().getVerifyCode(controller.getTag(), countryCode, mobile, type);
                    callNext(controller, bean);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取验证码失败"));
                }
            }
        });

        return controller;
    }

    public Controller checkVerifyCode(Account account, final String countryCode, final String mobile, final int type, final String verifyCode, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable(){
            @Override
            public void run() {
                try {
                    // The store method takes verifyCode before type, the reverse of this method's
                    // own parameter order, so the two must not be swapped when either signature
                    // changes.
                    boolean result = account.getRemoteBusinessStore().checkVerifyCode(controller.getTag(), countryCode, mobile, verifyCode, type);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("校验验证码失败"));
                }
            }
        });

        return controller;
    }

    /**
     * Sends a report of kind 1 for the share with the given id and reason. The three report
     * methods differ only in that code (1 share, 2 user, 3 expert help), the id passed and the
     * error text. Unlike the calls above, they run through runToAsyncThreadWithHttp.
     */
    public Controller reportShare(Account account, final long shareId, final String reason, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, shareId, reason);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = account.getRemoteBusinessStore().report(controller.getTag(), 1, shareId, reason);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("举报分享失败"));
                }
            }
        });

        return controller;
    }

    /**
     * Follows the same flow as reportShare, with report kind 2 and the user's uid as the reported
     * id.
     */
    public Controller reportUser(Account account, final long uid, final String reason, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, uid, reason);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = account.getRemoteBusinessStore().report(controller.getTag(), 2, uid, reason);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("举报用户失败"));
                }
            }
        });

        return controller;
    }

    /**
     * Follows the same flow as reportShare, with report kind 3 and the expert help id as the
     * reported id.
     */
    public Controller reportExpertHelp(Account account, final long expertHelpId, final String reason, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, expertHelpId, reason);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = account.getRemoteBusinessStore().report(controller.getTag(), 3, expertHelpId, reason);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("举报求助失败"));
                }
            }
        });

        return controller;
    }

    /**
     * Stores the chat privacy value for the given user. Unlike the other remote calls here, the
     * store method receives no controller tag, only uid and privacy.
     */
    public Controller updateChatPrivacy(Account account, final long uid, final int privacy, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, uid, privacy);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = account.getRemoteBusinessStore().updateChatPrivacy(uid, privacy);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("更新聊天设置失败"));
                }
            }
        });

        return controller;
    }

    /**
     * Reads the chat privacy settings for uid; like updateChatPrivacy, it passes no controller tag
     * to the store.
     */
    public Controller getChatPrivacy(Account account, final long uid, Listener<ChatPrivacyBean> listener) {
        final Controller controller = new Controller(account, listener, uid);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatPrivacyBean result = account.getRemoteBusinessStore().getChatPrivacy(uid);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取聊天设置失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 获取用户相册。
     *
     * @param account
     *            请注意，该参数是外部传入！
     * @param listener
     * @return 本次处理流程标识。
     */
    public Controller getAllPhoto(Account account, Listener<List<ImageFolder>> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        // The whole library scan runs in one Runnable and emits snapshots as it goes, so the
        // listener can receive several callNext calls before callComplete.
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    List<ImageFolder> allImageFolder = new ArrayList<>();
                    // These are the columns read for each row: file path, display name and date
                    // added. The code below addresses them by position 0, 1 and 2 in this array.
                    final String[] IMAGE_PROJECTION = {
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.DATE_ADDED
                    };
                    // Orders rows by date added, newest first. A folder is therefore created when
                    // its newest image is met, and that image becomes the folder's cover; older
                    // images of the same folder are only appended later.
                    cursor = MediaStore.Images.Media.query(BaseApplication.app.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, IMAGE_PROJECTION[2]+" DESC");

                    // A null or empty cursor still ends in success with an empty list, and the
                    // finally block closes a non-null cursor.
                    if (cursor == null || cursor.getCount() == 0) {
                        callNext(controller, new ArrayList<>(allImageFolder));
                        callComplete(controller);
                        return;
                    }

                    // The cursor must sit on the first row before the do-while, because the loop
                    // reads the current row before advancing with moveToNext.
                    cursor.moveToFirst();

                    // loadCount counts images added since the last snapshot. maxFilterSize is the
                    // pixel bound above which a thumbnail is made.
                    int loadCount = 0;
                    int maxFilterSize = 300;
                    File tmpDir = BaseApplication.app.getImageTmpDir();
                    do {
                        // Cancellation is checked once per row. Returning here skips callNext and
                        // callComplete entirely, while the finally block still closes the cursor.
                        if (controller.isCancel()) {
                            return;
                        }

                        try {
                            String fileName = cursor.getString(cursor.getColumnIndex(IMAGE_PROJECTION[0]));
                            String name = cursor.getString(cursor.getColumnIndex(IMAGE_PROJECTION[1]));
                            long dateTime = cursor.getLong(cursor.getColumnIndex(IMAGE_PROJECTION[2]));

                            String thumbFileName = null;
                            File file = new File(fileName);
                            // getBitmapSize gives two dimensions for the file, and an image is
                            // thumbnailed when either exceeds 300. A 4000 by 3000 image gets a
                            // thumbnail, while a 200 by 250 image keeps thumbFileName null.
                            int[] size = BitmapUtils.getBitmapSize(file);
                            if (size[0] > maxFilterSize || size[1] > maxFilterSize) {
                                // The thumbnail name is the MD5 of the full image path plus
                                // ".thumb", inside the image temp directory. The same path always
                                // maps to the same thumbnail, so a valid one from an earlier scan
                                // is reused without decoding.
                                File thumbFile = new File(tmpDir, MD5.md5(fileName) + ".thumb");
                                if (callara.client.android.utils.java.FileUtils.checkFile(thumbFile)) {
                                    thumbFileName = thumbFile.getAbsolutePath();
                                } else {
                                    // A thumbnail file that fails checkFile is deleted before a
                                    // new one is written. If decoding then fails, thumbFileName
                                    // stays null and the image is still listed.
                                    thumbFile.delete();
                                    // The EXIF rotation decides the path: an angle of 0 saves the
                                    // sampled decode directly, and any other angle saves a rotated
                                    // copy, so the thumbnail matches the image's stated
                                    // orientation.
                                    int angle = BitmapUtils.getExifRotation(file.getAbsolutePath());
                                    if (angle == 0){
                                        // decodeSampledBitmapFromFile gets 300 by 300 as its
                                        // bounds. The bitmap is recycled once it is written, since
                                        // only the saved file is kept.
                                        Bitmap bm = BitmapUtils.decodeSampledBitmapFromFile(file, maxFilterSize, maxFilterSize);
                                        if (bm != null && !bm.isRecycled()) {
                                            BitmapUtils.saveBitmap(thumbFile, bm);
                                            thumbFileName = thumbFile.getAbsolutePath();
                                            bm.recycle();
                                        }
                                    }else{
                                        Bitmap bmpTmp = BitmapUtils.decodeSampledBitmapFromFile(file, maxFilterSize, maxFilterSize);
                                        if (bmpTmp != null && !bmpTmp.isRecycled()) {
                                            // The rotated result is saved and recycled, and the
                                            // sampled source is recycled afterwards. If
                                            // rotaingBitmap returned the source object itself, it
                                            // is already recycled by then, and the isRecycled
                                            // check prevents a second recycle.
                                            Bitmap bm = BitmapUtils.rotaingBitmap(angle, bmpTmp);
                                            if (bm != null && !bm.isRecycled()) {
                                                BitmapUtils.saveBitmap(thumbFile, bm);
                                                thumbFileName = thumbFile.getAbsolutePath();
                                                bm.recycle();
                                            }
                                            if (bmpTmp != null && !bmpTmp.isRecycled()) {
                                                bmpTmp.recycle();
                                            }
                                        }
                                    }
                                }
                            }
                            // thumbFileName is null for small images and when thumbnail creation
                            // failed.
                            Image image = new Image(fileName, thumbFileName, name, dateTime);

                            // A candidate folder is built from the image's parent directory, with
                            // this image as cover. contains and indexOf then compare it against
                            // existing entries through ImageFolder.equals.
                            File folderFile = file.getParentFile();
                            ImageFolder imageFolder = new ImageFolder();
                            imageFolder.name = folderFile.getName();
                            imageFolder.path = folderFile.getAbsolutePath();
                            imageFolder.cover = image;

                            // For a new folder, the candidate becomes the stored entry with a
                            // one-image list. Otherwise the candidate is discarded and the image
                            // is appended to the stored folder, whose cover stays the first,
                            // newest image.
                            if (!allImageFolder.contains(imageFolder)) {
                                List<Image> images = new ArrayList<>();
                                images.add(image);
                                imageFolder.images = images;
                                allImageFolder.add(imageFolder);
                                loadCount ++;
                            } else {
                                //更新
                                ImageFolder f = allImageFolder.get(allImageFolder.indexOf(imageFolder));
                                f.images.add(image);
                                loadCount ++;
                            }
                        } catch (Exception e) {
                            // 读取单张图片失败时跳过
                        }

                        // A snapshot is emitted every 20 successfully added images; with 45 images
                        // the listener gets lists after the 20th and the 40th, then the final one.
                        // A row that threw is not counted, so only successes move loadCount toward
                        // 20.
                        if (loadCount == 20) {
                            // new ArrayList copies only the outer list. The ImageFolder objects
                            // and their image lists are the same ones this loop keeps appending to
                            // after the snapshot is sent.
                            callNext(controller, new ArrayList<>(allImageFolder));
                            loadCount = 0;
                        }
                    } while (cursor.moveToNext());

                    // The final snapshot is sent even when it matches the last periodic one, which
                    // happens when the image count is a multiple of 20.
                    callNext(controller, new ArrayList<>(allImageFolder));
                    callComplete(controller);
                } catch (Exception e) {
                    // Failures outside the per-row try, such as a failed query, end here with a
                    // fixed message.
                    e.printStackTrace();
                    callError(controller, new ClientException("加载相册失败"));
                } finally {
                    // The cursor is closed on every exit path, including cancellation and the
                    // early return for an empty cursor.
                    try {
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (ClientException e) {
                        callError(controller, e);
                    } catch (Exception e) {
                        callError(controller, new ClientException(""));
                    }
                }
            }
        });

        return controller;
    }

    /**
     * Reads filter definitions from cache/assets/filters, which unZipAssetsRes fills by extracting
     * filters/photofilter.zip into cache/assets/filters/photofilter. Before that extraction the
     * directory checks fail, and a ClientException built without arguments is reported.
     */
    public Controller getAllPhotoFilters(Account account, Listener<List<Filter>> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    // These checks throw ClientException so that the first catch forwards it
                    // unchanged. A missing directory and an empty one are treated alike.
                    File cacheAssetsDir = new File(BaseApplication.app.getCacheDir(), "assets");
                    if (!cacheAssetsDir.exists()) {
                        throw new ClientException();
                    }
                    File filterCache = new File(cacheAssetsDir, "filters");
                    File[] files = filterCache.listFiles();
                    if (files == null || files.length == 0) {
                        throw new ClientException();
                    }

                    List<Filter> allFilters = new ArrayList<>();
                    for (File file : files) {
                        // Each subdirectory other than the __MACOSX folder that zip tools can
                        // leave behind may hold a definition file named after it, for example
                        // photofilter/photofilter.info.
                        if (file.isDirectory() && !"__MACOSX".equals(file.getName())) {
                            File infoFile = new File(file, file.getName() + ".info");
                            if (infoFile.exists()) {
                                try {
                                    // The .info file holds a JSON list of Filter objects. Relative
                                    // fileName and icon values become absolute by prefixing the
                                    // directory, so "a.png" becomes
                                    // ".../filters/photofilter/a.png".
                                    List<Filter> filters = GsonUtils.getInstance().parse(new TypeToken<List<Filter>>() {
                                    }.getType(), FileUtils.readFileToString(infoFile));
                                    for (Filter filter : filters) {
                                        filter.fileName = infoFile.getParentFile().getAbsolutePath() + "/" + filter.fileName;
                                        filter.icon = infoFile.getParentFile().getAbsolutePath() + "/" + filter.icon;
                                    }
                                    allFilters.addAll(filters);
                                } catch (Exception e) {
                                    // A file that fails to read or parse, including one that
                                    // parses to null and makes the loop throw, is logged and
                                    // skipped, and the other directories are still loaded.
                                    LogUtils.d("Resource", "getAllPhotoFilters assets parser error:" + e);
                                }
                            }
                        }
                    }

                    // The list can be empty when no subdirectory has a readable .info file, and
                    // that still counts as success.
                    callNext(controller, allFilters);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**
     * Uses the same scheme as getAllPhotoFilters for sound definitions under cache/assets/sounds,
     * which is filled from sounds/funnyvoice.zip.
     */
    public Controller getAllFunnyVoices(Account account, Listener<List<Sound>> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    File cacheAssetsDir = new File(BaseApplication.app.getCacheDir(), "assets");
                    if (!cacheAssetsDir.exists()) {
                        throw new ClientException();
                    }
                    File filterCache = new File(cacheAssetsDir, "sounds");
                    File[] files = filterCache.listFiles();
                    if (files == null || files.length == 0) {
                        throw new ClientException();
                    }

                    List<Sound> allSounds = new ArrayList<>();
                    for (File file : files) {
                        if (file.isDirectory() && !"__MACOSX".equals(file.getName())) {
                            File infoFile = new File(file, file.getName() + ".info");
                            if (infoFile.exists()) {
                                try {
                                    List<Sound> sounds = GsonUtils.getInstance().parse(new TypeToken<List<Sound>>() {
                                    }.getType(), FileUtils.readFileToString(infoFile));
                                    // The fileName, icon and thumb of each Sound are made absolute
                                    // by prefixing the subdirectory path.
                                    for (Sound sound : sounds) {
                                        sound.fileName = file.getAbsolutePath() + "/" + sound.fileName;
                                        sound.icon = file.getAbsolutePath() + "/" + sound.icon;
                                        sound.thumb = file.getAbsolutePath() + "/" + sound.thumb;
                                    }
                                    allSounds.addAll(sounds);
                                } catch (Exception e) {
                                    LogUtils.d("Resource", "getAllFunnyVoices assets parser error:" + e);
                                }
                            }
                        }
                    }

                    callNext(controller, allSounds);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**
     * Loads in two stages. The locally cached sticker groups reach the listener first through
     * callCacheComplete, or callCacheFail when there are none, and a network request follows in
     * every case on runToAsyncThreadWithHttp.
     */
    public Controller getStickerGroups(final Account account, Listener<GetStickerGroupBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<GetStickerGroupBean> cache = account.getLocalBusinessStore().getStickerGroups();
                    // A cache entry counts as missing when it or its result is null, or its
                    // category list is null or empty, so a stored empty list never reaches
                    // callCacheComplete.
                    if (cache == null || cache.result == null || cache.result.categoryList == null || cache.result.categoryList.isEmpty()) {
                        callCacheFail(controller);
                    } else {
                        callCacheComplete(controller, cache.result);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The network stage is skipped, with no further callback, when the
                                // controller has been cancelled in the meantime.
                                if (controller.isCancel()) {
                                    return;
                                }

                                GetStickerGroupBean result = account.getRemoteBusinessStore().stickerCategoryList(controller.getTag());
                                // A null response becomes an error. A null categoryList is
                                // replaced by an empty list, so the listener always gets a
                                // non-null list from this stage.
                                if (result == null) {
                                    throw new ClientException();
                                }

                                if (result.categoryList == null) {
                                    result.categoryList = new ArrayList<>();
                                }

                                callNext(controller, result);
                                callComplete(controller);

                                // The fresh result is stored only after the listener has been
                                // told, so saving adds no delay before callNext. The next call's
                                // cache stage reads what is stored here.
                                account.getLocalBusinessStore().saveStickerGroups(result);
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        return controller;
    }

    /**
     * Uses the same cache-then-network flow as getStickerGroups for one group's stickers, keyed by
     * stickerGroupId in both the local read and the save.
     */
    public Controller getStickerGroupInfo(final Account account, final long stickerGroupId, Listener<StickerGroupInfoBean> listener) {
        final Controller controller = new Controller(account, listener, stickerGroupId);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<StickerGroupInfoBean> cache = account.getLocalBusinessStore().getStickerGroupInfo(stickerGroupId);
                    // An entry with a null or empty sticker list counts as missing and triggers
                    // callCacheFail.
                    if (cache == null || cache.result == null || cache.result.stickers == null || cache.result.stickers.isEmpty()) {
                        callCacheFail(controller);
                    } else {
                        callCacheComplete(controller, cache.result);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (controller.isCancel()) {
                                    return;
                                }

                                StickerGroupInfoBean result = account.getRemoteBusinessStore().stickerCategoryInfo(controller.getTag(), stickerGroupId);
                                if (result == null) {
                                    throw new ClientException();
                                }

                                // A null sticker list in the response becomes an empty list before
                                // it is sent and stored.
                                if (result.stickers == null) {
                                    result.stickers = new ArrayList<>();
                                }

                                callNext(controller, result);
                                callComplete(controller);

                                account.getLocalBusinessStore().saveStickerGroupInfo(result, stickerGroupId);
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        return controller;
    }

    /**
     * Uses the same scheme as getAllPhotoFilters for chat bubbles under cache/assets/bubbles,
     * which is filled from bubbles/bubbles.zip. Here an explicit check skips a null parse result
     * instead of the catch handling it.
     */
    public Controller getAllBubbles(Account account, Listener<List<Bubble>> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    File cacheAssetsDir = new File(BaseApplication.app.getCacheDir(), "assets");
                    if (!cacheAssetsDir.exists()) {
                        throw new ClientException();
                    }
                    File filterCache = new File(cacheAssetsDir, "bubbles");
                    File[] files = filterCache.listFiles();
                    if (files == null || files.length == 0) {
                        throw new ClientException();
                    }

                    List<Bubble> allBuubles = new ArrayList<>();
                    for (File file : files) {
                        if (file.isDirectory() && !"__MACOSX".equals(file.getName())) {
                            File infoFile = new File(file, file.getName() + ".info");
                            if (infoFile.exists()) {
                                try {
                                    List<Bubble> bubbles = GsonUtils.getInstance().parse(new TypeToken<List<Bubble>>() {
                                    }.getType(), FileUtils.readFileToString(infoFile));
                                    if (bubbles != null) {
                                        for (Bubble bubble : bubbles) {
                                            // iconName and defaultIconName are made absolute by
                                            // prefixing the subdirectory path.
                                            bubble.iconName = file.getAbsolutePath() + "/" + bubble.iconName;
                                            bubble.defaultIconName = file.getAbsolutePath() + "/" + bubble.defaultIconName;
                                        }
                                        allBuubles.addAll(bubbles);
                                    }
                                } catch (Exception e) {
                                    LogUtils.d("Resource", "getAllBubbles assets parser error:" + e);
                                }
                            }
                        }
                    }

                    callNext(controller, allBuubles);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**
     * The parsed province list lives in MemoryCacheManager under
     * "BusinessControllers.AllProvinces". The cast checks only that the stored value is a
     * LinkedList, not its element type.
     */
    private LinkedList<ProvinceBean> getAllProvinceListFromMemory() {
        return (LinkedList<ProvinceBean>) MemoryCacheManager.getInstance().get("BusinessControllers.AllProvinces");
    }

    /**
     * Only getAllProvinces stores the list. The Sync lookups below parse the asset themselves on a
     * miss and do not save the result.
     */
    private void saveAllProvinceListToMemory(LinkedList<ProvinceBean> data) {
        MemoryCacheManager.getInstance().save("BusinessControllers.AllProvinces", data);
    }

    /**
     * Removing the key makes the next lookup fall back to parsing provinces.json again.
     */
    private void clearAllProvinceListToMemory() {
        MemoryCacheManager.getInstance().remove("BusinessControllers.AllProvinces");
    }

    /**
     * A memory hit is answered on the caller's thread before this method returns, so the listener
     * can run before the caller receives the controller. Only a miss queues a Runnable.
     */
    public Controller getAllProvinces(Account account, Listener<LinkedList<ProvinceBean>> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        LinkedList<ProvinceBean> provinceBeans = getAllProvinceListFromMemory();
        if (provinceBeans != null) {
            callNext(controller, provinceBeans);
            callComplete(controller);
        } else {
            runToAsyncCommandQueueWithIO(new Runnable() {
                @Override
                public void run() {
                    // getAllProvincesSync returns an empty list rather than null when reading
                    // fails. That empty list passes this check, is stored in memory and is
                    // delivered as success; only a null parse result reaches the error branch.
                    LinkedList<ProvinceBean> provinceBeans = getAllProvincesSync();
                    if (provinceBeans != null) {
                        saveAllProvinceListToMemory(provinceBeans);
                        callNext(controller, provinceBeans);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException("fail"));
                    }
                }
            });
        }

        return controller;
    }

    /**
     * Reads assets/provinces.json, trims it and parses it with Gson into a LinkedList of
     * provinces. The asset stream is closed quietly on every path, and each call reads and parses
     * the asset again.
     */
    private LinkedList<ProvinceBean> getAllProvincesSync() {
        InputStream isTmp = null;
        try {
            isTmp = BaseApplication.app.getResources().getAssets().open("provinces.json");
            LinkedList<ProvinceBean> provinces = GsonUtils.getInstance().parse(new TypeToken<LinkedList<ProvinceBean>>(){}.getType(), IOUtils.toString(isTmp).trim());
            return provinces;
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or parse failure is printed and turned into an empty list.
            return new LinkedList<>();
        } finally {
            IOUtils.closeQuietly(isTmp);
        }
    }

    /**
     * Wraps getProvinceByNameSync on the IO command queue; a null result becomes an error with the
     * message "fail".
     */
    public Controller getProvinceByName(Account account, final String provinceName, Listener<ProvinceBean> listener) {
        final Controller controller = new Controller(account, listener, provinceName);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                ProvinceBean province = getProvinceByNameSync(provinceName);
                if (province != null) {
                    callNext(controller, province);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });

        return controller;
    }

    /**
     * Wraps getProvinceByIdSync on the IO command queue, with the same success and "fail"
     * outcomes.
     */
    public Controller getProvinceById(Account account, final int provinceId, Listener<ProvinceBean> listener) {
        final Controller controller = new Controller(account, listener, provinceId);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                ProvinceBean province = getProvinceByIdSync(provinceId);
                if (province != null) {
                    callNext(controller, province);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });

        return controller;
    }

    /**
     * Negative ids return null at once. Ids of zero and above are compared against provinceID in
     * list order, and the first equal entry is returned.
     */
    private ProvinceBean getProvinceByIdSync(int provinceId) {
        if (provinceId < 0) {
            return null;
        }

        // The in-memory list is used when present. On a miss the asset is parsed for this call
        // only and not stored.
        LinkedList<ProvinceBean> provinceBeans = getAllProvinceListFromMemory();
        if (provinceBeans == null) {
            provinceBeans = getAllProvincesSync();
        }
        if (provinceBeans != null) {
            for (ProvinceBean bean : provinceBeans) {
                if (bean.provinceID == provinceId) {
                    return bean;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first province, in list order, whose name or pinyin contains the input or is
     * contained in it. For example, "广东省" matches a province named "广东" because the input contains
     * that name. Empty or null input returns null.
     */
    public ProvinceBean getProvinceByNameSync(String provinceName) {
        if (TextUtils.isEmpty(provinceName)) {
            return null;
        }

        LinkedList<ProvinceBean> provinceBeans = getAllProvinceListFromMemory();
        if (provinceBeans == null) {
            provinceBeans = getAllProvincesSync();
        }
        if (provinceBeans != null) {
            for (ProvinceBean bean : provinceBeans) {
                // Containment runs both ways, for the Chinese name and for getPinyin, so partial
                // inputs and inputs with extra suffixes both match. An earlier province that
                // matches loosely wins over a later exact match.
                if (provinceName.contains(bean.provinceName) || bean.provinceName.contains(provinceName)
                        || provinceName.contains(bean.getPinyin()) || bean.getPinyin().contains(provinceName)) {
                    return bean;
                }
            }
        }

        return null;
    }

    /**
     * Returns the index of the first matching province, using the same containment rules as
     * getProvinceByNameSync. No match and empty input both give 0, the same value as a match at
     * the first position.
     */
    public int getProvincePositionByNameSync(String provinceName) {
        if (TextUtils.isEmpty(provinceName)) {
            return 0;
        }

        LinkedList<ProvinceBean> provinceBeans = getAllProvinceListFromMemory();
        if (provinceBeans == null) {
            provinceBeans = getAllProvincesSync();
        }
        if (provinceBeans != null) {
            int position = 0;
            for (ProvinceBean bean : provinceBeans) {
                if (provinceName.contains(bean.provinceName) || bean.provinceName.contains(provinceName)
                        || provinceName.contains(bean.getPinyin()) || bean.getPinyin().contains(provinceName)) {
                    return position;
                }
                position ++;
            }
        }

        return 0;
    }

    /**
     * Wraps getCityByNameSync on the IO command queue; a null result becomes an error with the
     * message "fail".
     */
    public Controller getCityByName(Account account, final String cityName, Listener<CityBean> listener) {
        final Controller controller = new Controller(account, listener, cityName);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                CityBean city = getCityByNameSync(cityName);
                if (city != null) {
                    callNext(controller, city);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });

        return controller;
    }

    /**
     * Wraps getCityByIdSync on the IO command queue, with the same success and "fail" outcomes.
     */
    public Controller getCityById(Account account, final int cityId, Listener<CityBean> listener) {
        final Controller controller = new Controller(account, listener, cityId);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                CityBean city = getCityByIdSync(cityId);
                if (city != null) {
                    callNext(controller, city);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });

        return controller;
    }


    /**
     * Searches every province's city list for an exact cityID and skips provinces whose city list
     * is null. Negative ids return null without loading anything.
     */
    public CityBean getCityByIdSync(int cityId) {
        if (cityId < 0) {
            return null;
        }

        LinkedList<ProvinceBean> provinceBeans = getAllProvinceListFromMemory();
        if (provinceBeans == null) {
            provinceBeans = getAllProvincesSync();
        }
        if (provinceBeans != null) {
            for (ProvinceBean provinceBean : provinceBeans) {
                if (provinceBean.citys != null) {
                    for (CityBean bean : provinceBean.citys) {
                        if (cityId == bean.cityID) {
                            return bean;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Takes the last token of the input after turning spaces into commas and splitting, then
     * matches it both ways against city names and pinyin. For "广东省 深圳市" the token is "深圳市". For
     * "深圳市, " the replaced string is "深圳市,,", and split drops the trailing empty pieces, leaving
     * "深圳市".
     */
    public CityBean getCityByNameStringSync(String cityName) {
        if (TextUtils.isEmpty(cityName)) {
            return null;
        }

        LinkedList<ProvinceBean> provinceBeans = getAllProvinceListFromMemory();
        if (provinceBeans == null) {
            provinceBeans = getAllProvincesSync();
        }
        if (provinceBeans != null) {
            String[] cityNames = cityName.replace(" ", ",").split(",");
            String finalCityName = cityNames[cityNames.length - 1];
            for (ProvinceBean provinceBean : provinceBeans) {
                if (provinceBean.citys != null) {
                    for (CityBean bean : provinceBean.citys) {
                        if (finalCityName.contains(bean.name) || bean.name.contains(finalCityName)
                                || finalCityName.contains(bean.getPinyin()) || bean.getPinyin().contains(finalCityName)) {
                            return bean;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches like getCityByNameStringSync but on the whole input, without splitting. "广东省 深圳市" is
     * compared as one string and matches a city only if one of the four containment tests holds
     * for that full text.
     */
    public CityBean getCityByNameSync(String cityName) {
        if (TextUtils.isEmpty(cityName)) {
            return null;
        }

        LinkedList<ProvinceBean> provinceBeans = getAllProvinceListFromMemory();
        if (provinceBeans == null) {
            provinceBeans = getAllProvincesSync();
        }
        if (provinceBeans != null) {
            for (ProvinceBean provinceBean : provinceBeans) {
                if (provinceBean.citys != null) {
                    for (CityBean bean : provinceBean.citys) {
                        if (cityName.contains(bean.name) || bean.name.contains(cityName)
                                || cityName.contains(bean.getPinyin()) || bean.getPinyin().contains(cityName)) {
                            return bean;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the index of the matched city within its own province's list, because position
     * restarts at 0 for each province. No match and empty input both give 0.
     */
    public int getCityPositionByNameSync(String cityName) {
        if (TextUtils.isEmpty(cityName)) {
            return 0;
        }

        LinkedList<ProvinceBean> provinceBeans = getAllProvinceListFromMemory();
        if (provinceBeans== null) {
            provinceBeans = getAllProvincesSync();
        }
        if (provinceBeans != null) {
            for (ProvinceBean provinceBean : provinceBeans) {
                if (provinceBean.citys != null) {
                    int position = 0;
                    for (CityBean bean : provinceBean.citys) {
                        if (cityName.contains(bean.name) || bean.name.contains(cityName)
                                || cityName.contains(bean.getPinyin()) || bean.getPinyin().contains(cityName)) {
                            return position;
                        }
                        position ++;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Wraps getProvinceByCityNameSync on the IO command queue; a null result becomes an error with
     * the message "fail".
     */
    public Controller getProvinceByCityName(Account account, final String cityName, Listener<ProvinceBean> listener) {
        final Controller controller = new Controller(account, listener, cityName);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                ProvinceBean province = getProvinceByCityNameSync(cityName);
                if (province != null) {
                    callNext(controller, province);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });

        return controller;
    }

    /**
     * Wraps getProvinceByCityIdSync on the IO command queue; a null result becomes an error with
     * the message "fail".
     */
    public Controller getProvinceByCityId(Account account, final int cityId, Listener<ProvinceBean> listener) {
        final Controller controller = new Controller(account, listener, cityId);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                ProvinceBean province = getProvinceByCityIdSync(cityId);
                if (province != null) {
                    callNext(controller, province);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });

        return controller;
    }

    /**
     * Returns the province that owns the first city with the given id; negative ids return null.
     */
    public ProvinceBean getProvinceByCityIdSync(int cityId) {
        if (cityId < 0) {
            return null;
        }

        LinkedList<ProvinceBean> provinceBeans = getAllProvinceListFromMemory();
        if (provinceBeans== null) {
            provinceBeans = getAllProvincesSync();
        }
        if (provinceBeans != null) {
            for (ProvinceBean provinceBean : provinceBeans) {
                if (provinceBean.citys != null) {
                    for (CityBean bean : provinceBean.citys) {
                        if (bean.cityID == cityId) {
                            return provinceBean;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Searches provinces in list order and returns the one owning the first city whose name or
     * pinyin matches the input in either direction.
     */
    public ProvinceBean getProvinceByCityNameSync(String cityName) {
        if (TextUtils.isEmpty(cityName)) {
            return null;
        }

        LinkedList<ProvinceBean> provinceBeans = getAllProvinceListFromMemory();
        if (provinceBeans== null) {
            provinceBeans = getAllProvincesSync();
        }
        if (provinceBeans != null) {
            for (ProvinceBean provinceBean : provinceBeans) {
                if (provinceBean.citys != null) {
                    for (CityBean bean : provinceBean.citys) {
                        if (cityName.contains(bean.name) || bean.name.contains(cityName)
                                || cityName.contains(bean.getPinyin()) || bean.getPinyin().contains(cityName)) {
                            return provinceBean;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * The parsed occupation groups are kept in MemoryCacheManager under
     * "BusinessControllers.OccupationInfos", and clearAllCache's removeAll also drops them.
     */
    private List<OccupationInfoBean> getOccupationListFromMemory() {
        return (List<OccupationInfoBean>) MemoryCacheManager.getInstance().get("BusinessControllers.OccupationInfos");
    }

    private void saveOccupationListToMemory(List<OccupationInfoBean> data) {
        MemoryCacheManager.getInstance().save("BusinessControllers.OccupationInfos", data);
    }

    /**
     * getOccupationListSync calls this when a reload is requested, so the JSON is read again from
     * the files directory or the asset.
     */
    private void clearOccupationListToMemory() {
        MemoryCacheManager.getInstance().remove("BusinessControllers.OccupationInfos");
    }

    /**
     * Loads the occupation groups and finds where the account's current occupation sits, then
     * sends the list with a group index and an item index. The memory entry is read first, so
     * isReload reaches getOccupationListSync only when that entry is absent.
     */
    public Controller getOccupationList(final Account account, final boolean isReload, Listener<List<OccupationInfoBean>> listener) {
        final Controller controller = new Controller(account, listener, isReload);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                List<OccupationInfoBean> occyoationBeans = getOccupationListFromMemory();
                if (occyoationBeans == null) {
                    occyoationBeans = getOccupationListSync(isReload);
                }
                if (occyoationBeans != null) {
                    // The defaults are group 0 and item -1 when the account's occupation id is not
                    // found. The labelled break leaves both loops at the first match, so an id
                    // found as the sixth item of the third group yields 2 and 5.
                    int initPosition1 = 0;
                    int initPosition2 = -1;
                    search:
                    for (int i = 0; i < occyoationBeans.size(); i ++) {
                        OccupationInfoBean infoBean = occyoationBeans.get(i);
                        for (int x = 0; x < infoBean.occupations.size(); x ++) {
                            OccupationBean occupationBean = infoBean.occupations.get(x);
                            if (occupationBean.id == account.getOccupation()) {
                                initPosition1 = i;
                                initPosition2 = x;
                                break search;
                            }
                        }
                    }

                    // callNext carries two extra values after the list: the group and item
                    // positions computed above.
                    callNext(controller, occyoationBeans, initPosition1, initPosition2);
                    callComplete(controller);
                } else {
                    // getOccupationListSync returns an empty list rather than null on failure, so
                    // this branch is reached only when parsing itself yields null.
                    callError(controller, new ClientException("获取职业信息失败"));
                }
            }
        });

        return controller;
    }

    /**
     * With isReload the memory entry is dropped and the JSON is read again; otherwise a memory
     * copy is used if present. The source is files/occupation.json when checkFile accepts it,
     * which is the file copyJobsResource writes, and the bundled asset otherwise.
     */
    private List<OccupationInfoBean> getOccupationListSync(boolean isReload) {
        List<OccupationInfoBean> occyoationBeans = null;
        try {
            if (isReload) {
                clearOccupationListToMemory();
            } else {
                occyoationBeans = getOccupationListFromMemory();
            }
            if (occyoationBeans == null) {
                File tmp = new File(BaseApplication.app.getFilesDir(), "occupation.json");
                String str = null;
                if (callara.client.android.utils.java.FileUtils.checkFile(tmp)) {
                    str = FileUtils.readFileToString(tmp);
                } else {
                    InputStream assetIs = BaseApplication.app.getAssets().open("occupation.json");
                    try {
                        str = IOUtils.toString(assetIs);
                    } finally {
                        IOUtils.closeQuietly(assetIs);
                    }
                }
                // The text is trimmed and parsed by Gson into a LinkedList, which is saved to
                // memory so later callers skip the disk read.
                occyoationBeans = GsonUtils.getInstance().parse(new TypeToken<LinkedList<OccupationInfoBean>>(){}.getType(), str.trim());
                saveOccupationListToMemory(occyoationBeans);
            }
        } catch (Exception e) {
            // On any failure an empty ArrayList is returned and nothing is saved to memory, so the
            // next call tries the files again.
            e.printStackTrace();
            occyoationBeans = new ArrayList<>();
        }

        return occyoationBeans;
    }

    public Controller getOccupationById(Account account, final long occupationId, Listener<OccupationBean> listener) {
        final Controller controller = new Controller(account, listener, occupationId);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                OccupationBean bean = getOccupationByIdSync(occupationId);
                if (bean != null) {
                    callNext(controller, bean);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("获取职业信息失败"));
                }
            }
        });

        return controller;
    }

    /**
     * Finds an occupation by exact id across all groups and skips groups whose list is null;
     * negative ids return null. A memory miss loads through getOccupationListSync(false), which
     * also saves the result to memory.
     */
    private OccupationBean getOccupationByIdSync(long occupationId) {
        if (occupationId < 0) {
            return null;
        }

        List<OccupationInfoBean> occyoationBeans = getOccupationListFromMemory();
        if (occyoationBeans == null) {
            occyoationBeans = getOccupationListSync(false);
        }
        if (occyoationBeans != null) {
            for (OccupationInfoBean infoBean : occyoationBeans) {
                if (infoBean.occupations != null) {
                    for (OccupationBean bean : infoBean.occupations) {
                        if (occupationId == bean.id) {
                            return bean;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Prepares on-disk resources in a fixed order. It extracts the filter, sound and bubble zips
     * into cache/assets, removes cache/assets/stickers/stickers, then copies occupation.json into
     * the files directory. No controller or listener is involved, so failures are only printed or
     * ignored inside the helpers.
     */
    public void unZipAssetsRes() {
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                unZipAssetsResSync("filters", "photofilter");
                unZipAssetsResSync("sounds", "funnyvoice");
                unZipAssetsResSync("bubbles", "bubbles");

                deleteAssetsResSync("stickers", "stickers");

                copyJobsResource();
            }
        });
    }

    /**
     * Copies the bundled occupation.json into the files directory only when the existing copy
     * fails checkFile, so a valid copy from an earlier run is kept. Read and write errors are
     * ignored, and both streams are closed quietly.
     */
    private void copyJobsResource() {
        File tmp = new File(BaseApplication.app.getFilesDir(), "occupation.json");
        if (!callara.client.android.utils.java.FileUtils.checkFile(tmp)) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = BaseApplication.app.getAssets().open("occupation.json");

                os = new BufferedOutputStream(new FileOutputStream(tmp));
                IOUtils.copy(is, os);
            } catch (Exception e) {

            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(os);
            }
        }
    }

    /**
     * Removes cache/assets/<dirName>/<name> and everything under it; FileUtils.deleteQuietly
     * ignores a missing path and any failures.
     */
    private void deleteAssetsResSync(String dirName, String name) {
        File cacheAssetsDir = new File(BaseApplication.app.getCacheDir(), "assets");
        File cacheNameDir = new File(cacheAssetsDir, dirName);

        File fileDir = new File(cacheNameDir, name);
        FileUtils.deleteQuietly(fileDir);
    }

    /**
     * Replaces cache/assets/<dirName>/<name> with a fresh extraction of the asset
     * <dirName>/<name>.zip. For ("filters", "photofilter") that is assets/filters/photofilter.zip
     * extracted into cache/assets/filters/photofilter. Deleting the old directory first keeps
     * files that are no longer in the zip from remaining.
     */
    private void unZipAssetsResSync(String dirName, String name) {
        InputStream is = null;
        OutputStream os = null;
        try {
            File cacheAssetsDir = new File(BaseApplication.app.getCacheDir(), "assets");
            File cacheNameDir = new File(cacheAssetsDir, dirName);

            File fileDir = new File(cacheNameDir, name);
            FileUtils.deleteQuietly(fileDir);
            // mkdirs recreates the emptied target, along with cache/assets and its subdirectory if
            // they do not exist yet, before extraction writes into it.
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            is = BaseApplication.app.getResources().getAssets().open(dirName + "/" + name + ".zip");
            ZipUtils.unZipFolder(is, fileDir.getAbsolutePath());
        } catch (Exception e) {
            // A missing asset or an extraction error is only printed, and callers of
            // unZipAssetsRes get no signal.
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Loads the image through Universal Image Loader with disk caching on and memory caching off,
     * then returns the disk-cache file for the URI rather than the decoded bitmap. loadImage is
     * asynchronous, so this method returns the controller before the load ends, and the callbacks
     * below finish it.
     */
    public Controller downloadPicWithImageLoader(Account account, final String uriString, Listener<File> listener) {
        final Controller controller = new Controller(account, listener, uriString);
        callStart(controller);

        try {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).build();
            //make image cache to disk
            ImageLoader.getInstance().loadImage(uriString, displayImageOptions, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The file is read back from the loader's disk cache, which cacheOnDisk(true)
                    // above fills. If checkFile rejects it, the load counts as failed.
                    File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                    if (callara.client.android.utils.java.FileUtils.checkFile(file)) {
                        callNext(controller, file);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException("download image fail"));
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    callError(controller, new ClientException(failReason.getCause()));
                }
            });
        } catch(Exception e) {
            // Exceptions thrown while starting the load are reported at once through callError.
            callError(controller, new ClientException(e));
        }

        return controller;
    }

    /**
     * Performs the same load as downloadPicWithImageLoader, but sends the decoded bitmap from
     * onLoadingComplete straight to the listener instead of the cached file.
     */
    public Controller downloadPicToBitmapWithImageLoader(Account account, final String uriString, Listener<Bitmap> listener) {
        final Controller controller = new Controller(account, listener, uriString);
        callStart(controller);

        try {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).build();
            //make image cache to disk
            ImageLoader.getInstance().loadImage(uriString, displayImageOptions, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    callNext(controller, loadedImage);
                    callComplete(controller);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    callError(controller, new ClientException(failReason.getCause()));
                }
            });
        } catch(Exception e) {
            callError(controller, new ClientException(e));
        }

        return controller;
    }

    /**
     * Fetches and decodes the image through Fresco with EXIF auto-rotation; FULL_FETCH allows the
     * request to reach the network. It then writes the image as a JPEG at quality 100, named from
     * the MD5 of the URI string, into the image temp directory. The subscriber callbacks run on
     * AsyncExecutor.
     */
    public Controller downloadPic(Account account, final String uriString, Listener<File> listener) {
        final Controller controller = new Controller(account, listener, uriString);
        callStart(controller);

        try {
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(UriUtils.parseUri(uriString))
                    .setAutoRotateEnabled(true)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                    .build();

            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    try {
                        // The same URI string always maps to the same file name, and any existing
                        // file is deleted first, so every call rewrites it.
                        String fileName = MD5.md5(uriString) + ".jpg";
                        File file = new File(BaseApplication.app.getImageTmpDir(), fileName);
                        file.delete();

                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            // The bitmap passed to onNewResultImpl belongs to Fresco and is only
                            // guaranteed valid during this callback, so it is compressed to disk
                            // here instead of being kept.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                        } finally {
                            IOUtils.closeQuietly(fos);
                        }
                        callNext(controller, file);
                        callComplete(controller);
                    } catch (Exception e) {
                        callError(controller, new ClientException("下载图片失败"));
                    } finally {
                        // Evicting the URI from Fresco's memory cache keeps the full-size decode
                        // from staying in memory once the file exists. The eviction runs on
                        // success and failure alike.
                        Fresco.getImagePipeline().evictFromMemoryCache(UriUtils.parseUri(uriString));
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    callError(controller, new ClientException("下载图片失败"));
                }
            }, AsyncExecutor.getInstance());
        } catch(Exception e) {
            callError(controller, new ClientException("下载图片失败"));
        }

        return controller;
    }

    public Controller downloadPicToBitmap(Account account, final String uriString, Listener<Bitmap> listener) {
        final Controller controller = new Controller(account, listener, uriString);
        callStart(controller);

        try {
            // ResizeOptions set to the screen width and height from ScreenUtils bound the decode,
            // whereas downloadPic writes the full decode.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(UriUtils.parseUri(uriString))
                    .setAutoRotateEnabled(true)
                    .setResizeOptions(new ResizeOptions(ScreenUtils.getScreenWidth(BaseApplication.app), ScreenUtils.getScreenHeight(BaseApplication.app)))
                    .build();

            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    try {
                        // The listener gets the bitmap returned by Bitmap.createBitmap(bitmap),
                        // since the pipeline's own bitmap is only guaranteed valid during this
                        // callback.
                        Bitmap bm = Bitmap.createBitmap(bitmap);
                        callNext(controller, bm);
                        callComplete(controller);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callError(controller, new ClientException("下载图片失败"));
                    } finally {
                        Fresco.getImagePipeline().evictFromMemoryCache(UriUtils.parseUri(uriString));
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    callError(controller, new ClientException("下载图片失败"));
                }
            }, AsyncExecutor.getInstance());
        } catch(Exception e) {
            callError(controller, new ClientException("下载图片失败"));
        }

        return controller;
    }

    /**
     * Decodes through Fresco with auto-rotation and delivers the circular result of
     * BitmapUtils.circular. When that returns null, a clone of the decoded bitmap is sent instead,
     * so the listener still gets an image.
     */
    public Controller downloadPicToCircularBitmap(Account account, final String uriString, Listener<Bitmap> listener) {
        final Controller controller = new Controller(account, listener, uriString);
        callStart(controller);

        try {
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(UriUtils.parseUri(uriString))
                    .setAutoRotateEnabled(true)
                    .build();

            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    try {
                        Bitmap bm = BitmapUtils.circular(bitmap);
                        if (bm != null) {
                            callNext(controller, bm);
                        } else {
                            Bitmap bm1 = BitmapUtils.cloneBitmap(bitmap);
                            callNext(controller, bm1);
                        }
                        callComplete(controller);
                    } catch (Exception e) {
                        callError(controller, new ClientException("下载图片失败"));
                    } finally {
                        Fresco.getImagePipeline().evictFromMemoryCache(UriUtils.parseUri(uriString));
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    callError(controller, new ClientException("下载图片失败"));
                }
            }, AsyncExecutor.getInstance());
        } catch(Exception e) {
            callError(controller, new ClientException("下载图片失败"));
        }

        return controller;
    }

    /**
     * Decodes the file within 1080 by 1080 and, when EXIF reports a rotation, rotates it before
     * delivering the bitmap. With angle 0 the decode result is passed on directly.
     */
    public Controller rotationPicReturnBitmap(Account account, final File file, Listener<Bitmap> listener) {
        final Controller controller = new Controller(account, listener, file);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                int angle = BitmapUtils.getExifRotation(file.getAbsolutePath());
                if (angle == 0){
                    Bitmap bm = BitmapUtils.decodeSampledBitmapFromFile(new File(file.getAbsolutePath()), 1080, 1080);
                    callNext(controller, bm);
                    callComplete(controller);
                }else{
                    Bitmap bmpTmp = BitmapUtils.decodeSampledBitmapFromFile(new File(file.getAbsolutePath()), 1080, 1080);
                    if (bmpTmp == null || bmpTmp.isRecycled()) {
                        callError(controller, new ClientException("图片转换失败"));
                        return;
                    }

                    Bitmap bm = BitmapUtils.rotaingBitmap(angle, bmpTmp);
                    if (bm != null && !bm.isRecycled()) {
                        callNext(controller, bm);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException("图片转换失败"));
                    }
                    // The source is recycled only when rotaingBitmap produced a different object;
                    // if it returned the source itself, that object is what the listener now
                    // holds.
                    if (bm != bmpTmp) {
                        bmpTmp.recycle();
                    }
                }
            }
        });

        return controller;
    }

    /**
     * Always writes a new JPEG named from System.nanoTime into the image temp directory, even when
     * no rotation is needed. The result is therefore the decode bounded to 1080 by 1080, not the
     * original file, and each call creates a separate file.
     */
    public Controller rotationPicReturnFile(Account account, final File filePath, Listener<File> listener) {
        final Controller controller = new Controller(account, listener, filePath);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                OutputStream outputStream = null;
                try {
                    int angle = BitmapUtils.getExifRotation(filePath.getAbsolutePath());
                    if (angle == 0){
                        Bitmap bmpTmp = BitmapUtils.decodeSampledBitmapFromFile(new File(filePath.getAbsolutePath()), 1080, 1080);
                        if (bmpTmp == null || bmpTmp.isRecycled()) {
                            callError(controller, new ClientException("图片转换失败"));
                            return;
                        }

                        File lastCameraOutputFile = new File(BaseApplication.app.getImageTmpDir(), System.nanoTime() + ".jpg");
                        BitmapUtils.saveBitmap(lastCameraOutputFile, bmpTmp);

                        // The bitmap is recycled only after the listener has the file, and the
                        // file does not depend on the bitmap.
                        callNext(controller, lastCameraOutputFile);
                        callComplete(controller);
                        if (bmpTmp != null && !bmpTmp.isRecycled()) {
                            bmpTmp.recycle();
                        }
                    }else{
                        Bitmap bmpTmp = BitmapUtils.decodeSampledBitmapFromFile(new File(filePath.getAbsolutePath()), 1080, 1080);
                        if (bmpTmp == null || bmpTmp.isRecycled()) {
                            callError(controller, new ClientException("图片转换失败"));
                            return;
                        }

                        Bitmap bm = BitmapUtils.rotaingBitmap(angle, bmpTmp);
                        if (bm != null && !bm.isRecycled()) {
                            File lastCameraOutputFile = new File(BaseApplication.app.getImageTmpDir(), System.nanoTime() + ".jpg");
                            BitmapUtils.saveBitmap(lastCameraOutputFile, bm);

                            callNext(controller, lastCameraOutputFile);
                            callComplete(controller);
                            bm.recycle();
                        } else {
                            callError(controller, new ClientException("图片转换失败"));
                        }
                        if (bmpTmp != null && !bmpTmp.isRecycled()) {
                            bmpTmp.recycle();
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from decoding or saving end here with a fixed message.
                    callError(controller, new ClientException("旋转图片失败"));
                } finally {
                    IOUtils.closeQuietly(outputStream);
                }
            }
        });

        return controller;
    }

    /**
     * Processes each file in order. Files with EXIF angle 0 are kept as they are; others are
     * decoded within 1080 by 1080, rotated and written to a new nanoTime-named JPEG. A failed
     * decode or rotation triggers callError for that file, and the loop continues with the next.
     */
    public Controller rotationPicReturnFiles(Account account, final List<File> filePaths, Listener<List<File>> listener) {
        final Controller controller = new Controller(account, listener, filePaths);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                List<File> files = new ArrayList<>();
                OutputStream outputStream = null;
                for (File filePath : filePaths) {
                    try {
                        int angle = BitmapUtils.getExifRotation(filePath.getAbsolutePath());
                        if (angle == 0){
                            files.add(filePath);
                        }else{
                            Bitmap bmpTmp = BitmapUtils.decodeSampledBitmapFromFile(new File(filePath.getAbsolutePath()), 1080, 1080);
                            if (bmpTmp == null || bmpTmp.isRecycled()) {
                                callError(controller, new ClientException("图片转换失败"));
                                continue;
                            }

                            Bitmap bm = BitmapUtils.rotaingBitmap(angle, bmpTmp);
                            if (bm != null && !bm.isRecycled()) {
                                File lastCameraOutputFile = new File(BaseApplication.app.getImageTmpDir(), System.nanoTime() + ".jpg");
                                BitmapUtils.saveBitmap(lastCameraOutputFile, bm);

                                files.add(lastCameraOutputFile);
                                bm.recycle();
                            } else {
                                callError(controller, new ClientException("图片转换失败"));
                            }
                            if (bmpTmp != null && !bmpTmp.isRecycled()) {
                                bmpTmp.recycle();
                            }
                        }
                    } catch (Exception e) {

                    } finally {
                        IOUtils.closeQuietly(outputStream);
                    }
                }
                // Success needs at least one output. With three inputs, where one is unrotated,
                // one rotates fine and one fails to decode, the listener gets one callError, then
                // callNext with two files, then callComplete.
                if (files.isEmpty()) {
                    callError(controller, new ClientException("旋转图片失败"));
                } else {
                    callNext(controller, files);
                    callComplete(controller);
                }
            }
        });

        return controller;
    }

    /**
     * A synchronous helper that writes the bitmap as a JPEG at the given quality, under a
     * System.nanoTime name in the image temp directory. It returns null for a null or recycled
     * bitmap or for any write failure, and it never recycles the caller's bitmap.
     */
    public File savePicToTmpDirSync(Bitmap bm, int quality) {
        File file = null;
        if (bm != null && !bm.isRecycled()) {
            try {
                String fileName = System.nanoTime() + ".jpg";
                file = new File(BaseApplication.app.getImageTmpDir(), fileName);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // Bitmap.compress takes quality in the 0 to 100 range. If compress throws, the
                    // file that FileOutputStream created is not deleted, but the method returns
                    // null.
                    bm.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    fos.flush();
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            } catch (Exception e) {
                e.printStackTrace();
                file = null;
            }
        }

        return file;
    }

    /**
     * Captures the view into a bitmap through BitmapUtils.getViewBitmap and saves it under
     * fileName in the image temp directory. The extra argument 200 goes to
     * runToAsyncCommandQueueWithIO along with the Runnable. The finally block recycles the
     * captured bitmap whatever the outcome.
     */
    public Controller savePicToFile(Account account, final String fileName, final View view, Listener<File> listener) {
        final Controller controller = new Controller(account, listener, view);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // An empty name or a null view throws a ClientException created without
                    // arguments, and the catch wraps it in another ClientException before calling
                    // callError.
                    if (TextUtils.isEmpty(fileName) || view == null) {
                        throw new ClientException();
                    }

                    bitmap = BitmapUtils.getViewBitmap(view);
                    if (bitmap == null || bitmap.isRecycled()) {
                        throw new ClientException();
                    }

                    File file = new File(BaseApplication.app.getImageTmpDir(), fileName);
                    BitmapUtils.saveBitmap(file, bitmap);

                    callNext(controller, file);
                    callComplete(controller);
                } catch (Exception e) {
                    e.printStackTrace();
                    callError(controller, new ClientException(e));
                } finally {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }, 200);

        return controller;
    }

    /**
     * Saves the caller's bitmap under fileName in the image temp directory. The bitmap is recycled
     * afterwards only when isRecycle is true, on success and failure alike, so callers passing
     * false keep ownership.
     */
    public Controller savePicToFile(Account account, final String fileName, final Bitmap bm, final boolean isRecycle, Listener<File> listener) {
        final Controller controller = new Controller(account, listener, bm, isRecycle);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(fileName) || bm == null || bm.isRecycled()) {
                        throw new ClientException();
                    }

                    File file = new File(BaseApplication.app.getImageTmpDir(), fileName);
                    BitmapUtils.saveBitmap(file, bm);

                    callNext(controller, file);
                    callComplete(controller);
                } catch (Exception e) {
                    callError(controller, new ClientException("保存图片失败"));
                } finally {
                    if (isRecycle && bm != null && !bm.isRecycled()) {
                        bm.recycle();
                    }
                }
            }
        });

        return controller;
    }

    /**
     * Decodes the drawable resource and saves it under fileName. Ids of 0 or below are rejected
     * before decoding, and the finally block recycles a decoded bitmap.
     */
    public Controller savePicToFile(Account account, final String fileName, final int drawableId, Listener<File> listener) {
        final Controller controller = new Controller(account, listener, drawableId);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    if (TextUtils.isEmpty(fileName) || drawableId <= 0) {
                        throw new ClientException();
                    }

                    bitmap = BitmapFactory.decodeResource(BaseApplication.app.getResources(), drawableId);
                    if (bitmap == null || bitmap.isRecycled()) {
                        throw new ClientException();
                    }

                    File file = new File(BaseApplication.app.getImageTmpDir(), fileName);
                    BitmapUtils.saveBitmap(file, bitmap);

                    callNext(controller, file);
                    callComplete(controller);
                } catch (Exception e) {
                    e.printStackTrace();
                    callError(controller, new ClientException(e));
                } finally {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        });

        return controller;
    }

    /**
     * Saves an image to the app's external DCIM directory and registers it with the gallery. It
     * reuses an existing copy named from the MD5 of the URI with .jpg, .gif or .tif, checked in
     * that order. Otherwise the image is loaded into Universal Image Loader's disk cache and that
     * raw file is copied, so formats such as GIF keep their original bytes.
     */
    public Controller saveGifOrPicToSystem(Account account, final Context context, final String uriString, Listener<Uri> listener) {
        final Controller controller = new Controller(account, listener, uriString);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean sdCardExist = EnvironmentUtils.isExternalStorageExist();
                    boolean sdCardEnable = EnvironmentUtils.isExternalStorageMountedReadWrite();
                    if (sdCardExist && sdCardEnable) {
                        // The lookup and the copy share the MD5 name prefix, so a later call for
                        // the same URI finds the earlier copy.
                        final File dcimDir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
                        final String prefix = MD5.md5(uriString);
                        String fileNameJpg = prefix + ".jpg";
                        String fileNameGif= prefix + ".gif";
                        String fileNameTif= prefix + ".tif";
                        File targetFile = null;
                        if (callara.client.android.utils.java.FileUtils.checkFile(new File(dcimDir,fileNameJpg))){
                            targetFile = new File(dcimDir, fileNameJpg);
                        }else if (callara.client.android.utils.java.FileUtils.checkFile(new File(dcimDir,fileNameGif))){
                            targetFile = new File(dcimDir, fileNameGif);
                        }else if(callara.client.android.utils.java.FileUtils.checkFile(new File(dcimDir,fileNameTif))){
                            targetFile = new File(dcimDir, fileNameTif);
                        }
                        if (targetFile == null){
                            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).build();
                            //make image cache to disk
                            ImageLoader.getInstance().loadImage(uriString, displayImageOptions, new SimpleImageLoadingListener(){
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                                    // The extension comes from the file's leading bytes, through
                                    // FileUtils.getFileHeader and getImageFileType, not from the
                                    // URI.
                                    String fileType = callara.client.android.utils.java.FileUtils.getImageFileType(callara.client.android.utils.java.FileUtils.getFileHeader(file.getAbsolutePath()));
                                    final File targetFile = new File(dcimDir, prefix + "." + fileType);
                                    try {
                                        FileUtils.copyFile(file,targetFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        callError(controller, new ClientException("保存图片失败"));
                                        return;
                                    }
                                    // addToSpecialMediaDB may return null. In that case the
                                    // listener still succeeds with a file URI for the copy, in
                                    // both the fresh-copy branch and the reuse branch.
                                    Uri uri = addToSpecialMediaDB(targetFile);
                                    if (uri != null){
                                        callNext(controller, uri);
                                        callComplete(controller);
                                    }else{
                                        callNext(controller,Uri.fromFile(targetFile));
                                        callComplete(controller);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    callError(controller, new ClientException(failReason.getCause()));
                                }
                            });
                        }else{
                            Uri uri = addToSpecialMediaDB(targetFile);
                            if (uri != null){
                                callNext(controller, uri);
                                callComplete(controller);
                            }else{
                                callNext(controller,Uri.fromFile(targetFile));
                                callComplete(controller);
                            }
                        }
                    }else{
                        callError(controller,new ClientException("保存图片失败,SD卡不可用"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return controller;
    }

    /**
     * Saves a Fresco-decoded image as the MD5 of the URI plus .jpg in the app's external DCIM
     * directory and registers it with the gallery, reusing a valid existing file. The subscriber
     * runs on AsyncQueueExecutor, and the decoded bitmap is written rather than the source bytes.
     */
    public Controller savePicToSystem(Account account, final Context context, final String uriString, Listener<Uri> listener) {
        final Controller controller = new Controller(account, listener, uriString);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean sdCardExist = EnvironmentUtils.isExternalStorageExist();
                    boolean sdCardEnable = EnvironmentUtils.isExternalStorageMountedReadWrite();
                    if (sdCardExist && sdCardEnable) {
                        File dcimDir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
                        String fileName = MD5.md5(uriString) + ".jpg";
                        final File targetFile = new File(dcimDir, fileName);
                        if (!callara.client.android.utils.java.FileUtils.checkFile(targetFile)) {
                            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(uriString))
                                    .setAutoRotateEnabled(true).build();
                            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline()
                                    .fetchDecodedImage(imageRequest, null);
                            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                @Override
                                public void onNewResultImpl(Bitmap bitmap) {
                                    try {
                                        BitmapUtils.saveBitmap(targetFile, bitmap);
                                        Uri uri = addToSpecialMediaDB(targetFile);
                                        if (uri != null){
                                            callNext(controller, uri);
                                            callComplete(controller);
                                        }else{
                                            callNext(controller,Uri.fromFile(targetFile));
                                            callComplete(controller);
                                        }
                                    } catch (Exception e) {
                                        callError(controller, new ClientException("保存图片失败,请检查SD卡"));
                                    } finally {
                                        // Eviction from the memory cache runs whether saving
                                        // succeeded or not, so the decode is not kept after being
                                        // written.
                                        Fresco.getImagePipeline().evictFromMemoryCache(UriUtils.parseUri(uriString));
                                    }

                                }
                                @Override
                                public void onFailureImpl(DataSource dataSource) {
                                    callError(controller,new ClientException("保存图片失败,请检查网络"));
                                }
                            }, AsyncQueueExecutor.getInstance());
                        } else {
                            Uri uri = addToSpecialMediaDB(targetFile);
                            if (uri != null){
                                callNext(controller, uri);
                                callComplete(controller);
                            }else{
                                callNext(controller,Uri.fromFile(targetFile));
                                callComplete(controller);
                            }
                        }
                    } else {
                        callError(controller,new ClientException("保存图片失败,SD卡不可用"));
                    }
                } catch (Exception e) {
                    callError(controller,new ClientException("保存图片失败"));
                }

            }
        });

        return controller;
    }

    /**
     * Copies an existing file into the app's external DCIM directory under the same name, skipping
     * the copy when a valid file is already there, then registers it. Unlike the two URI-based
     * variants, a null result from addToSpecialMediaDB is reported as an error here instead of
     * falling back to a file URI.
     */
    public Controller savePicToSystem(Account account, final Context context, final File file, Listener<Uri> listener) {
        final Controller controller = new Controller(account, listener, file);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean sdCardExist = EnvironmentUtils.isExternalStorageExist();
                    boolean sdCardEnable = EnvironmentUtils.isExternalStorageMountedReadWrite();
                    if (sdCardExist && sdCardEnable) {
                        // A null or missing source is reported as an error before any directory
                        // work.
                        if (file == null || !file.exists()) {
                            callError(controller,new ClientException("file is null or not exists"));
                        } else {
                            File dcimDir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
                            File targetFile = new File(dcimDir, file.getName());
                            if (!callara.client.android.utils.java.FileUtils.checkFile(targetFile)) {
                                FileUtils.copyFile(file, targetFile);
                            }

                            Uri uri = addToSpecialMediaDB(targetFile);
                            if (uri != null) {
                                callNext(controller, uri);
                                callComplete(controller);
                            } else {
                                callError(controller,new ClientException("保存图片失败"));
                            }
                        }
                    } else {
                        callError(controller,new ClientException("保存图片失败，SD卡不可用"));
                    }
                } catch (Exception e) {
                    callError(controller,new ClientException("保存图片失败"));
                }
            }
        });

        return controller;
    }

    /**
     * Inserts the file into MediaStore with its name as title and fills in a zero DATE_MODIFIED.
     * It then requests a media scan twice, through scanFile and a scan broadcast. It returns the
     * content URI string from insertImage parsed by UriUtils, or null if any step outside the date
     * fix throws.
     */
    public Uri addToSpecialMediaDB(File file){
        try{
            LogUtils.e("file path :" + file.getAbsolutePath() + " fileName : " + file.getName());
            String imageUri = MediaStore.Images.Media.insertImage(BaseApplication.app.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
            try {
                // date_modified 为0时用 date_added 补上
                String title = file.getName();
                String[] COLUMN = new String[]{MediaStore.Images.ImageColumns.DATE_ADDED , MediaStore.Images.ImageColumns.DATE_MODIFIED};
                // Rows are found by TITLE equal to the file name. The loop keeps the values of the
                // last matching row and substitutes the current time in seconds when its
                // DATE_ADDED is 0, since MediaStore dates are in seconds, not milliseconds.
                Cursor cursor = BaseApplication.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLUMN, MediaStore.Images.Media.TITLE + " = ?", new String[]{title}, null);
                long dateAdded = 0;
                long dateModified = 0;
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
                        dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
                        if (dateAdded == 0) {
                            dateAdded = System.currentTimeMillis() / 1000;
                        }
                    }

                    cursor.close();
                }
                // When DATE_MODIFIED is 0, it is set to the DATE_ADDED value on every row with
                // this title. If no row matched, both values stay 0, and the update, filtered by
                // the same title, changes nothing.
                if (dateModified == 0) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateAdded);
                    BaseApplication.app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Images.Media.TITLE + " = ?", new String[]{title});
                }
            }catch (Exception e){
                // Failures in the date fix are only printed, and registration continues.
                e.printStackTrace();
            }
            // 最后通知图库更新
            MediaScannerConnection.scanFile(BaseApplication.app, new String[]{file.getAbsolutePath()}, null, null);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            BaseApplication.app.sendBroadcast(mediaScanIntent);
            // The returned URI is the one insertImage created, not a URI of the original file; two
            // of the three callers fall back to Uri.fromFile when it is null.
            return UriUtils.parseUri(imageUri);//内容URI
        }catch (Exception e){
            e.printStackTrace();
            try {
                return null;
            }catch (Exception e1){
                e1.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Calls the remote store's daySign with the controller's tag and forwards its boolean result.
     * A failure other than a ClientException is reported with a fixed message.
     */
    public Controller daySign(Account account, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable(){
            @Override
            public void run() {
                try {
                    boolean result = account.getRemoteBusinessStore().daySign(controller.getTag());
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("检查版本失败"));
                }
            }
        });

        return controller;
    }

}
