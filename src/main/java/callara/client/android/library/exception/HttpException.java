package callara.client.android.library.exception;

import callara.client.android.utils.ClientException;

/** A failed server answer: the server's error code and the text to show for it. */
public class HttpException extends ClientException {
    private final int mCode;

    public HttpException(int code, String detail) {
        super(detail);
        mCode = code;
    }

    @Override
    public int getCode() {
        return mCode;
    }
}
