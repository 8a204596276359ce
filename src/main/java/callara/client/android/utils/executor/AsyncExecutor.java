package callara.client.android.utils.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs each task at once on a pool of background threads that grows as needed. */
public class AsyncExecutor implements Executor {
    private static final AsyncExecutor INSTANCE = new AsyncExecutor();

    private final ThreadPoolExecutor mPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), AsyncQueueExecutor.threadFactory("async"));
    private final ScheduledExecutorService mTimer = new ScheduledThreadPoolExecutor(1, AsyncQueueExecutor.threadFactory("async-timer"));

    public static AsyncExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        mPool.execute(runnable);
    }

    public void executeDelayed(final Runnable runnable, long delayMillis) {
        mTimer.schedule(new Runnable() {
            @Override
            public void run() {
                execute(runnable);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
