// Stand-in for the video cache library: the cache file of a URL and the cache over it.
package com.danikula.videocache;

import java.io.File;

public final class CacheUtils {
    private CacheUtils() {
    }

    public static File getCacheFile(String url, Config config) {
        return new File(config.cacheRoot, config.fileNameGenerator.generate(url));
    }

    public static Cache getCache(File file, Config config) {
        return new Cache(file, config);
    }
}
