/*
 * Adapts the account's file cache manager to ICache, forwarding each call with the same key. The
 * throwing methods wrap any exception from the manager in CacheException. The quiet methods
 * swallow it, so a quiet read returns null both on a miss and on a failure, and quiet writes and
 * deletes give no sign of failing. After release drops the manager reference, the throwing methods
 * raise CacheException wrapping the NullPointerException, and the quiet ones return null or do
 * nothing.
 */
package callara.client.android.library.store.local.cache;

import com.google.gson.reflect.TypeToken;

import callara.client.android.cache.file.FileCacheManager;
import callara.client.android.library.account.Account;
import callara.client.android.library.exception.CacheException;

public class FileCache<T> implements ICache<T> {
    private FileCacheManager mFileCacheManager;

    public FileCache(Account account) {
        // The manager is fetched once here, and this cache keeps using that instance until
        // release.
        mFileCacheManager = account.getFileCacheManager();
    }

    @Override
    public T getCache(String key) throws CacheException {
        try {
            // The Type comes from an anonymous TypeToken subclass, whereas the Class overload
            // below hands the manager a concrete class.
            return mFileCacheManager.get(key, new TypeToken<T>() {}.getType());
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    @Override
    public T getCache(String key, Class<T> clazz) throws CacheException {
        try {
            return mFileCacheManager.get(key, clazz);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    @Override
    public void putStringCache(String key, String cache) throws CacheException {
        try {
            mFileCacheManager.putString(key, cache);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    @Override
    public void putCache(String key, T cache) throws CacheException {
        try {
            mFileCacheManager.put(key, cache);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    @Override
    public void deleteCache(String key) throws CacheException {
        try {
            mFileCacheManager.delete(key);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    @Override
    public T getCacheQuietly(String key) {
        // Starts as null so that any exception, caught and ignored below, yields null.
        T cache = null;
        try {
            cache = mFileCacheManager.get(key, new TypeToken<T>() {}.getType());
        } catch (Exception e) {
        }
        return cache;
    }

    @Override
    public T getCacheQuietly(String key, Class<T> clazz) {
        T cache = null;
        try {
            cache = mFileCacheManager.get(key, clazz);
        } catch (Exception e) {
        }
        return cache;
    }

    @Override
    public void putStringCacheQuietly(String key, String cache) {
        try {
            mFileCacheManager.putString(key, cache);
        } catch (Exception e) {
        }
    }

    @Override
    public void putCacheQuietly(String key, T cache) {
        try {
            mFileCacheManager.put(key, cache);
        } catch (Exception e) {
        }
    }

    @Override
    public void deleteCacheQuietly(String key) {
        try {
            mFileCacheManager.delete(key);
        } catch (Exception e) {
        }
    }

    @Override
    public void release() {
        mFileCacheManager = null;
    }
}
