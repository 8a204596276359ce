package callara.client.android.utils;

/** A failure the app reports to its callers (HttpException etc. extend it). */
public class ClientException extends RuntimeException {
    public ClientException() {
    }

    public ClientException(String detail) {
        super(detail);
    }

    public ClientException(Throwable cause) {
        super(cause);
    }

    public int getCode() {
        return 0;
    }
}
