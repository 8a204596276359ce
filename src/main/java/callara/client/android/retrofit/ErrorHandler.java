package callara.client.android.retrofit;

/** Chooses what a failed call throws. */
public interface ErrorHandler {

    Throwable handleError(RetrofitError cause);
}
