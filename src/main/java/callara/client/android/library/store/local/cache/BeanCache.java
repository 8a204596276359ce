/*
 * Two-level cache over one account: reads try the in-memory layer first and fall back to the file
 * layer, while writes and deletes go to memory and then to file. A hit is wrapped in a
 * CacheResult, using the two-argument constructor with true for a memory hit and the one-argument
 * constructor for a file hit. A read returns null when neither layer has the key. The quiet
 * variants call the layers' quiet methods instead of the throwing ones. release nulls both fields,
 * so any call made after it throws NullPointerException.
 */
package callara.client.android.library.store.local.cache;

import callara.client.android.library.account.Account;
import callara.client.android.library.exception.CacheException;

public class BeanCache<T> {
    private MemoryCache<T> mMemoryCache;
    private FileCache<T> mFileCache;

    public BeanCache(Account account) {
        mMemoryCache = new MemoryCache<>(account);
        mFileCache = new FileCache<>(account);
    }

    /**
     * A file hit is returned but not copied into memory, so the next read of the same key goes to
     * the file layer again. An exception from the memory layer propagates before the file layer is
     * tried.
     */
    public CacheResult<T> getCache(String key) throws CacheException {
        CacheResult<T> result = null;
        T cache = mMemoryCache.getCache(key);
        if (cache != null) {
            result = new CacheResult<>(cache, true);
        } else {
            cache = mFileCache.getCache(key);
            if (cache != null) {
                result = new CacheResult<>(cache);
            }
        }
        return result;
    }

    public CacheResult<T> getCache(String key, Class<T> clazz) throws CacheException {
        CacheResult<T> result = null;
        T cache = mMemoryCache.getCache(key, clazz);
        if (cache != null) {
            result = new CacheResult<>(cache, true);
        } else {
            cache = mFileCache.getCache(key, clazz);
            if (cache != null) {
                result = new CacheResult<>(cache);
            }
        }
        return result;
    }

    /**
     * Memory is written before file, so if the memory write throws, the file layer is not written.
     */
    public void putStringCache(String key, String cache) throws CacheException {
        mMemoryCache.putStringCache(key, cache);
        mFileCache.putStringCache(key, cache);
    }

    public void putCache(String key, T cache) throws CacheException {
        mMemoryCache.putCache(key, cache);
        mFileCache.putCache(key, cache);
    }

    /**
     * If the memory delete throws, the file entry stays in place and can still be served by a
     * later read.
     */
    public void deleteCache(String key) throws CacheException {
        mMemoryCache.deleteCache(key);
        mFileCache.deleteCache(key);
    }

    public CacheResult<T> getCacheQuietly(String key) {
        CacheResult<T> result = null;
        T cache = mMemoryCache.getCacheQuietly(key);
        if (cache != null) {
            result = new CacheResult<>(cache, true);
        } else {
            cache = mFileCache.getCacheQuietly(key);
            if (cache != null) {
                result = new CacheResult<>(cache);
            }
        }
        return result;
    }

    public CacheResult<T> getCacheQuietly(String key, Class<T> clazz) {
        CacheResult<T> result = null;
        T cache = mMemoryCache.getCacheQuietly(key, clazz);
        if (cache != null) {
            result = new CacheResult<>(cache, true);
        } else {
            cache = mFileCache.getCacheQuietly(key, clazz);
            if (cache != null) {
                result = new CacheResult<>(cache);
            }
        }
        return result;
    }

    public void putStringCacheQuietly(String key, String cache) {
        mMemoryCache.putStringCacheQuietly(key, cache);
        mFileCache.putStringCacheQuietly(key, cache);
    }

    public void putCacheQuietly(String key, T cache) {
        mMemoryCache.putCacheQuietly(key, cache);
        mFileCache.putCacheQuietly(key, cache);
    }

    public void deleteCacheQuietly(String key) {
        mMemoryCache.deleteCacheQuietly(key);
        mFileCache.deleteCacheQuietly(key);
    }

    public void release() {
        mMemoryCache.release();
        mFileCache.release();
        mMemoryCache = null;
        mFileCache = null;
    }
}
