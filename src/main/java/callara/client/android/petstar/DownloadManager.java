/*
 * Static helpers that build requests and enqueue them on the system DownloadManager. They differ
 * in allowed network types, destination, notification and Downloads UI visibility. The font helper
 * and both APK helpers store the returned download id in LocalSystemStore, and DownloadReceiver
 * later uses that id to recognise the finished download and unzip or install it. Any exception
 * while building or enqueueing a request is shown as a toast instead of being thrown.
 */
package callara.client.android.petstar;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.UriUtils;

public class DownloadManager {

    public static void downloadFile(Context context, String url) {
        try {
            android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(UriUtils.parseUri(url));
            // 设置下载文件允许的网络类型
            request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI);
            // 不显示在下载界面
            request.setVisibleInDownloadsUi(false);
            // The id is discarded, so DownloadReceiver's id checks never act on this download.
            downloadManager.enqueue(request);
        } catch (Exception e) {
            ToastUtils.show(context, "下载出现异常!", Toast.LENGTH_LONG);
        }
    }

    /**
     * Wi-Fi only and hidden from the Downloads UI; the id is stored as the font id, so the
     * receiver extracts the archive into the cache directory.
     */
    public static void downloadFontFile(Context context) {
        try {
            android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(UriUtils.parseUri("http://res.download.example/client/font/HYLeMiaoTiJRegular.zip"));
            // 设置下载文件允许的网络类型
            request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI);
            // 不显示在下载界面
            request.setVisibleInDownloadsUi(false);
            long downloadId = downloadManager.enqueue(request);
            // The application object, not the caller's context, is passed to the store.
            LocalSystemStore.getInstance().saveDownloadFontFileId(BaseApplication.app, downloadId);
        } catch (Exception e) {
            ToastUtils.show(context, "下载出现字体文件出现异常", Toast.LENGTH_LONG);
        }
    }

    public static void downloadUpdateApkFile(Context context, String url) {
        try {
            android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(UriUtils.parseUri(url));
            // 设置下载文件保存的路径和文件名
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Yourpet.apk");

            // 设置下载文件允许的网络类型
            request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_MOBILE | android.app.DownloadManager.Request.NETWORK_WIFI);
            // 下载时，通知栏显示途中
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
            // 显示下载界面
            request.setVisibleInDownloadsUi(true);
            // Marks the download as an Android package archive.
            request.setMimeType("application/vnd.android.package-archive");

            long downloadId = downloadManager.enqueue(request);
            // Shares the APK id slot with downloadApkFile; the receiver installs the download
            // whose id matches what is stored there.
            LocalSystemStore.getInstance().saveDownloadApkId(BaseApplication.app, downloadId);
            ToastUtils.show(context, "开始下载安装包，您可以在通知栏查看下载进度");
        } catch (Exception e) {
            ToastUtils.show(context, "下载出现异常,请使用第三方应用市场进行更新,或者去到有宠官网进行下载!", Toast.LENGTH_LONG);
        }
    }

    /**
     * Same as downloadUpdateApkFile, except that there is no fixed destination and the toasts
     * differ.
     */
    public static void downloadApkFile(Context context, String url) {
        try {
            android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(UriUtils.parseUri(url));
            // 设置下载文件允许的网络类型
            request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_MOBILE | android.app.DownloadManager.Request.NETWORK_WIFI);
            // 下载时，通知栏显示途中
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
            // 显示下载界面
            request.setVisibleInDownloadsUi(true);
            request.setMimeType("application/vnd.android.package-archive");

            long downloadId = downloadManager.enqueue(request);
            LocalSystemStore.getInstance().saveDownloadApkId(BaseApplication.app, downloadId);
            ToastUtils.show(context, "开始下载应用，您可以在通知栏查看下载进度");
        } catch (Exception e) {
            ToastUtils.show(context, "下载出现异常", Toast.LENGTH_LONG);
        }
    }
}
