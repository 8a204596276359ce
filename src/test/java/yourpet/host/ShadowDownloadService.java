// Host stand-in: the platform's download service, which Robolectric's DownloadManager only records; it downloads what the app enqueues and tells the app when it is done.
package yourpet.host;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * As the platform's service does: a request with no destination goes to the service's own folder;
 * the file is fetched on a thread of its own, its size and the bytes so far kept on the request
 * (what the notification shows), and ACTION_DOWNLOAD_COMPLETE is broadcast with its id at the end.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        ShadowRequest shadow = Shadow.extract(request);
        if (shadow.getDestination() == null) {
            File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
            request.setDestinationUri(Uri.fromFile(new File(folder, shadow.getUri().getLastPathSegment())));
        }
        long id = super.enqueue(request);
        Thread download = new Thread(() -> download(id, shadow), "download " + id);
        download.setDaemon(true);
        download.start();
        return id;
    }

    private static void download(long id, ShadowRequest request) {
        int status = DownloadManager.STATUS_FAILED;
        try {
            URLConnection connection = new URL(request.getUri().toString()).openConnection();
            request.setTotalSize(connection.getContentLengthLong());
            request.setStatus(DownloadManager.STATUS_RUNNING);
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    request.setBytesSoFar(done += n);
                }
            }
            status = DownloadManager.STATUS_SUCCESSFUL;
        } catch (Exception e) {
            // a failed download: the app sees STATUS_FAILED
        }
        request.setStatus(status);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
    }
}
