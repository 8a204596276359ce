package callara.client.android.utils.executor;

public class AsyncExecutor {
    private static final AsyncExecutor INSTANCE = new AsyncExecutor();

    public static AsyncExecutor getInstance() {
        return INSTANCE;
    }
}
