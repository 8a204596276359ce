package callara.client.android.library.store.local.cache;

import callara.client.android.cache.memory.MemoryCacheManager;
import callara.client.android.library.account.Account;
import callara.client.android.library.exception.CacheException;

/**
 * ICache over the shared MemoryCacheManager. Keys are prefixed with the account's uuid, so
 * accounts never see each other's entries.
 */
public class MemoryCache<T> implements ICache<T> {
    private MemoryCacheManager mMemoryCacheManager;
    private final String mPrefix;

    public MemoryCache(Account account) {
        mMemoryCacheManager = account.getMemoryCacheManager();
        mPrefix = account.getUuid() + ":";
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getCache(String key) throws CacheException {
        try {
            return (T) mMemoryCacheManager.get(mPrefix + key);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    /** A value of another class than asked for reads as missing. */
    @Override
    public T getCache(String key, Class<T> clazz) throws CacheException {
        try {
            Object cache = mMemoryCacheManager.get(mPrefix + key);
            return clazz.isInstance(cache) ? clazz.cast(cache) : null;
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    @Override
    public void putStringCache(String key, String cache) throws CacheException {
        try {
            mMemoryCacheManager.save(mPrefix + key, cache);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    @Override
    public void putCache(String key, T cache) throws CacheException {
        try {
            mMemoryCacheManager.save(mPrefix + key, cache);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    @Override
    public void deleteCache(String key) throws CacheException {
        try {
            mMemoryCacheManager.remove(mPrefix + key);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    @Override
    public T getCacheQuietly(String key) {
        try {
            return getCache(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public T getCacheQuietly(String key, Class<T> clazz) {
        try {
            return getCache(key, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void putStringCacheQuietly(String key, String cache) {
        try {
            putStringCache(key, cache);
        } catch (Exception e) {
        }
    }

    @Override
    public void putCacheQuietly(String key, T cache) {
        try {
            putCache(key, cache);
        } catch (Exception e) {
        }
    }

    @Override
    public void deleteCacheQuietly(String key) {
        try {
            deleteCache(key);
        } catch (Exception e) {
        }
    }

    @Override
    public void release() {
        mMemoryCacheManager = null;
    }
}
