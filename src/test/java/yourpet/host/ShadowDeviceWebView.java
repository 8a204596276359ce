// Host stand-in: the start command's web view as a device's (its engine is native): it tells its client when the page it was given, by address or by data, has loaded.
package yourpet.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view, which loads nothing and tells its client nothing, with a device's page
 * loads: each load of a page tells the client, on the main thread, that the page has started and
 * then finished loading; a javascript: call runs on the page shown, whose address stays the last
 * loaded.
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {
    @RealObject
    private WebView mWebView;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        // a javascript: call runs on the page shown (no script engine here): the page and its address stay
        if (!url.startsWith("javascript:")) {
            super.loadUrl(url, headers);
            loaded(url);
        }
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        loaded(baseUrl != null ? baseUrl : "about:blank");
    }

    @Override
    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        loaded("about:blank");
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
