package callara.client.android.utils.executor;

public class AsyncQueueExecutorWithDB {
    private static final AsyncQueueExecutorWithDB INSTANCE = new AsyncQueueExecutorWithDB();

    public static AsyncQueueExecutorWithDB getInstance() {
        return INSTANCE;
    }
}
