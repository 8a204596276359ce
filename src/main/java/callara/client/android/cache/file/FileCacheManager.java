package callara.client.android.cache.file;

import callara.client.android.utils.java.MD5;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Objects kept as JSON files in one directory, one file per key (named by the key's MD5). When the
 * files together pass maxSize, the least recently written go first.
 */
public class FileCacheManager {
    private final File mDir;
    private final long mMaxSize;

    public FileCacheManager(File dir, long maxSize) {
        mDir = dir;
        mMaxSize = maxSize;
    }

    public <T> T get(String key, Class<T> clazz) throws IOException {
        String json = read(key);
        return json == null ? null : GsonUtils.getInstance().parse(clazz, json);
    }

    public <T> T get(String key, Type type) throws IOException {
        String json = read(key);
        return json == null ? null : GsonUtils.getInstance().<T>parse(type, json);
    }

    public <T> void put(String key, T value) throws IOException {
        putString(key, GsonUtils.getInstance().parse(value));
    }

    public synchronized void putString(String key, String value) throws IOException {
        mDir.mkdirs();
        File file = file(key);
        FileUtils.writeStringToFile(file, value, StandardCharsets.UTF_8);
        trim(file);
    }

    public synchronized void delete(String key) {
        file(key).delete();
    }

    private synchronized String read(String key) throws IOException {
        File file = file(key);
        return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
    }

    private File file(String key) {
        return new File(mDir, MD5.md5(key));
    }

    /** Drops the oldest files (not keep, the one just written, nor ".nomedia") until the rest fit in maxSize. */
    private void trim(File keep) {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && size > mMaxSize; i++) {
            if (!files[i].equals(keep) && !files[i].getName().startsWith(".")) {
                size -= files[i].length();
                files[i].delete();
            }
        }
    }
}
