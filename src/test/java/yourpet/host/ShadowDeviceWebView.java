// Host stand-in: the start command's web view as a device's (its engine is native): it tells its client when the page it was given, by address or by data, has loaded, and answers that page's title.
package yourpet.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view, which loads nothing and tells its client nothing, with a device's page
 * loads: each load of a page tells the client, on the main thread, that the page has started and
 * then finished loading; a javascript: call runs on the page shown, whose address stays the last
 * loaded. Its title is the page's {@code <title>}: the served page's at the address (fetched when
 * first asked for after its load), or the page given by data; else, as a device's, the address.
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {
    @RealObject
    private WebView mWebView;
    /** The page of the last load: its html once fetched or given by data, else null. */
    private String mPage;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        // a javascript: call runs on the page shown (no script engine here): the page and its address stay
        if (!url.startsWith("javascript:")) {
            super.loadUrl(url, headers);
            mPage = null;
            loaded(url);
        }
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        mPage = data;
        loaded(baseUrl != null ? baseUrl : "about:blank");
    }

    @Override
    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        mPage = data;
        loaded("about:blank");
    }

    @Override
    @Implementation
    protected String getTitle() {
        String url = getLastLoadedUrl();
        if (mPage == null && url != null && url.startsWith("http")) {
            try {
                mPage = fetch(url).split(" ", 2)[1];
            } catch (Exception e) {
                mPage = "";
            }
        }
        Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(mPage == null ? "" : mPage);
        return title.find() ? title.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
                : super.getTitle();
    }

    /** The server's answer at this web address, as a device's web view gets it: "status html". */
    public static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return connection.getResponseCode() + " " + (in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    private void loaded(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null && !wasDestroyCalled()) {
                client.onPageStarted(mWebView, url, null);
                client.onPageFinished(mWebView, url);
            }
        });
    }
}
