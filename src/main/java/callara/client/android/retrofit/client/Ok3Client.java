package callara.client.android.retrofit.client;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Runs the adapter's requests on OkHttp; cancel(tag) stops the running and queued calls with that tag. */
public class Ok3Client {
    private final OkHttpClient mClient;

    public Ok3Client(OkHttpClient client) {
        mClient = client;
    }

    public Response execute(Request request) throws IOException {
        return mClient.newCall(request).execute();
    }

    public void cancel(Object tag) {
        for (Call call : mClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
