package callara.client.android.library.exception;

import callara.client.android.utils.ClientException;

/** A failed or refused database operation. */
public class DBException extends ClientException {
    public DBException(String detail) {
        super(detail);
    }
}
