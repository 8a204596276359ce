/*
 * Uploads a local file to Qiniu storage for an account and reports the outcome through a
 * Controller's start, progress, next, complete and error callbacks. Each call makes a Controller
 * and signals start. The rest runs on a background thread: an optional image downscale, fetching
 * an upload token and file id from the account's remote store, then a put through the Qiniu
 * UploadManager. Progress is reported only when a positive progress key is given, with fixed early
 * markers before the SDK's own percentages. The Controller is returned at once, before the upload
 * ends.
 */
package callara.client.android.library.controller;

import android.graphics.Bitmap;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.controller.core.ProgressListener;
import callara.client.android.library.http.bean.GetUploadTokenBean;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.ClientException;

import java.io.File;

import org.json.JSONObject;

public class UploadController extends BaseControllers {

    private UploadController() {
    }

    public static UploadController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class defers building the single instance until getInstance is first called, and
     * JVM class initialization creates it once even across threads.
     */
    private static class SingletonHolder {
        public static final UploadController INSTANCE = new UploadController();
    }

    /**
     * Uses serviceType 0 and progress key 0, so no progress callbacks are made and the progress
     * listener is null.
     */
    public Controller uploadFile(Account account, int type, String filePath, Listener<String> listener) {
        return uploadFile(account, type, 0, filePath, 0, listener, null);
    }

    public Controller uploadFile(Account account, int type, int serviceType, String filePath, Listener<String> listener) {
        return uploadFile(account, type, serviceType, filePath, 0, listener, null);
    }

    /**
     * Uses serviceType 0, and progress is reported only if uploadProgressKey is above zero.
     */
    public Controller uploadFile(Account account, int type, String filePath, long uploadProgressKey,
                                 Listener<String> listener, ProgressListener progressListener) {
        return uploadFile(account, type, 0, filePath, uploadProgressKey, listener, progressListener);
    }

    /**
     * The progress key is only tested for being positive, and its value is not otherwise used
     * here. Failures while preparing the file or fetching the token reach the listener through
     * callError.
     */
    public Controller uploadFile(Account account, int type, int serviceType, String filePath, long uploadProgressKey,
                                 Listener<String> listener, ProgressListener progressListener) {
        final Controller controller = new Controller(account, listener, filePath);
        callStart(controller);

        // The fixed markers 0.01, 0.02 and 0.03 mark the steps before the transfer: started, file
        // ready, token received.
        if (uploadProgressKey > 0) {
            callProgress(controller, progressListener, 0.01f);
        }

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    final File nFile;
                    // Type 1 files go through getSampleImageFile, which may swap in a downscaled
                    // temporary copy; other types are uploaded as given.
                    if (type == 1) {
                        nFile = getSampleImageFile(account, filePath);
                    } else {
                        nFile = new File(filePath);
                    }

                    if (uploadProgressKey > 0) {
                        callProgress(controller, progressListener, 0.02f);
                    }
                    final GetUploadTokenBean uploadTokenBean = account.getRemoteBusinessStore().getUploadToken(type, serviceType);
                    if (uploadProgressKey > 0) {
                        callProgress(controller, progressListener, 0.03f);
                    }

                    // At most one retry for a failed request; a new manager is built for every
                    // upload.
                    Configuration config = new Configuration.Builder().retryMax(1).build();
                    UploadManager uploadManager = new UploadManager(config);
                    final UploadOptions uploadOptions;
                    if (uploadProgressKey > 0) {
                        uploadOptions = new UploadOptions(null, null, true, new UpProgressHandler() {
                            @Override
                            public void progress(String key, double percent) {
                                // SDK percentages at or below 0.03 are dropped, so reported
                                // progress does not fall back below the 0.03 marker already sent.
                                if (percent > 0.03f) {
                                    callProgress(controller, progressListener, (float)percent);
                                }
                            }
                        }, null);
                    } else {
                        uploadOptions = new UploadOptions(null, null, true, null, null);
                    }
                    // The completion handler is a callback outside the catch clauses below, so its
                    // only failure path is its own else branch.
                    uploadManager.put(nFile, uploadTokenBean.fileId, uploadTokenBean.token,
                            new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject res) {
                                    // Success needs an OK response and a returned hash that
                                    // differs, ignoring case, from the fixed hash string; anything
                                    // else becomes a generic fail error. On success the listener
                                    // gets the token's url and the file actually sent.
                                    if (info.isOK()
                                            && !"Fto5o-5ea0sNMlW_75VgGJCv2AcJ".toLowerCase().equals(res.optString("hash").toLowerCase())) {
                                        callNext(controller, uploadTokenBean.url, nFile);
                                        callComplete(controller);
                                    } else {
                                        callError(controller, new ClientException("fail"));
                                    }
                                }
                            }, uploadOptions);
                } catch (ClientException e) {
                    // A ClientException is passed on unchanged, while any other exception is
                    // wrapped in a ClientException first.
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(e));
                }
            }
        });
        // Returned before the background work finishes; callers follow the result through the
        // listener.
        return controller;
    }

    /**
     * Downscales only when width or height exceeds 1080. A 4000x3000 image is decoded sampled
     * toward 1080x1080 and saved at quality 80 to the temp directory, while a 1080x720 image
     * returns the original file. If decoding gives no usable bitmap or saving returns null, the
     * original file is used.
     */
    private File getSampleImageFile(Account account, String imageFilePath) {
        File file = new File(imageFilePath);
        final int[] wh = BitmapUtils.getBitmapSize(file);
        if (wh[0] > 1080 || wh[1] > 1080) {
            Bitmap bmp = null;
            try {
                bmp = BitmapUtils.decodeSampledBitmapFromFile(file, 1080, 1080);
                if (bmp != null && !bmp.isRecycled()) {
                    File newFile = BusinessControllers.getInstance().savePicToTmpDirSync(bmp, 80);
                    if (newFile != null) {
                        file = newFile;
                    }
                }
            } finally {
                // Recycled whether or not saving worked, releasing the pixel memory once the copy
                // is written or abandoned.
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        }
        return file;
    }
}
