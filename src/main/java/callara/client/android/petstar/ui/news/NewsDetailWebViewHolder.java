/*
 * Renders a news article in a WebView inside a RecyclerView item. A background task fills the
 * {{key}} placeholders of the asset template news/model.html, swaps <!--IMG#n--> markers for image
 * divs, and loads the result relative to the assets news folder. Images already in ImageLoader's
 * disk cache get a local file URI. The others are queued and downloaded after onPageFinished, each
 * with its own controller, and JavaScript calls swap in placeholder, failed or loaded images. The
 * "wst" bridge opens the image viewer on tap. release() cancels the downloads and the task.
 */
package callara.client.android.petstar.ui.news;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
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
import callara.client.android.uilibrary.webview.AdvancedWebView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 资讯详情WebView ViewHolder
 *
 */
public class NewsDetailWebViewHolder extends RecyclerView.ViewHolder {

    /**
     * Lazily matches a {{key}} placeholder, and group 1 is the key. Example: "{{title}}" gives
     * "title".
     */
    public static final String PATTERN = "\\{\\{(.*?)\\}\\}";
    /**
     * Matches a marker such as "<!--IMG#12-->", with group 1 as "12". The whole marker text is the
     * key compared with NewsImageBean.ref.
     */
    public static final String IMAGE_PATTERN = "<!\\-\\-IMG#(\\d+)\\-\\->";
    /**
     * The first %s is the img id (the marker key) and the second is the src; the src is empty
     * while the image still has to be downloaded.
     */
    public static final String IMAGE_HTML_FORMAT = "<div " +
            " class='imgDiv' style='" +
            "  overflow: hidden; " +
            "text-align: center;'><img id='%s' " +
            " src='%s' onclick='showImageById(this)' " +
            "  style='vertical-align: middle;'/></div>";

    /**
     * Read once when the class loads and shared by all holders. It is empty if the asset cannot be
     * read, because getAssets swallows IOException.
     */
    public static StringBuffer mModelHtml = getAssets("news/model.html");

    private AdvancedWebView mWebView;
    private NewsDetailLoadingListener mListener;
    private NewsDetailInfoBean mNewsDetailInfoBean;
    /**
     * Filled by getImageHtmlFormat on the background thread and drained in onPageFinished.
     */
    private List<NewsImageBean> mNeedDownLoadImages = new ArrayList<>();
    private LoadDataTask mTask;
    private long mLastClickImageTimeMills = 0;
    //控制器集合
    private List<Controller> mControllerList = new ArrayList<Controller>();

    public static NewsDetailWebViewHolder newInstance(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new NewsDetailWebViewHolder(layoutInflater.inflate(R.layout.new_detail_web_item, parent, false));
    }

