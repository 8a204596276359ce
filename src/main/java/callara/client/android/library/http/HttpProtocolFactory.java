/*
 * Creates client-side proxies for HTTP service interfaces, all sending through one OkHttp client
 * owned by a lazily created singleton. Each proxy gets the same executors, User-Agent interceptor
 * and error handler. Protobuf proxies encode bodies with ProtoConverter, and the JSON variant uses
 * Gson. The backup variant also sets an IP endpoint and caches one proxy per interface class,
 * while the other two build a new adapter on every call. getClientInfo fills the CLIENT_INFO
 * message that callers attach to requests.
 */
package callara.client.android.library.http;

import android.text.TextUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.retrofit.ErrorHandler;
import callara.client.android.retrofit.RequestInterceptor;
import callara.client.android.retrofit.RestAdapter;
import callara.client.android.retrofit.RetrofitError;
import callara.client.android.retrofit.client.Ok3Client;
import callara.client.android.retrofit.converter.GsonConverter;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import yourpet.client.android.corelibrary.GsonUtils;

public class HttpProtocolFactory {

    /**
     * Cache of backup-endpoint proxies keyed by the interface's fully qualified name; each value
     * was created for that class, which is what makes the unchecked cast in getProtocolWithBackup
     * hold.
     */
    private final Map<String, Object> sHttpProtocolWithBackupMap = new ConcurrentHashMap<>();

    private final OkHttpClient mOkHttpClient;
    private final Ok3Client mOkClient;

    /**
     * Connect timeout is 10 s and read and write are 15 s each; Ok3Client wraps this single
     * OkHttpClient, so every adapter built here shares its connection pool and limits.
     */
    private HttpProtocolFactory() {
        mOkHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(15000L, TimeUnit.MILLISECONDS)
                .writeTimeout(15000L, TimeUnit.MILLISECONDS)
                .build();
        mOkClient = new Ok3Client(mOkHttpClient);
    }

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialization runs that only once, even under concurrent calls.
     */
    private static class SingletonHolder {
        public static final HttpProtocolFactory INSTANCE = new HttpProtocolFactory();
    }

    public static HttpProtocolFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Not cached: every call builds a new RestAdapter and proxy, though all of them share the one
     * client.
     */
    public <T> T getProtocol(String host, Class<T> clazz) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(host)
                .setClient(mOkClient)
                .setExecutors(AsyncExecutor.getInstance(), MainThreadExecutor.getInstance())
                .setErrorHandler(new MyErrorHandler())
                .setConverter(new ProtoConverter())
                .setRequestInterceptor(new MyRequestInterceptor())
                .setLogLevel(RestAdapter.LogLevel.NONE)

                .build();

        T t = restAdapter.create(clazz);

        return t;
    }

    /**
     * The cache is keyed by class alone, so after the first call for a class, later calls return
     * that first proxy even if host or ip differ.
     */
    public <T> T getProtocolWithBackup(String host, String ip, Class<T> clazz) {
        Object t;
        if (sHttpProtocolWithBackupMap.containsKey(clazz.getName())) {
            t = sHttpProtocolWithBackupMap.get(clazz.getName());
        } else {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(host)
                    .setIpEndpoint(ip)
                    .setClient(mOkClient)
                    .setExecutors(AsyncExecutor.getInstance(), MainThreadExecutor.getInstance())
                    .setErrorHandler(new MyErrorHandler())
                    .setConverter(new ProtoConverter())
                    .setRequestInterceptor(new MyRequestInterceptor())
                    .setLogLevel(RestAdapter.LogLevel.NONE)

                    .build();

            t = restAdapter.create(clazz);
            sHttpProtocolWithBackupMap.put(clazz.getName(), t);
        }
        return (T) t;
    }

    /**
     * Same setup as getProtocol except that bodies go through the shared Gson instance instead of
     * the framed protobuf format.
     */
    public <T> T newJsonConverterProtocol(String host, Class<T> clazz) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(host)
                .setClient(mOkClient)
                .setExecutors(AsyncExecutor.getInstance(), MainThreadExecutor.getInstance())
                .setErrorHandler(new MyErrorHandler())
                .setConverter(new GsonConverter(GsonUtils.getInstance().getGson()))
                .setRequestInterceptor(new MyRequestInterceptor())
                .setLogLevel(RestAdapter.LogLevel.NONE)

                .build();

        T t = restAdapter.create(clazz);

        return t;
    }

    /**
     * Ok3Client owns the mapping from tag to in-flight call.
     */
    public void cancelRequest(String tag) {
        mOkClient.cancel(tag);
    }

    private static class MyRequestInterceptor implements RequestInterceptor {

        @Override
        public void intercept(RequestFacade request) {
            // A fixed client-version prefix followed by device model and device name, joined by
            // hyphens.
            request.addHeader("User-Agent", "Client-Android-2.2.0-" + DeviceUtils.getDeviceModel() + "-" + DeviceUtils.getDeviceName());
        }
    }

    /**
     * Every RetrofitError is replaced by the filter's default exception, so callers never see the
     * original cause or HTTP status.
     */
    private static class MyErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError cause) {
            return HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * The release backup host is the same value as the release server.
     */
    public static final String HOST_TEST_SERVER = "http://login.testserver.example";
    public static final String HOST_RELEASE_SERVER = "http://login.server.example";
    public static final String HOST_RELEASE_SERVER_BACKUP = HOST_RELEASE_SERVER;

    public static final String HOST_TEST_SERVER_BACKUP = "http://203.0.113.10:8080";

    public static final String HOST_SINA_API = "https://api.weibo.com";

    public static final String HOST_SINA_INVITE_API = "https://m.api.weibo.com";

    public static final String HOST_STATISTICS_TEST_SERVER = "http://www.testserver.example:8087";
    public static final String HOST_STATISTICS_RELEASE_SERVER = "http://stats.server.example";

    public FYPB.CLIENT_INFO getClientInfo(String sessionId) {
        return getClientInfo(0, sessionId);
    }

    public FYPB.CLIENT_INFO getClientInfo(int seq, String sessionId) {
        FYPB.CLIENT_INFO.Builder builder = FYPB.CLIENT_INFO.newBuilder();
        // A null or empty id becomes the current epoch milliseconds as decimal text, so the
        // message always carries a non-empty session id.
        if(TextUtils.isEmpty(sessionId)) {
            sessionId = String.valueOf(System.currentTimeMillis());
        }
        builder.setSessionId(sessionId);
        builder.setSeq(seq);
        // App version, package code and platform are fixed values here, not read from the
        // installed package.
        builder.setAppVer(220);
        builder.setPackageCode(BaseApplication.PACKET_ID);
        builder.setPlat(1);
        return builder.build();
    }
}
