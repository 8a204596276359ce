package callara.client.android.library.controller;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.events.DownloadEvent;
import callara.client.android.utils.java.MD5;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ZipUtils;

/**
 * Singleton that downloads files (backgrounds, covers, face packs, chat videos and voices) with
 * FileDownloader. Every download is reported to the listeners added here and, when given, to its
 * own listener; a DownloadEvent given as tag is posted on the common bus when the download ends
 * (isError set on failure), after unpacking the file into its unZipFolder.
 */
public class DownloadController {
    /** The callbacks of FileDownloader, on the main thread except blockComplete. */
    public interface DownloadListener {
        void pending(BaseDownloadTask task, int soFarBytes, int totalBytes);

        void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes);

        void progress(BaseDownloadTask task, int soFarBytes, int totalBytes);

        void blockComplete(BaseDownloadTask task);

        void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes);

        void completed(BaseDownloadTask task);

        void paused(BaseDownloadTask task, int soFarBytes, int totalBytes);

        void error(BaseDownloadTask task, Throwable e);

        void warn(BaseDownloadTask task);
    }

    private final List<DownloadListener> mListeners = new CopyOnWriteArrayList<>();
    private final Map<String, BaseDownloadTask> mRunningTasks = new ConcurrentHashMap<>();

    public static DownloadController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final DownloadController INSTANCE = new DownloadController();
    }

    private DownloadController() {
    }

    /** Where a downloaded picture of this url is kept. */
    public static File generateDownloadImageSaveFile(String url) {
        return new File(BaseApplication.app.getDownloadCacheTmpDir(), MD5.md5(url));
    }

    /** Where a downloaded chat video of this url is kept. */
    public static File generateVideoMessageDownloadSaveFile(String url) {
        return new File(BaseApplication.app.getDownloadCacheTmpDir(), MD5.md5(url) + ".mp4");
    }

    public void addListener(DownloadListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        mListeners.remove(listener);
    }

    /** The download of this url still running, or null. */
    public BaseDownloadTask getRunningDownloadTask(String url) {
        return mRunningTasks.get(url);
    }

    public void download(String url, File file) {
        start(url, file, null, null);
    }

    public void download(String url, File file, DownloadEvent event) {
        start(url, file, event, null);
    }

    public void download(String url, File file, DownloadListener listener) {
        start(url, file, null, listener);
    }

    private void start(final String url, File file, Object tag, final DownloadListener listener) {
        BaseDownloadTask task = FileDownloader.getImpl().create(url).setPath(file.getAbsolutePath()).setTag(tag)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        for (DownloadListener l : listeners(listener)) {
                            l.pending(task, soFarBytes, totalBytes);
                        }
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        for (DownloadListener l : listeners(listener)) {
                            l.connected(task, etag, isContinue, soFarBytes, totalBytes);
                        }
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        for (DownloadListener l : listeners(listener)) {
                            l.progress(task, soFarBytes, totalBytes);
                        }
                    }

                    /** Runs on the download thread: the archive is unpacked before completed is told. */
                    @Override
                    protected void blockComplete(BaseDownloadTask task) throws Throwable {
                        if (task.getTag() instanceof DownloadEvent && ((DownloadEvent) task.getTag()).unZipFolder != null) {
                            ZipUtils.unZipFolder(task.getPath(), ((DownloadEvent) task.getTag()).unZipFolder.getAbsolutePath());
                        }
                        for (DownloadListener l : listeners(listener)) {
                            l.blockComplete(task);
                        }
                    }

                    @Override
                    protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
                        for (DownloadListener l : listeners(listener)) {
                            l.retry(task, ex, retryingTimes, soFarBytes);
                        }
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        end(url, task, false);
                        for (DownloadListener l : listeners(listener)) {
                            l.completed(task);
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        end(url, task, true);
                        for (DownloadListener l : listeners(listener)) {
                            l.paused(task, soFarBytes, totalBytes);
                        }
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        end(url, task, true);
                        for (DownloadListener l : listeners(listener)) {
                            l.error(task, e);
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        end(url, task, true);
                        for (DownloadListener l : listeners(listener)) {
                            l.warn(task);
                        }
                    }
                });
        mRunningTasks.put(url, task);
        task.start();
    }

    private List<DownloadListener> listeners(DownloadListener own) {
        List<DownloadListener> listeners = new CopyOnWriteArrayList<>(mListeners);
        if (own != null) {
            listeners.add(own);
        }
        return listeners;
    }

    private void end(String url, BaseDownloadTask task, boolean isError) {
        mRunningTasks.remove(url);
        if (task.getTag() instanceof DownloadEvent) {
            DownloadEvent event = (DownloadEvent) task.getTag();
            event.isError = isError;
            EventBusUtil.getInstance().getCommonEventBus().post(event);
        }
    }
}