    /**
     * Appends each line with a trailing "\n". On an IOException it returns whatever was read
     * before the failure.
     */
    public static StringBuffer getAssets(String path) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(BaseApplication.app.getAssets().open(path)));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                sb.append(mLine).append("\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        return sb;
    }
    public NewsDetailWebViewHolder(View itemView) {
        super(itemView);
        mWebView = (AdvancedWebView) itemView.findViewById(R.id.web_view);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mListener != null) {
                    mListener.onDataLoadComplete();
                }

                // Downloads start only once the page has finished, so the template's
                // setLoadingElementById and setSrcElementById functions exist when the callbacks
                // call them.
                for (NewsImageBean imageBean : mNeedDownLoadImages) {
                    Controller controller = downloadPicWithImageLoader(imageBean.ref, imageBean.src);
                    // mControllerList is null after release(), so downloads started afterwards are
                    // not tracked.
                    if (controller != null && mControllerList != null) {
                        mControllerList.add(controller);
                    }
                }
                // Clearing the queue stops a later page-finish from downloading the same images
                // again.
                mNeedDownLoadImages.clear();
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach JavaScriptInterface under the name "wst".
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
     * Controllers are cancelled and the list is dropped only once. mTask is cancelled with
     * interruption allowed.
     */
    public void release() {
        if (mControllerList != null) {
            for (Controller controller : mControllerList) {
                controller.cancelController();
            }
            mControllerList.clear();
            mControllerList = null;
        }
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }

    private class LoadDataTask extends AsyncTask<NewsDetailInfoBean, Void, String> {

        @Override
        protected String doInBackground(NewsDetailInfoBean... params) {
            LogUtils.e("NewsDetailWebViewHolder doInBackground loadData");
            String s = null;
            if (params != null && params.length > 0) {
                // The bean is stored here on the worker thread, and getImageHtmlFormat reads its
                // image list during replaceIMG.
                mNewsDetailInfoBean = params[0];
                StringBuffer htmlData = replaceData(mModelHtml, mNewsDetailInfoBean);
                // The image pass is skipped when there are no images, so markers stay in the HTML
                // as comments.
                if (mNewsDetailInfoBean.images != null && mNewsDetailInfoBean.images.size() > 0) {
                    StringBuffer finalData = replaceIMG(htmlData, mNewsDetailInfoBean);
                    s = finalData.toString();
                } else {
                    s = htmlData.toString();
                }
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // With an empty result nothing is loaded, so onPageFinished and the load listener
            // never fire.
            if (!StringUtils.isEmpty(s)) {
                // The base URL lets relative paths in the template resolve against assets/news.
                mWebView.loadDataWithBaseURL("file:///android_asset/news/", s, "text/html", "UTF-8", null);
            }
        }
    }

    /**
     * id is the image's ref, which is also the img element's id. onStart shows the default
     * placeholder, onNext points the element at the downloaded file, and onError shows the failure
     * image.
     */
    public Controller downloadPicWithImageLoader(final String id, String uriString){
        Controller controller = BusinessControllers.getInstance().downloadPicWithImageLoader(AccountManager.getInstance().getLoginAccount(),
                uriString, new Listener<File>() {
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
        return controller;
    }

    /**
     * 绑定数据
     * 因为执行replaceData 与 replaceIMG 比较耗时 放进线程进行执行
     *
     * @param newsDetailInfoBean
     */
    public void bindData(NewsDetailInfoBean newsDetailInfoBean) {
        // Each call starts a new task, and mTask keeps only the latest, so release() cancels only
        // that one.
        mTask = new LoadDataTask();
        mTask.execute(newsDetailInfoBean);
    }

    /**
     * Supported keys are title, source (author), time and body. Title and author are HTML-escaped,
     * while body goes in as raw HTML. Unknown keys and null or empty values skip
     * appendReplacement, so appendTail keeps the placeholder text as it is.
     */
    public StringBuffer replaceData(StringBuffer input, NewsDetailInfoBean data) {
        StringBuffer sb = new StringBuffer();
        Pattern p = Pattern.compile(PATTERN);
        Matcher m = p.matcher(input);
        while (m.find()) {
            String key = m.group(1);
            String replaceData = null;
            if ("title".equals(key)) {
                replaceData = data.title == null ? null : TextUtils.htmlEncode(data.title);
            } else if ("source".equals(key)) {
                replaceData = data.author == null ? null : TextUtils.htmlEncode(data.author);
            } else if ("time".equals(key)) {
                // publishTime is taken as epoch milliseconds and formatted in the default time
                // zone, for example "2020-01-05 14:30".
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date dateOld = new Date(data.publishTime);
                replaceData = format.format(dateOld);
            } else if ("body".equals(key)) {
                replaceData = data.body;
            }
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(replaceData)) {
                // The replace call yields replaceData itself, and quoteReplacement keeps any $ or
                // \ in it literal.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replace(m.group(), replaceData)));
            }
        }
        m.appendTail(sb);
        return sb;
    }

    public StringBuffer replaceIMG(StringBuffer input, NewsDetailInfoBean imageData) {
        StringBuffer sb = new StringBuffer();
        Pattern p = Pattern.compile(IMAGE_PATTERN);
        Matcher m = p.matcher(input);
        while (m.find()) {
            String key = m.group();
            String id = m.group(1);
            // A null result leaves the marker unchanged in the output.
            String replaceData = getImageHtmlFormat(id, m.group(), imageData.images);
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(replaceData)) {
                m.appendReplacement(sb, m.group().replace(m.group(), replaceData));
            }
        }
        m.appendTail(sb);
        return sb;
    }

    /**
     * Looks for an image whose ref equals the full marker and which has a "W*H" pixel string;
     * without such an image it returns null. It queues the image for download when its cached file
     * is absent.
     */
    public String getImageHtmlFormat(String id, String key, List<NewsImageBean> images) {
        for (int i = 0; i < images.size(); i++) {
            NewsImageBean image = images.get(i);
            String itemKey = image.ref;
            String pixelString = image.pixel;
            if (key.equals(itemKey) && !TextUtils.isEmpty(pixelString)) {
                // Example: "640*480" splits into [640, 480].
                String[] pixelText = pixelString.split("\\*");
                int[] pixel = new int[]{Integer.valueOf(pixelText[0]), Integer.valueOf(pixelText[1])};
                pixel = translatePixel(pixel);
                for (NewsImageBean imageBean : mNewsDetailInfoBean.images) {
                    if (imageBean.ref.equals(key)) {
                        // TODO: 是否需要检查本地的图片的完整性
                        File localFile = ImageLoader.getInstance().getDiskCache().get(imageBean.src);
                        // A cached file that fails checkFile is treated as missing, so the image
                        // is queued and rendered with an empty src until onNext fills it.
                        if (!FileUtils.checkFile(localFile)) {
                            //图片不存在，下载
                            mNeedDownLoadImages.add(imageBean);
                            String imageFormat = String.format(IMAGE_HTML_FORMAT, key, "");
                            return imageFormat;
                        } else {
                            String localUri = Uri.fromFile(localFile).toString();
                            String imageFormat = String.format(IMAGE_HTML_FORMAT, key, localUri);
                            return imageFormat;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scales the height to keep the aspect ratio at screen width. Example: a width of 330 and a
     * pixel of [660, 400] give a factor of 0.5 and return [330, 200].
     */
    public int[] translatePixel(int[] pixel) {
        int[] targetPixel = new int[2];
        targetPixel[0] = getScreenWidth(itemView.getContext());
        float mode = 1.0f * targetPixel[0] / pixel[0];
        targetPixel[1] = (int) (pixel[1] * mode);
        return targetPixel;
    }

    /**
     * Returns the width in density-independent units minus 30, or 0 for a null context. Example:
     * 1080 px at density 3 gives 360 - 30 = 330.
     */
    public int getScreenWidth(Context context) {
        if (context == null) {
            return 0;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = (int) (displayMetrics.widthPixels / displayMetrics.density) - 30;
        return width;
    }

    class JavaScriptInterface {

        @JavascriptInterface
        public void clickOnAndroid(final String id, final String uri) {
            // Ignores taps that come within 500 ms of the last accepted one.
            if (System.currentTimeMillis() - mLastClickImageTimeMills > 500) {
                mLastClickImageTimeMills = System.currentTimeMillis();
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The current bean and the tapped image id are passed on so the viewer can
                        // open on that image.
                        NewsImageDisplayActivity.launch((Activity) itemView.getContext(), mNewsDetailInfoBean, id);
                    }
                });
            }
        }

        @JavascriptInterface
        public void getByBodyHeight(final int height) {
            Toast.makeText(itemView.getContext(), "getByBodyHeight" + height, Toast.LENGTH_SHORT).show();
            // Bridge methods are called off the main thread, so the layout change is posted to the
            // view's thread.
            mWebView.post( new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
                    // The reported height is multiplied by four; for example, 500 becomes 2000.
                    params.height = height*4;
                    mWebView.setLayoutParams(params);
                }
            } );


        }
    }

    public AdvancedWebView getWebView() {
        return mWebView;
    }
}
