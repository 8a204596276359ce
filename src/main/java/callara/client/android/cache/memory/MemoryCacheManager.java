package callara.client.android.cache.memory;

public class MemoryCacheManager {
    private static final MemoryCacheManager INSTANCE = new MemoryCacheManager();

    public static MemoryCacheManager getInstance() {
        return INSTANCE;
    }
}
