package callara.client.android.library.store.local.cache;

/** A cached value, and whether it came from the memory level rather than from file. */
public class CacheResult<T> {
    public final T result;
    public final boolean isMemoryCache;

    public CacheResult(T result) {
        this(result, false);
    }

    public CacheResult(T result, boolean isMemoryCache) {
        this.result = result;
        this.isMemoryCache = isMemoryCache;
    }
}
