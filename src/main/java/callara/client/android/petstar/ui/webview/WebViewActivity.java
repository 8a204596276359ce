/*
 * Hosts a WebView under a title bar and a loading view, and loads pages with common parameters and
 * a request signature added. It sends special URLs to system apps or to command handlers that the
 * subclass provides. Subclasses supply the layout, the title bar setup, any extra views, the first
 * load and the handlers. onPostCreate runs these hooks in a fixed order. Each link the page
 * follows goes through shouldOverrideUrlLoading, which tries executeCommand first and then
 * re-signs shop URLs. A JavaScript bridge reports the page HTML and sets mHaveJs, which goBack
 * reads to choose between calling a page function and going back in history.
 */
package callara.client.android.petstar.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import callara.client.android.jni.NativeLibUtil;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.AccountManager;
import callara.client.android.petstar.CommandHandlers;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.webview.CustomWebView;
import callara.client.android.utils.AESHelper;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.java.Base64;
import callara.client.android.utils.java.MD5;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class WebViewActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private ProgressBar mProgressBar;
    private FrameLayout mWebLayout;
    /**
     * Built in code by bindViews, not taken from the layout, so it stays null until onPostCreate
     * has run.
     */
    private CustomWebView mWebView;
    /**
     * Set true only by the JavaScript bridge, when the reported HTML references the client script.
     * It is cleared before each intercepted navigation and when goBack uses it.
     */
    private boolean mHaveJs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onGetContentViewLayoutId());
    }

    /**
     * Returns true by default, so page titles from the WebView replace the title bar text. A
     * subclass returns false to keep its own title.
     */
    public boolean isInterceptUrlTitle() {
        return true;
    }

    /**
     * When true, each page start reads petTitle and petCallback from the URL to decide whether the
     * right-hand title button is shown.
     */
    public abstract boolean isInterceptUrlShowRightButton();

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The order matters: the title bar and views must exist before initializeViews configures
        // mWebView, and onLoadWebView runs last so the subclass receives a fully set-up WebView.
        initTitleBar();
        bindViews();
        initializeViews();
        onInitView();
        onLoadWebView(mWebView, mLoadingView);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();

        // Retries only when the loading view is in its failed state, clearing the loading flag
        // before the reload.
        if (mLoadingView.isLoadFail()) {
            mLoadingView.setLoading(false);
            reload();
        }
    }

    protected void loadUrl(String url) {
        String newUrl = url;
        // Common parameters are added before signing, so the signature covers them too, because
        // calculateSignUrl signs every query parameter it finds.
        newUrl = WebUrlConfig.addCommonParams(newUrl);
        newUrl = calculateSignUrl(newUrl);
        // the signed url carries the session key, so only the original url is logged
        LogUtils.d("YourPetWebView", "WebView load url :" + url + " addParams and calculateSign");
        mWebView.loadUrl(newUrl);
    }

    protected void reload() {
        // getUrl returns the URL actually loaded, which is already signed. loadUrl on it skips
        // calculateSignUrl entirely, so the original t timestamp is sent again.
        String url = mWebView.getUrl();
        LogUtils.d("LogUtils.WEBVIEW", "WebView reload: " + url);
        mWebView.loadUrl(url);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        // The back arrow shares goBack with the hardware back key, so command handlers and page
        // history are consulted in both cases.
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                goBack();
            }
        });
        onInitTitleBar(mTitleBar);
    }

    private void bindViews() {
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mWebLayout = (FrameLayout) findViewById(R.id.webLayout);
        mWebView = new CustomWebView(this);
        mWebLayout.addView(mWebView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initializeViews() {
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        // Registers the bridge under the name local_obj, which the injected scripts in the WebView
        // clients call as window.local_obj.showSource.
        mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        WebSettings settings = mWebView.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);

        settings.setSaveFormData(false);
        settings.setUseWideViewPort(false);
        settings.setSupportMultipleWindows(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);

        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Each version check guards a setter that does not exist below that API level.
        if (Build.VERSION.SDK_INT >= 17) {
            // 表示播放前无需设置手势
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= 11) {
            settings.setAllowContentAccess(true);
        }

        if (Build.VERSION.SDK_INT >= 14) {
            // Pins text zoom at 100 percent so the system font size setting does not rescale
            // pages.
            settings.setTextZoom(100);
        }

        if (Build.VERSION.SDK_INT >= 8) {
            settings.setBlockNetworkLoads(false);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            // Pages loaded from file URLs may not read other origins or other files.
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
        }

        mWebView.setScrollbarFadingEnabled(false);
        mWebView.setSoundEffectsEnabled(true);
        mWebView.setHorizontalFadingEdgeEnabled(false); // 水平不显示边框
        mWebView.setVerticalFadingEdgeEnabled(false); // 垂直不显示边框
        // Gives the WebView focus on press and release when it lacks it. Returning false leaves
        // the event to the WebView's own handling.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    protected void showRightTitleView(String url) {
        String petTitle = getQueryParameter(url, "petTitle");
        final String petCallback = getQueryParameter(url, "petCallback");
        // The button appears only when both parameters are non-empty and the callback is a dotted
        // identifier. For example, "app.onShare" passes, while "share()" or "a b" fails and hides
        // the button. A missing parameter gives null from Uri and "" from a parse failure, and
        // isEmpty covers both.
        if (TextUtils.isEmpty(petTitle) || TextUtils.isEmpty(petCallback)
                || !petCallback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
            mTitleBar.setRightViewIsGone();
        } else {
            setRightView(petTitle, petCallback);
        }
    }

    private void setRightView(String rightStr, final String mPetCallback) {
        mTitleBar.setRightViewIsVisible();
        mTitleBar.setRightView(rightStr);
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Calls the named function with no arguments through a javascript: URL. The
                // identifier check in showRightTitleView keeps the name a plain dotted path.
                mWebView.loadUrl("javascript:" + mPetCallback + "()");
            }
        });
    }

    /**
     * Returns "" when the URL cannot be parsed or the lookup throws. Opaque URIs such as tel: make
     * Uri.getQueryParameter throw, and that is caught here. A parameter that is absent gives null.
     */
    public String getQueryParameter(String URL, String parameter) {
        Uri uri = UriUtils.parseUri(URL);
        if (uri != null) {
            try {
                return uri.getQueryParameter(parameter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Called again on every executeCommand and goBack, and may return null or an empty list.
     */
    public abstract List<CommandHandlers> onGetCommandHandlers();

    public boolean executeCommand(String url) {
        boolean handle = false;
        // The test is on the whole string, so a URL with a query after ".mp4" falls through to the
        // other cases.
        if (url.endsWith(".mp4")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setDataAndType(uri, "video/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app can handle the intent, handle stays false and the WebView loads the URL
            // itself.
            if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                startActivity(intent);
                handle = true;
            }
        } else if (url.startsWith("tel:")
                || url.startsWith("sms:")
                || url.startsWith("smsto:")
                || url.startsWith("mms:")
                || url.startsWith("mmsto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                startActivity(intent);
                handle = true;
            }
        } else if (url.startsWith("youchong:")) {
            List<CommandHandlers> commandHandlersList = onGetCommandHandlers();
            if (commandHandlersList != null && !commandHandlersList.isEmpty()) {
                // Handlers are tried in list order, and the first one that returns true wins. A
                // youchong: URL that no handler accepts returns false.
                for (CommandHandlers commandHandlers : commandHandlersList) {
                    if (commandHandlers.executeCommand(url)) {
                        return true;
                    }
                }
            }
        }
        return handle;
    }

    /**
     * Called from JavaScript on a WebView thread, not the UI thread. It only ever sets mHaveJs to
     * true.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            LogUtils.i("webview_html", html);

            if (html.contains("/js/petclient.js")) {
                mHaveJs = true;
            }
        }
    }

    private class MyWebChromeClient extends CustomWebView.CustomWebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progress == 100) {
                // A finished load is shown as 0, so the bar empties once the page is complete.
                progress = 0;
            }

            mProgressBar.setProgress(progress);

            // Fires only if the WebView reports exactly 40. It sends the HTML early so mHaveJs can
            // be set before the page finishes.
            if (progress == 40) {
                mWebView.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // That fixed title is replaced by an empty one, so the title bar does not show it.
            if ("找不到网页".equals(title)) {
                title = "";
            }
            if (isInterceptUrlTitle()) {
                mTitleBar.setTitleView(title);
            }
        }
    }

    private class MyWebViewClient extends CustomWebView.CustomWebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isInterceptUrlShowRightButton()) {
                showRightTitleView(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (isInterceptUrlTitle()) {
                mTitleBar.setTitleView(view.getTitle());
            }

            // Runs again after every finished load, so mHaveJs reflects the final document.
            mWebView.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

            // The extra left button appears only when there is page history, and it closes the
            // activity without walking back through that history.
            if (mWebView.canGoBack()) {
                mTitleBar.setLeftView2("关闭");
                mTitleBar.setLeftViewOnClickListener2(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        finish();
                    }
                });
            } else {
                mTitleBar.setLeftView2IsGone();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            mLoadingView.setLoadFailVisible("您的网络不给力");
            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                @Override
                public void onClickFailView() {
                    // A retry tap does nothing while the network is unavailable, so the failed
                    // view stays in place.
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        mLoadingView.setLoading(false);
                        reload();
                    }
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Cleared first, so a value left over from the previous page cannot make goBack call
            // jumpUrl on the next one.
            mHaveJs = false;
            if (executeCommand(url)) {
                return true;
            }
            String newUrl = calculateSignUrl(url);
            // An unchanged URL means it is not a shop URL, is already signed, or signing threw,
            // and the WebView loads it normally.
            if (url.equals(newUrl)) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            // the signed url carries the session key, so only the original url is logged
            LogUtils.d("YourPetWebView", "WebView load url :" + url + " calculateSigned");
            // Loads the signed URL and returns true to cancel the original. Its "&sign=" keeps it
            // from being signed again when it passes through here.
            view.loadUrl(newUrl);
            return true;
        }
    }

    private boolean isNeedSignUrl(String url) {
        Uri uri = Uri.parse(url);
        return isNeedSignUrl(uri);
    }

    private boolean isNeedSignUrl(Uri uri) {
        // A plain string prefix match on the whole URL. Signing is off while HOST_SHOP is null.
        return uri != null && BaseApplication.HOST_SHOP != null && uri.toString().startsWith(BaseApplication.HOST_SHOP);
    }

    private boolean isSigned(String url) {
        Uri uri = Uri.parse(url);
        return isSigned(uri);
    }

    private boolean isSigned(Uri uri) {
        // Matches only when sign follows an ampersand. URLs built by calculateSignUrl always put
        // sign last, after at least six parameters, so this check recognizes them.
        return uri != null && uri.toString().contains("&sign=");
    }

    /**
     * Any exception along the way (package lookup, account, native call) makes the method return
     * the URL unchanged. Two maps are filled: newParams keeps insertion order for the outgoing
     * query, and params is a key-sorted TreeMap used for the signed string.
     */
    protected String calculateSignUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (isNeedSignUrl(url) && !isSigned(url)) {
                long time = System.currentTimeMillis();
                Map<String, String> newParams = new LinkedHashMap<String, String>();
                newParams.put("version", String.valueOf(BaseApplication.VERSIONCODE));
                newParams.put("plat", String.valueOf(BaseApplication.PLAT_ID));
                newParams.put("packetId", String.valueOf(BaseApplication.PACKET_ID));
                newParams.put("sessionKey", AccountManager.getInstance().getLoginAccount().getSessionKey());
                newParams.put("t", String.valueOf(time));

                Map<String, String> params = new TreeMap<String, String>();
                // deviceId goes only into the sorted map, so it is part of the signed string but
                // never appears in the URL.
                params.put("deviceId", String.valueOf(BaseApplication.app.getInstallationId()));
                params.put("version", String.valueOf(BaseApplication.VERSIONCODE));
                params.put("plat", String.valueOf(BaseApplication.PLAT_ID));
                params.put("packetId", String.valueOf(BaseApplication.PACKET_ID));
                params.put("sessionKey", AccountManager.getInstance().getLoginAccount().getSessionKey());
                params.put("t", String.valueOf(time));

                // Query keys from the URL override the defaults in both maps, and a LinkedHashMap
                // keeps the original position of a replaced key. For a repeated key,
                // getQueryParameter returns only the first value.
                Set<String> keys = uri.getQueryParameterNames();
                if (keys != null && !keys.isEmpty()) {
                    for (String key : keys) {
                        String value = uri.getQueryParameter(key);
                        params.put(key, value);
                        newParams.put(key, value);
                    }
                }

                StringBuilder stringBuilder = new StringBuilder();
                Set<String> sortKeys = params.keySet();
                for (String sortKey : sortKeys) {
                    // For "…?b=2&a=1", the string to sign is
                    // "a=1&b=2&deviceId=…&packetId=…&plat=…&sessionKey=…&t=…&version=…", in
                    // natural String order of the keys.
                    stringBuilder.append(sortKey).append("=").append(params.get(sortKey)).append("&");
                }
                // Removes the trailing "&". The six defaults guarantee the builder is never empty
                // here.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                String newUrl = stringBuilder.toString();

                Context context = BaseApplication.app.getApplicationContext();
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("yourpet.client.android", PackageManager.GET_SIGNATURES);
                NativeLibUtil nativeLibUtil = new NativeLibUtil();
                // The sorted string is AES-encrypted with a key from the native helper, encoded as
                // unwrapped Base64, and that text is MD5-hashed to give the sign value.
                String signBase64 = Base64.encodeToString(AESHelper.encrypt(newUrl.getBytes(), nativeLibUtil.ccc(context, packageInfo).getBytes()), Base64.NO_WRAP);
                String signMd5 = MD5.md5(signBase64);
                newParams.put("sign", signMd5);

                StringBuilder stringBuilder2 = new StringBuilder(url);
                // An existing query is cut after "?", because newParams already holds all of its
                // parameters. Without a "?", one is appended.
                if (url.indexOf("?") > 0) {
                    stringBuilder2.delete(stringBuilder2.indexOf("?") + 1, stringBuilder2.length());
                } else {
                    stringBuilder2.append("?");
                }
                for (String sortKey : newParams.keySet()) {
                    // Produces, for example,
                    // "version=…&plat=…&packetId=…&sessionKey=…&t=…&b=2&a=1&sign=…". URLEncoder
                    // form-encodes each key and value, so spaces become "+".
                    stringBuilder2.append(URLEncoder.encode(sortKey)).append("=").append(URLEncoder.encode(newParams.get(sortKey))).append("&");
                }
                stringBuilder2.deleteCharAt(stringBuilder2.length() - 1);
                return stringBuilder2.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // Command handlers get the first chance and can consume the back press.
        List<CommandHandlers> commandHandlersList = onGetCommandHandlers();
        if (commandHandlersList != null && !commandHandlersList.isEmpty()) {
            for (CommandHandlers commandHandlers : commandHandlersList) {
                if (commandHandlers.onBackPressed()) {
                    return;
                }
            }
        }
        // When the loading view reports that it is showing content, the activity closes without
        // checking page history.
        if (mLoadingView.isShowContent()) {
            super.onBackPressed();
        } else {
            if (mHaveJs) {
                mHaveJs = false;
                // Lets the page handle back through its jumpUrl function. Clearing the flag makes
                // a second press fall through to history.
                mWebView.loadUrl("javascript:jumpUrl()");
            } else if (mWebView.canGoBack()) {
                mHaveJs = false;
                mWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the WebView from its container before it is destroyed.
        if (mWebLayout != null) {
            mWebLayout.removeAllViews();
        }
        if (mWebView != null) {
            mWebView.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes results on so the WebView can handle activities it started.
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    public abstract int onGetContentViewLayoutId();

    public abstract void onInitTitleBar(TitleBar titleBar);

    public abstract void onInitView();

    /**
     * Called once, at the end of onPostCreate. Loading through loadUrl, rather than
     * webView.loadUrl, adds the common parameters and the signature.
     */
    public abstract void onLoadWebView(WebView webView, LoadingView loadingView);
}
