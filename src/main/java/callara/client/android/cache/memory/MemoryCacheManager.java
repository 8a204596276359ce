package callara.client.android.cache.memory;

import java.util.HashMap;
import java.util.Map;

/** The process-wide in-memory cache: objects by key. */
public class MemoryCacheManager {
    private static final MemoryCacheManager INSTANCE = new MemoryCacheManager();

    private final Map<String, Object> mCache = new HashMap<>();

    public static MemoryCacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized Object get(String key) {
        return mCache.get(key);
    }

    public synchronized void save(String key, Object value) {
        mCache.put(key, value);
    }

    public synchronized void remove(String key) {
        mCache.remove(key);
    }

    public synchronized void removeAll() {
        mCache.clear();
    }
}
