/*
 * Renders one study article inside a WebView by filling an HTML template asset and loading it as a
 * local page. bindData substitutes {{key}} placeholders with the bean's title, author, time and
 * body, then swaps image marker comments for img tags that point at disk-cached files or have an
 * empty src. Images missing from the cache are queued during binding and downloaded once
 * onPageFinished fires, each result pushed into the page through a JavaScript call. A JavaScript
 * bridge named "wst" lets the page open a tapped image in a viewer, with a 500 ms debounce, and
 * resize the WebView.
 */
package callara.client.android.petstar.ui.news.Adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.NewsDetailInfoBean;
import callara.client.android.library.bean.NewsImageBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.news.NewsDetailLoadingListener;
import callara.client.android.uilibrary.webview.AdvancedWebView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.java.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StudyDetailWebViewHolder  extends RecyclerView.ViewHolder {
    private AdvancedWebView mWebView;
    private NewsDetailLoadingListener mListener;
    /**
     * Filled by getImageHtmlFormat during bindData and drained then cleared in onPageFinished, so
     * downloads only start once the page's JavaScript functions exist.
     */
    private List<NewsImageBean> mNeedDownLoadImages = new ArrayList<>();
    /**
     * Time of the last accepted image tap, used for the 500 ms debounce in clickOnAndroid.
     */
    private long mLastClickImageTimeMills = 0;

    /**
     * Kept so getImageHtmlFormat can look up each image's src by ref within the current binding.
     */
    private NewsDetailInfoBean mNewsDetailInfoBean;

    /**
     * Inflates without attaching to the parent, because RecyclerView attaches item views itself.
     */
    public static StudyDetailWebViewHolder newInstance(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new StudyDetailWebViewHolder(layoutInflater.inflate(R.layout.new_detail_web_item, parent, false));
    }


    /**
     * Lazy match, so "{{title}} - {{time}}" yields two matches with group 1 "title" and "time"
     * rather than one spanning both.
     */
    public static final String PATTERN = "\\{\\{(.*?)\\}\\}";
    /**
     * Matches markers such as <!--IMG#3-->, capturing the digits; the whole marker is what gets
     * compared with an image's ref.
     */
    public static final String IMAGE_PATTERN = "<!\\-\\-IMG#(\\d+)\\-\\->";
    /**
     * Read once when the class loads; a failed read leaves whatever had been read, possibly
     * nothing, for every page.
     */
    public static StringBuffer mModelHtml = StudyDetailWebViewHolder.getAssets("study/model.html");

    /**
     * First %s becomes the element id used by the JavaScript setters, the second the src; an empty
     * src stays blank until a download result sets it.
     */
    public static final String IMAGE_HTML_FORMAT = "<div  class='imgDiv' style='  overflow: hidden; text-align: center;'><img id='%s'  src='%s' onclick='showImageById(this)'   style='vertical-align: middle;'/></div>";

    /**
     * Rejoins the asset line by line with "\n"; an IOException is swallowed, so callers get the
     * text read up to the failure.
     */
    public static StringBuffer getAssets(String path) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(BaseApplication.app.getAssets().open(path)));// 声明一个BufferedReader对象
            String mLine = null;// 定义一个字符串，用于读入每行的文字
            while ((mLine = reader.readLine()) != null) {
                sb.append(mLine).append("\n");
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return sb;
    }

    public StudyDetailWebViewHolder(View itemView) {
        super(itemView);
        mWebView = (AdvancedWebView) itemView.findViewById(R.id.web_view);
        // Listener callback and queued downloads run only after the page finishes, since
        // setLoadingElementById and setSrcElementById must already be defined in the page.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mListener != null) {
                    mListener.onDataLoadComplete();
                }
                for (NewsImageBean imageBean : mNeedDownLoadImages) {
                    downloadPicWithImageLoader(imageBean.ref, imageBean.src);
                }
                // Clearing after the loop stops a later page load from downloading the same images
                // again.
                mNeedDownLoadImages.clear();
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "wst");
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setFocusable(false);
        mWebView.setFocusableInTouchMode(false);
        mWebView.setClickable(false);
    }

    public void setLoadListener(NewsDetailLoadingListener loadListener) {
        this.mListener = loadListener;
    }

    /**
     * id is the image's ref, which is also its element id: onStart shows the default placeholder,
     * onNext swaps in the downloaded file's URI, and onError shows the failure image.
     */
    public void downloadPicWithImageLoader(final String id, String uriString) {
        BusinessControllers.getInstance().downloadPicWithImageLoader(AccountManager.getInstance().getLoginAccount(), uriString, new Listener<File>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                String call = "javascript:setLoadingElementById('" + id + "',\"file:///android_asset/news_detail_img_default.png\")";
                mWebView.loadUrl(call);
            }

            @Override
            public void onNext(Controller controller, File result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                Uri uri = Uri.fromFile(result);
                String call = "javascript:setSrcElementById('" + id + "','" + uri.toString() + "')";
                mWebView.loadUrl(call);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                String call = "javascript:setLoadingElementById('" + id + "',\"file:///android_asset/news_detail_img_failed.png\")";
                mWebView.loadUrl(call);
            }
        });
    }

    class JavaScriptInterface {
        @JavascriptInterface
        public void clickOnAndroid(String uri) {
            long nowTime = System.currentTimeMillis();
            // Taps at 1000 ms and 1300 ms differ by 300, so the second is ignored; one at 1600 ms
            // opens the viewer.
            if (nowTime - mLastClickImageTimeMills > 500) {
                mLastClickImageTimeMills = System.currentTimeMillis();
                // The cast requires the item view to be inflated from an Activity context.
                ShowImagesActivity.launch((Activity)itemView.getContext(),uri);
            }
        }

        @JavascriptInterface
        public void getByBodyHeight(final int height) {
            Toast.makeText(itemView.getContext(),"getByBodyHeight"+height,Toast.LENGTH_SHORT).show();
            // JavascriptInterface methods are called off the UI thread, so the layout change is
            // posted to the WebView's thread.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
                    params.height = height * 4;
                    mWebView.setLayoutParams(params);
                }
            });
        }
    }

    public void bindData(callara.client.android.library.bean.NewsDetailInfoBean newsDetailInfoBean) {
        this.mNewsDetailInfoBean = newsDetailInfoBean;
        // Cleared first so images queued for a previous binding are not downloaded into this page.
        mNeedDownLoadImages.clear();
        StringBuffer htmlData = replaceData(mModelHtml, newsDetailInfoBean);
        // Markers are replaced only when the bean has images; otherwise they stay as HTML comments
        // and render as nothing.
        if (newsDetailInfoBean.images != null && newsDetailInfoBean.images.size() > 0) {
            StringBuffer finalData = replaceIMG(htmlData, newsDetailInfoBean);
            // The base URL lets relative references in the template resolve against the assets'
            // news folder.
            mWebView.loadDataWithBaseURL("file:///android_asset/news/", finalData.toString(), "text/html", "UTF-8", null);
        } else {
            mWebView.loadDataWithBaseURL("file:///android_asset/news/", htmlData.toString(), "text/html", "UTF-8", null);
        }
    }

    /**
     * A placeholder whose key is unknown or whose value is null or empty is skipped, so the next
     * appendReplacement or appendTail copies it through literally as {{key}}. Title and author are
     * HTML-escaped, while body is inserted as raw HTML. quoteReplacement keeps any $ or \ in
     * values literal.
     */
    public StringBuffer replaceData(StringBuffer input, callara.client.android.library.bean.NewsDetailInfoBean data) {
        StringBuffer sb = new StringBuffer();
        Pattern p = Pattern.compile(PATTERN);
        Matcher m = p.matcher(input);
        while (m.find()) {
            String key = m.group(1);
            String replaceData = null;
            if ("title".equals(key)) {
                replaceData = encodeText(data.title);
            } else if ("source".equals(key)) {
                replaceData = encodeText(data.author);
            } else if ("time".equals(key)) {
                // publishTime is read as epoch milliseconds and formatted in the device's default
                // time zone, so 0 gives 1970-01-01 00:00 only in UTC.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date dateOld = new Date(data.publishTime);
                replaceData = format.format(dateOld);
            } else if ("body".equals(key)) {
                replaceData = data.body;
            }
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(replaceData)) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replace(m.group(), replaceData)));
            }
        }
        m.appendTail(sb);
        return sb;
    }

    private static String encodeText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    public StringBuffer replaceIMG(StringBuffer input, callara.client.android.library.bean.NewsDetailInfoBean imageData) {
        StringBuffer sb = new StringBuffer();
        Pattern p = Pattern.compile(IMAGE_PATTERN);
        Matcher m = p.matcher(input);
        while (m.find()) {
            String key = m.group();
            String id = m.group(1);
            // The full marker, for example "<!--IMG#2-->", is passed as the key to match against
            // each image's ref; a null result leaves the marker as it was.
            String replaceData = getImageHtmlFormat(id, m.group(), imageData.images);
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(replaceData)) {
                m.appendReplacement(sb, m.group().replace(m.group(), replaceData));
            }
        }
        m.appendTail(sb);
        return sb;
    }

    /**
     * <p>
     * 分两种情况：
     * 1、静态数据（存在于磁盘缓存中）
     * 2、动态网络数据（页面加载完成后再下载）
     */
    public String getImageHtmlFormat(String id, String key, List<NewsImageBean> images) {
        // Returns null when no image has a matching ref with a non-empty pixel string, or when the
        // matching ref has no entry in the bound bean's images.
        for (int i = 0; i < images.size(); i++) {
            NewsImageBean image = images.get(i);
            String itemKey = image.ref;
            String pixelString = image.pixel;
            if (key.equals(itemKey) && !TextUtils.isEmpty(pixelString)) {
                // pixel is expected as "width*height", for example "640*480"; a missing or
                // non-numeric part throws.
                String[] pixelText = pixelString.split("\\*");
                int[] pixel = new int[]{Integer.valueOf(pixelText[0]), Integer.valueOf(pixelText[1])};
                pixel = translatePixel(pixel);
                for (NewsImageBean imageBean : mNewsDetailInfoBean.images) {
                    if (imageBean.ref.equals(key)) {
                        // The disk cache is keyed by src; a missing or failing file queues the
                        // image for download and emits an empty src.
                        File localFile = ImageLoader.getInstance().getDiskCache().get(imageBean.src);
                        if (!FileUtils.checkFile(localFile)) {
                            mNeedDownLoadImages.add(imageBean);
                            return String.format(IMAGE_HTML_FORMAT, key, "");
                        } else {
                            String localUri = Uri.fromFile(localFile).toString();
                            return String.format(IMAGE_HTML_FORMAT, key, localUri);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keeps the aspect ratio at screen width: with width 330 and pixel 640*480, mode is 0.515625
     * and height 247. A zero source width makes mode Infinity, which casts to Integer.MAX_VALUE.
     */
    public int[] translatePixel(int[] pixel) {
        int[] targetPixel = new int[2];
        targetPixel[0] = getScreenWidth(itemView.getContext());
        float mode = 1.0f * targetPixel[0] / pixel[0];
        targetPixel[1] = (int) (pixel[1] * mode);
        return targetPixel;
    }

    public int getScreenWidth(Context context) {
        if (context == null) {
            return 0;
        } else {
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            // Width is in density-independent units less 30: 1080 px at density 3 gives 360 - 30 =
            // 330.
            return (int) (display.widthPixels / display.density) - 30;
        }
    }

    /**
     * Returns the same WebView that bindData loads, including its bridge and client settings.
     */
    public AdvancedWebView getWebView() {
        return mWebView;
    }
}
