package callara.client.android.library.exception;

import callara.client.android.utils.ClientException;

/** A failed read or write of the local cache. */
public class CacheException extends ClientException {
    public CacheException(Throwable cause) {
        super(cause);
    }
}
