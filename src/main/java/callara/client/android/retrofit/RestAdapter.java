package callara.client.android.retrofit;

import android.os.Looper;

import callara.client.android.retrofit.client.Ok3Client;
import callara.client.android.retrofit.converter.Converter;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.Field;
import callara.client.android.retrofit.http.FormUrlEncoded;
import callara.client.android.retrofit.http.GET;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Query;
import callara.client.android.retrofit.http.Tag;
import callara.client.android.retrofit.mime.TypedByteArray;
import callara.client.android.retrofit.mime.TypedOutput;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Turns an interface of annotated methods into blocking HTTP calls. A method's @Body argument goes
 * through the converter and is POSTed to endpoint + the @POST path (@FormUrlEncoded: its @Field
 * arguments as a form; @GET: its @Query arguments in the URL); @Tag marks the request for
 * Ok3Client.cancel. The answer body goes through the converter to the method's return type. A
 * failure becomes a RetrofitError, and the error handler chooses what is thrown. A call made on the
 * main thread runs on the http executor while the caller waits.
 */
public class RestAdapter {
    /** The adapter logs nothing (NONE is the only level). */
    public enum LogLevel {
        NONE
    }

    private final String mEndpoint;
    private final String mIpEndpoint;
    private final Ok3Client mClient;
    private final Executor mHttpExecutor;
    private final ErrorHandler mErrorHandler;
    private final Converter mConverter;
    private final RequestInterceptor mRequestInterceptor;

    private RestAdapter(Builder builder) {
        mEndpoint = builder.mEndpoint;
        mIpEndpoint = builder.mIpEndpoint;
        mClient = builder.mClient;
        mHttpExecutor = builder.mHttpExecutor;
        mErrorHandler = builder.mErrorHandler;
        mConverter = builder.mConverter;
        mRequestInterceptor = builder.mRequestInterceptor;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                if (mHttpExecutor == null || Looper.myLooper() != Looper.getMainLooper()) {
                    return call(method, args);
                }
                FutureTask<Object> task = new FutureTask<>(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        try {
                            return RestAdapter.this.call(method, args);
                        } catch (Throwable e) {
                            throw new ExecutionException(e);
                        }
                    }
                });
                mHttpExecutor.execute(task);
                try {
                    return task.get();
                } catch (ExecutionException e) {
                    throw e.getCause().getCause();
                }
            }
        });
    }

    private Object call(Method method, Object[] args) throws Throwable {
        String url = null;
        try {
            Request.Builder request = new Request.Builder();
            String path;
            POST post = method.getAnnotation(POST.class);
            if (post != null) {
                path = post.value();
            } else {
                path = method.getAnnotation(GET.class).value();
            }
            HttpUrl.Builder urlBuilder = HttpUrl.get(mEndpoint + path).newBuilder();
            FormBody.Builder form = method.isAnnotationPresent(FormUrlEncoded.class) ? new FormBody.Builder() : null;
            RequestBody body = null;
            Annotation[][] annotations = method.getParameterAnnotations();
            for (int i = 0; i < annotations.length; i++) {
                for (Annotation a : annotations[i]) {
                    if (a instanceof Tag) {
                        request.tag(args[i]);
                    } else if (a instanceof Body) {
                        TypedOutput out = mConverter.toBody(args[i]);
                        Buffer buffer = new Buffer();
                        out.writeTo(buffer.outputStream());
                        body = RequestBody.create(buffer.readByteArray(), MediaType.get(out.mimeType()));
                    } else if (a instanceof Query && args[i] != null) {
                        urlBuilder.addQueryParameter(((Query) a).value(), String.valueOf(args[i]));
                    } else if (a instanceof Field && args[i] != null) {
                        form.add(((Field) a).value(), String.valueOf(args[i]));
                    }
                }
            }
            if (form != null) {
                body = form.build();
            }
            if (post != null) {
                request.post(body != null ? body : RequestBody.create(new byte[0], null));
            }
            final Request.Builder headers = request;
            if (mRequestInterceptor != null) {
                mRequestInterceptor.intercept(new RequestInterceptor.RequestFacade() {
                    @Override
                    public void addHeader(String name, String value) {
                        headers.addHeader(name, value);
                    }
                });
            }
            HttpUrl httpUrl = urlBuilder.build();
            url = httpUrl.toString();
            Response response;
            try {
                response = mClient.execute(request.url(httpUrl).build());
            } catch (IOException e) {
                if (mIpEndpoint == null) {
                    throw e;
                }
                // the backup endpoint: the same path on the server's address
                httpUrl = HttpUrl.get(mIpEndpoint + path).newBuilder().encodedQuery(httpUrl.encodedQuery()).build();
                url = httpUrl.toString();
                response = mClient.execute(request.url(httpUrl).build());
            }
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                MediaType type = response.body().contentType();
                TypedByteArray answer = new TypedByteArray(type == null ? null : type.toString(), response.body().bytes());
                return mConverter.fromBody(answer, method.getGenericReturnType());
            } finally {
                response.close();
            }
        } catch (Exception e) {
            RetrofitError error = new RetrofitError(method.getName() + " " + url + ": " + e, e);
            throw mErrorHandler != null ? mErrorHandler.handleError(error) : error;
        }
    }

    public static class Builder {
        private String mEndpoint;
        private String mIpEndpoint;
        private Ok3Client mClient;
        private Executor mHttpExecutor;
        private ErrorHandler mErrorHandler;
        private Converter mConverter;
        private RequestInterceptor mRequestInterceptor;

        public Builder setEndpoint(String endpoint) {
            mEndpoint = endpoint;
            return this;
        }

        /** A second base URL (the server's address) tried when the endpoint can't be reached. */
        public Builder setIpEndpoint(String ipEndpoint) {
            mIpEndpoint = ipEndpoint;
            return this;
        }

        public Builder setClient(Ok3Client client) {
            mClient = client;
            return this;
        }

        /** Calls made on the main thread run on httpExecutor; calls are blocking, so nothing is called back. */
        public Builder setExecutors(Executor httpExecutor, Executor callbackExecutor) {
            mHttpExecutor = httpExecutor;
            return this;
        }

        public Builder setErrorHandler(ErrorHandler errorHandler) {
            mErrorHandler = errorHandler;
            return this;
        }

        public Builder setConverter(Converter converter) {
            mConverter = converter;
            return this;
        }

        public Builder setRequestInterceptor(RequestInterceptor requestInterceptor) {
            mRequestInterceptor = requestInterceptor;
            return this;
        }

        public Builder setLogLevel(LogLevel logLevel) {
            return this;
        }

        public RestAdapter build() {
            return new RestAdapter(this);
        }
    }
}
