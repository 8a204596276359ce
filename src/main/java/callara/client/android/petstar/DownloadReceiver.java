/*
 * Handles the system download-complete broadcast by matching the finished download's id against
 * the APK and font ids saved by DownloadManager's helpers. For the APK id it queries the download
 * and, when the status is successful, turns the local URI into a file Uri and launches an install
 * intent. For the font id it does the same lookup and then unzips the file into the app cache
 * directory on a background executor. Ids that match neither are ignored, and any exception in the
 * handler is caught and dropped.
 */
package callara.client.android.petstar;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.executor.AsyncQueueExecutorWithIO;

import java.io.File;

import yourpet.client.android.corelibrary.ZipUtils;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // A broadcast without the extra yields 0.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadId == LocalSystemStore.getInstance().getDownloadApkId(context)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    DownloadManager downloadManager = (DownloadManager)context.getSystemService(context.DOWNLOAD_SERVICE);
                    Cursor cursor = downloadManager.query(query);
                    try {
                    // moveToFirst fails when the query returns no row, and then nothing happens;
                    // the finally block closes the cursor on every path.
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        //如果文件下载成功
                        if(DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                            //获取文件下载路径
                            String filename =cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if(!TextUtils.isEmpty(filename)){
                                Uri uri = UriUtils.parseUri(filename);
                                Uri fileuri = null;
                                // A URI without a scheme is a plain file path; otherwise
                                // UriUtils.getFromMediaUri resolves it to a path, and both cases
                                // end as a file Uri.
                                if(uri.getScheme() == null) {
                                    fileuri = Uri.fromFile(new File(filename));
                                } else {
                                    fileuri = Uri.fromFile(new File(UriUtils.getFromMediaUri(context, uri)));
                                }
                                try {
                                    //安装下载的应用
                                    Intent installIntent = IntentUtils.openApk(fileuri);
                                    // NEW_TASK is needed because a receiver's context is not an
                                    // Activity.
                                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(installIntent);
                                } catch (Exception e) {
                                    // An install failure is logged here instead of reaching the
                                    // outer catch, which would drop it without a log.
                                    Log.e("DownloadReceiver", "install apk failed", e);
                                }
                            }
                        }
                    }
                    } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    }
                }else if (downloadId == LocalSystemStore.getInstance().getDownloadFontFileId(context)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    DownloadManager downloadManager = (DownloadManager)context.getSystemService(context.DOWNLOAD_SERVICE);
                    Cursor cursor = downloadManager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        //如果文件下载成功
                        if(DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                            //获取文件下载路径
                            String filename =cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if(!TextUtils.isEmpty(filename)){
                                Uri uri = UriUtils.parseUri(filename);
                                // Declared final so the Runnable below can capture it.
                                final Uri fileuri;
                                if(uri.getScheme() == null) {
                                    fileuri = Uri.fromFile(new File(filename));
                                } else {
                                    fileuri = Uri.fromFile(new File(UriUtils.getFromMediaUri(context, uri)));
                                }
                                // Unzipping runs on the IO queue because onReceive is called on
                                // the main thread.
                                AsyncQueueExecutorWithIO.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The archive contents go to the app's cache
                                            // directory; a failure is only logged.
                                            ZipUtils.unZipFolder(fileuri.getPath(), context.getCacheDir().getAbsolutePath());
                                        } catch (Exception e) {
                                            Log.e("DownloadReceiver", "unzip font file failed", e);
                                        }
                                    }
                                });
                            }
                        }else if (DownloadManager.STATUS_FAILED == cursor.getInt(columnIndex)) {

                        }
                    }
                    // The cursor is closed after the status checks, whether or not a row was
                    // found.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
