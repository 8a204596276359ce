package callara.client.android.utils.executor;

public class AsyncQueueExecutor {
    private static final AsyncQueueExecutor INSTANCE = new AsyncQueueExecutor();

    public static AsyncQueueExecutor getInstance() {
        return INSTANCE;
    }
}
