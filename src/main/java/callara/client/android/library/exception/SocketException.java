package callara.client.android.library.exception;

import callara.client.android.utils.ClientException;

/** A failure of the chat connection. */
public class SocketException extends ClientException {
    public SocketException(String detail) {
        super(detail);
    }
}
