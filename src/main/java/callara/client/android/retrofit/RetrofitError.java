package callara.client.android.retrofit;

/** A call that failed: no answer, a non-2xx status, or a body the converter could not read. */
public class RetrofitError extends RuntimeException {

    public RetrofitError(String message, Throwable cause) {
        super(message, cause);
    }
}
