/*
 * Immutable pair of cache flags for a controller call, made through the nested Builder since the
 * constructor is package-private.
 */
package callara.client.android.library.controller.core;

public class ControllerCacheParams {
    private boolean callCache;
    private boolean onlyReturnMemoryCache;

    ControllerCacheParams(boolean callCache, boolean onlyReturnMemoryCache) {
        this.callCache = callCache;
        this.onlyReturnMemoryCache = onlyReturnMemoryCache;
    }

    public boolean isCallCache() {
        return callCache;
    }

    public boolean isOnlyReturnMemoryCache() {
        return onlyReturnMemoryCache;
    }

    /**
     * Both flags default to false when their setters are not called, and build copies the current
     * values, so one builder can produce several instances.
     */
    public static class Builder {
        private boolean callCache;
        private boolean onlyReturnMemoryCache;

        public Builder callCache (boolean callCache) {
            this.callCache = callCache;
            return this;
        }

        public Builder onlyReturnMemoryCache(boolean onlyReturnMemoryCache) {
            this.onlyReturnMemoryCache = onlyReturnMemoryCache;
            return this;
        }

        public ControllerCacheParams build() {
            return new ControllerCacheParams(callCache, onlyReturnMemoryCache);
        }
    }
}
