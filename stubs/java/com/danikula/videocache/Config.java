// Stand-in for the video cache library: where and how big the video cache is.
package com.danikula.videocache;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;

public class Config {
    final File cacheRoot;
    final FileNameGenerator fileNameGenerator;
    final long maxCacheSize;

    Config(File cacheRoot, FileNameGenerator fileNameGenerator, long maxCacheSize) {
        this.cacheRoot = cacheRoot;
        this.fileNameGenerator = fileNameGenerator;
        this.maxCacheSize = maxCacheSize;
    }
}
