package callara.client.android.utils;

/** A failure the app reports to its callers; getDetail() is the text to show. Subclasses add a code. */
public class ClientException extends RuntimeException {

    public ClientException() {
    }

    public ClientException(String detail) {
        super(detail);
    }

    public ClientException(Throwable cause) {
        super(cause);
    }

    public String getDetail() {
        return getMessage();
    }

    public int getCode() {
        return 0;
    }
}
