// Stand-in for the video cache library: one cached video; a download goes to a ".download" file renamed when complete.
package com.danikula.videocache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class Cache {
    private final File mFile;
    private final Config mConfig;
    private File mPartFile;
    private OutputStream mOutput;

    Cache(File file, Config config) {
        mFile = file;
        mConfig = config;
    }

    public boolean isCompleted() {
        return mFile.exists();
    }

    File getFile() {
        return mFile;
    }

    void append(byte[] data, int length) throws IOException {
        if (mOutput == null) {
            mFile.getParentFile().mkdirs();
            mPartFile = File.createTempFile(mFile.getName(), ".download", mFile.getParentFile());
            mOutput = new FileOutputStream(mPartFile);
        }
        mOutput.write(data, 0, length);
    }

    /** Makes the downloaded data the cache file, then drops the oldest files over the size limit. */
    void complete() throws IOException {
        mOutput.close();
        mOutput = null;
        if (mPartFile.renameTo(mFile)) {
            mPartFile = null;
            trim();
        }
        close();
    }

    /** Closes the file; the data of an unfinished download is dropped. */
    public void close() throws IOException {
        if (mOutput != null) {
            mOutput.close();
            mOutput = null;
        }
        if (mPartFile != null) {
            mPartFile.delete();
            mPartFile = null;
        }
    }

    private void trim() {
        File[] files = mConfig.cacheRoot.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (total > mConfig.maxCacheSize && !file.equals(mFile)
                    && !file.getName().endsWith(".download") && !file.getName().endsWith(".tmp")) {
                file.delete();
            }
        }
    }
}
