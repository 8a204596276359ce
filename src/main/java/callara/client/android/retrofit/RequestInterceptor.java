package callara.client.android.retrofit;

/** Sees every request before it is sent. */
public interface RequestInterceptor {

    void intercept(RequestFacade request);

    interface RequestFacade {
        void addHeader(String name, String value);
    }
}
