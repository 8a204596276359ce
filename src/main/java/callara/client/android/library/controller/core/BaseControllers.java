package callara.client.android.library.controller.core;

import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutorWithDB;
import callara.client.android.utils.executor.AsyncQueueExecutorWithIO;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the controllers: runs their work on the background executors and hands each result to
 * the controller's listener on the main thread, unless the controller was cancelled.
 */
public abstract class BaseControllers {
    private static final ExecutorService sHttpExecutor = Executors.newCachedThreadPool();
    private static final ExecutorService sAuthedHttpExecutor = Executors.newSingleThreadExecutor();

    protected void runToAsyncThread(Runnable runnable) {
        AsyncExecutor.getInstance().execute(runnable);
    }

    protected void runToAsyncThreadWithHttp(Runnable runnable) {
        sHttpExecutor.execute(runnable);
    }

    /** Session renewals run one after another, apart from the other requests. */
    protected void runToAsyncThreadWithAuthedHttp(Runnable runnable) {
        sAuthedHttpExecutor.execute(runnable);
    }

    protected void runToAsyncCommandQueue(Runnable runnable) {
        AsyncQueueExecutor.getInstance().execute(runnable);
    }

    protected void runToAsyncCommandQueueWithIO(Runnable runnable) {
        AsyncQueueExecutorWithIO.getInstance().execute(runnable);
    }

    /** Queues the runnable on the IO queue after delayMillis. */
    protected void runToAsyncCommandQueueWithIO(final Runnable runnable, long delayMillis) {
        MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                runToAsyncCommandQueueWithIO(runnable);
            }
        }, delayMillis);
    }

    protected void runToAsyncCommandQueueWithDB(Runnable runnable) {
        AsyncQueueExecutorWithDB.getInstance().execute(runnable);
    }

    protected void callStart(final Controller controller) {
        post(controller, new Callback() {
            @Override
            void call(Listener listener) {
                listener.onStart(controller);
            }
        });
    }

    protected void callCacheComplete(final Controller controller, final Object result, final Object... otherResults) {
        post(controller, new Callback() {
            @Override
            void call(Listener listener) {
                listener.onCacheComplete(controller, result, otherResults);
            }
        });
    }

    protected void callCacheFail(final Controller controller) {
        post(controller, new Callback() {
            @Override
            void call(Listener listener) {
                listener.onCacheFail(controller);
            }
        });
    }

    protected void callNext(final Controller controller, final Object result, final Object... otherResults) {
        post(controller, new Callback() {
            @Override
            void call(Listener listener) {
                listener.onNext(controller, result, otherResults);
            }
        });
    }

    protected void callComplete(final Controller controller) {
        post(controller, new Callback() {
            @Override
            void call(Listener listener) {
                listener.onComplete(controller);
            }
        });
    }

    protected void callError(final Controller controller, final ClientException error) {
        post(controller, new Callback() {
            @Override
            void call(Listener listener) {
                listener.onError(controller, error);
            }
        });
    }

    protected void callProgress(final Controller controller, final ProgressListener progressListener, final float progress) {
        if (progressListener == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!controller.isCancel()) {
                    progressListener.onProgress(controller, progress);
                }
            }
        });
    }

    /** The work of one controller call; its result goes to onNext (null counts as a failure). */
    protected abstract static class Task<T> {
        protected abstract T run() throws Exception;
    }

    /** A Task whose result is cached: the cached one is offered first, the fresh one saved after. */
    protected abstract static class CacheTask<T> extends Task<T> {
        protected abstract CacheResult<T> readCache();

        protected abstract void saveCache(T result);
    }

    /** Reports the start, runs the task on the HTTP threads and reports its result or error. */
    protected <T> Controller runHttpTask(final Controller controller, final Task<T> task) {
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                runTask(controller, task);
            }
        });
        return controller;
    }

    /** Same as runHttpTask for local work, on the database queue. */
    protected <T> Controller runDBTask(final Controller controller, final Task<T> task) {
        callStart(controller);
        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                runTask(controller, task);
            }
        });
        return controller;
    }

    /**
     * Like runHttpTask; when callCache is set the cached result is read first on the IO queue and
     * reported through onCacheComplete or onCacheFail. A fresh result is saved once reported. Both
     * come with otherResults.
     */
    protected <T> Controller runCacheTask(final Controller controller, final boolean callCache, final CacheTask<T> task, final Object... otherResults) {
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                if (callCache) {
                    CacheResult<T> cacheResult = task.readCache();
                    if (cacheResult != null && cacheResult.result != null) {
                        callCacheComplete(controller, cacheResult.result, otherResults);
                    } else {
                        callCacheFail(controller);
                    }
                }
                runToAsyncThreadWithHttp(new Runnable() {
                    @Override
                    public void run() {
                        T result = runTask(controller, task, otherResults);
                        if (result != null) {
                            task.saveCache(result);
                        }
                    }
                });
            }
        });
        return controller;
    }

    /** Returns the reported result, or null when cancelled or failed. */
    private <T> T runTask(Controller controller, Task<T> task, Object... otherResults) {
        if (controller.isCancel()) {
            return null;
        }
        try {
            T result = task.run();
            if (result == null) {
                throw new ClientException("获取数据失败");
            }
            callNext(controller, result, otherResults);
            callComplete(controller);
            return result;
        } catch (ClientException e) {
            callError(controller, e);
        } catch (Exception e) {
            callError(controller, new ClientException(e));
        }
        return null;
    }

    private void post(final Controller controller, final Callback callback) {
        if (controller.getListener() == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!controller.isCancel()) {
                    callback.call(controller.getListener());
                }
            }
        });
    }

    private abstract static class Callback {
        abstract void call(Listener listener);
    }
}
