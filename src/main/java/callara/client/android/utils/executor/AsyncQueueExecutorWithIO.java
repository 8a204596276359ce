package callara.client.android.utils.executor;

public class AsyncQueueExecutorWithIO {
    private static final AsyncQueueExecutorWithIO INSTANCE = new AsyncQueueExecutorWithIO();

    public static AsyncQueueExecutorWithIO getInstance() {
        return INSTANCE;
    }
}
