package callara.client.android.utils.executor;

/** The serial queue for HTTP calls. */
public class AsyncQueueExecutorWithHttp extends AsyncQueueExecutor {
    private static final AsyncQueueExecutorWithHttp INSTANCE = new AsyncQueueExecutorWithHttp();

    private AsyncQueueExecutorWithHttp() {
        super("queue-http");
    }

    public static AsyncQueueExecutorWithHttp getInstance() {
        return INSTANCE;
    }
}
