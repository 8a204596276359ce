/*
 * Common contract for a key-based cache layer: each operation comes in a throwing form that
 * reports failures as CacheException and in a quiet form without checked exceptions, plus release
 * to free the layer.
 */
package callara.client.android.library.store.local.cache;

import callara.client.android.library.exception.CacheException;

public interface ICache<T> {
    T getCache(String key) throws CacheException;

    T getCache(String key, Class<T> clazz) throws CacheException;

    void putStringCache(String key, String cache) throws CacheException;

    void putCache(String key, T cache) throws CacheException;

    void deleteCache(String key) throws CacheException;

    T getCacheQuietly(String key);

    T getCacheQuietly(String key, Class<T> clazz);

    void putStringCacheQuietly(String key, String cache);

    void putCacheQuietly(String key, T cache);

    void deleteCacheQuietly(String key);

    void release();
}
