package callara.client.android.utils.executor;

public class AsyncQueueExecutorWithHttp {
    private static final AsyncQueueExecutorWithHttp INSTANCE = new AsyncQueueExecutorWithHttp();

    public static AsyncQueueExecutorWithHttp getInstance() {
        return INSTANCE;
    }
}
