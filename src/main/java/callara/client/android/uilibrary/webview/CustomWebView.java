package callara.client.android.uilibrary.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView whose chrome client opens the system file chooser for <input type="file">; the host
 * activity passes its results on through onActivityResult.
 */
public class CustomWebView extends WebView {

    private static final int REQUEST_CODE_FILE_CHOOSER = 0x5757;

    private ValueCallback<Uri[]> mFilePathCallback;

    public CustomWebView(Context context) {
        super(context);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_FILE_CHOOSER && mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            mFilePathCallback = null;
        }
    }

    public void onDestroy() {
        stopLoading();
        setWebChromeClient(null);
        setWebViewClient(null);
        destroy();
    }

    public static class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (!(webView instanceof CustomWebView) || !(webView.getContext() instanceof Activity)) {
                return false;
            }
            CustomWebView customWebView = (CustomWebView) webView;
            if (customWebView.mFilePathCallback != null) {
                customWebView.mFilePathCallback.onReceiveValue(null);
            }
            customWebView.mFilePathCallback = filePathCallback;
            try {
                ((Activity) webView.getContext()).startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_FILE_CHOOSER);
            } catch (ActivityNotFoundException e) {
                customWebView.mFilePathCallback = null;
                return false;
            }
            return true;
        }
    }

    public static class CustomWebViewClient extends WebViewClient {
    }
}
