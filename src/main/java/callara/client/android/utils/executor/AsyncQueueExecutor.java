package callara.client.android.utils.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs tasks one after another, in order, on one background thread of its own. */
public class AsyncQueueExecutor implements Executor {
    private static final AsyncQueueExecutor INSTANCE = new AsyncQueueExecutor("queue");

    private final ScheduledExecutorService mQueue;

    protected AsyncQueueExecutor(String name) {
        mQueue = new ScheduledThreadPoolExecutor(1, threadFactory(name));
    }

    public static AsyncQueueExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        mQueue.execute(runnable);
    }

    public void executeDelayed(Runnable runnable, long delayMillis) {
        mQueue.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    static ThreadFactory threadFactory(final String name) {
        return new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + mCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
