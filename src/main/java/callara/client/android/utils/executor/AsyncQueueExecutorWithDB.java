package callara.client.android.utils.executor;

/** The serial queue for database work. */
public class AsyncQueueExecutorWithDB extends AsyncQueueExecutor {
    private static final AsyncQueueExecutorWithDB INSTANCE = new AsyncQueueExecutorWithDB();

    private AsyncQueueExecutorWithDB() {
        super("queue-db");
    }

    public static AsyncQueueExecutorWithDB getInstance() {
        return INSTANCE;
    }
}
