package callara.client.android.cache.file;

public class FileCacheManager {
}
