package callara.client.android.utils.executor;

/** The serial queue for file and cache work. */
public class AsyncQueueExecutorWithIO extends AsyncQueueExecutor {
    private static final AsyncQueueExecutorWithIO INSTANCE = new AsyncQueueExecutorWithIO();

    private AsyncQueueExecutorWithIO() {
        super("queue-io");
    }

    public static AsyncQueueExecutorWithIO getInstance() {
        return INSTANCE;
    }
}
