/*
 * Routes URI-style commands from a WebView page to four nested handler groups, "sns" for sharing,
 * "user" for account info, "shop" for request signing and "pay" for payment, through a
 * CommandRouter built with a UriDriver. The outer object keeps weak references to the activity and
 * the WebView, so handlers can show UI and call back into the page without keeping either alive.
 * Each use first checks whether the reference still resolves. Sharing keeps the share sheet it
 * opened in a shared field, which onBackPressed and the next share command dismiss. Results go
 * back to the page as "javascript:callback(...)" URLs loaded on the main thread.
 */
package callara.client.android.petstar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.webkit.WebView;

import com.imasson.commandrouter.CommandHandler;
import com.imasson.commandrouter.CommandRouter;
import com.imasson.commandrouter.CommandRouterBuilder;
import com.imasson.commandrouter.annotation.CommandAlias;
import com.imasson.commandrouter.annotation.HandlerAlias;
import com.imasson.commandrouter.annotation.ParamAlias;
import com.imasson.commandrouter.driver.UriDriver;
import com.minevio.pay.lib.PayHandler;

import callara.client.android.jni.NativeLibUtil;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.PrepaymentBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.PayController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.AESHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;
import callara.client.android.utils.java.Base64;
import callara.client.android.utils.java.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class WebViewYourPetCommandHandlers implements CommandHandlers {

    /**
     * Weak, so a routed command or a late async callback does not keep the WebView alive; get()
     * can return null once it has been collected.
     */
    private WeakReference<WebView> mWebViewRef;
    /**
     * Weak for the same reason; the activity supplies the fragment manager for the share sheet,
     * the third-party share module, the toast context and the payment context.
     */
    private WeakReference<PetstarActivity> mActivityRef;
    /**
     * Built once in the constructor; every executeCommand call goes through it.
     */
    private CommandRouter mCommandRouter;
    /**
     * The share sheet this object last opened, or null. A new share command replaces it, and
     * back-press dismissal clears it.
     */
    private ActionShareView mActionShareView;
    /**
     * Static, so one value is shared by every instance. It is set to System.nanoTime() just before
     * each payment starts, so each payment call carries a new key.
     */
    private static long sLastPayKey;
    /**
     * Game icon used only by the "share" command. When it is empty, the bundled logo path is used
     * instead.
     */
    private String mGameIcon;
    /**
     * Game name put into the share text of the "share" command.
     */
    private String mGameName;

    public WebViewYourPetCommandHandlers(PetstarActivity activity, WebView webView,String gameIcon,String gameName) {
        mGameIcon = gameIcon;
        mGameName = gameName;
        mActivityRef = new WeakReference(activity);
        mWebViewRef = new WeakReference(webView);
        // Registers one instance of each handler group plus the library's general value
        // converters. Commands whose alias matches none of these groups are left to the router.
        mCommandRouter = new CommandRouterBuilder()
                .setDriver(new UriDriver())
                .addCommandHandler(new SNSUriCommandHandler())
                .addCommandHandler(new UserCommandHandler())
                .addCommandHandler(new ShopCommandHandler())
                .addCommandHandler(new PayUriCommandHandler())
                .addGeneralValueConverters()
                .build();
    }

    @Override
    public boolean executeCommand(String commandUrl) {
        // Passes a null data holder; none of the handler methods here read their dataHolder
        // argument. The router's result is returned as is.
        return mCommandRouter.executeCommand(null, commandUrl);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when a visible share sheet was closed, so the caller can consume the
        // back press. Otherwise it returns false and the back press falls through to default
        // handling.
        boolean flag = false;
        if (mActionShareView != null && mActionShareView.isShowing()) {
            mActionShareView.dismiss();
            mActionShareView = null;
            flag = true;
        }
        return flag;
    }

    /**
     * "share" builds its text from the game name and icon given to the constructor and links to
     * the WebView's current URL. "shareNew" takes its title, content, icon and link from the
     * command parameters.
     */
    @HandlerAlias("sns")
    public class SNSUriCommandHandler extends CommandHandler {
        @CommandAlias("share")
        public void share(Object dataHolder,@ParamAlias("content") String content) {
            showShareView(content);
        }

        @CommandAlias("shareNew")
        public void shareNew(Object dataHolder,@ParamAlias("title") String title,@ParamAlias("content") String content,@ParamAlias("icon") String icon,@ParamAlias("url") String url) {
            showShareView(title,content,icon,url);
        }

        private void showShareView(final String content) {
            if (mActivityRef != null && mActivityRef.get() != null) {
                // Closes any sheet that is still showing, so only one is on screen. A sheet that
                // exists but is no longer showing is simply overwritten.
                if (mActionShareView != null && mActionShareView.isShowing()) {
                    mActionShareView.dismiss();
                    mActionShareView = null;
                }
                // The sheet is shown first, and the click listener is attached after show()
                // returns. If the activity is gone, nothing is shown and the command is dropped.
                mActionShareView = ActionShareView.createBuilder(mActivityRef.get(), mActivityRef.get().getSupportFragmentManager())
                        .setCancelableOnTouchOutside(true)
                        .show();
                mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
                    @Override
                    public void onItemClick(int position) {
                        super.onItemClick(position);
                        downloadPicAndShare(content,position);
                    }
                });
            }
        }

        private void showShareView(final String title,final String content,final String icon,final String url) {
            if (mActivityRef != null && mActivityRef.get() != null) {
                if (mActionShareView != null && mActionShareView.isShowing()) {
                    mActionShareView.dismiss();
                    mActionShareView = null;
                }
                mActionShareView = ActionShareView.createBuilder(mActivityRef.get(), mActivityRef.get().getSupportFragmentManager())
                        .setCancelableOnTouchOutside(true)
                        .show();
                mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
                    @Override
                    public void onItemClick(int position) {
                        downloadPicAndShare(title,content,icon,url,position);
                    }
                });
            }
        }

        private void downloadPicAndShare(String content,int position) {
            // Positions 0, 3 and 4 (Weibo, WeChat friend and WeChat Moments, per the case comments
            // in shareTo) get a local image file. The game icon is downloaded and its path passed
            // on, or the bundled logo is used if the download fails or no icon is set. Positions 1
            // and 2 (QQ and QZone) get null here, because those branches pass the icon itself.
            // Example: position 3 with an empty mGameIcon calls shareTo(content, LOGO_IMAGE_PATH,
            // 3).
            if (position == 0 || position == 4 || position == 3 ) {//新浪微博和微信分享需要下载网络图片
                if (!TextUtils.isEmpty(mGameIcon)) {
                    Account account = AccountManager.getInstance().getLoginAccount();
                    BusinessControllers.getInstance().downloadPic(account, mGameIcon, new Listener<File>() {

                        @Override
                        public void onNext(Controller controller, File resultObject, Object... replaceables) {
                            shareTo(content,resultObject.getPath(),position);
                        }

                        @Override
                        public void onError(Controller controller, ClientException exception) {
                            shareTo(content,ThirdShareModule.LOGO_IMAGE_PATH,position);
                        }
                    });
                } else {
                    shareTo(content,ThirdShareModule.LOGO_IMAGE_PATH,position);
                }
            }else {
                shareTo(content,null,position);
            }
        }

        private void downloadPicAndShare(String title,String content,String icon,String url,int position) {
            // Unlike the single-content variant, only positions 3 and 4 download the icon.
            // Position 0 (Weibo) therefore reaches shareTo with a null picture file.
            if (position == 4 || position == 3) {
                if (!TextUtils.isEmpty(icon)) {
                    Account account = AccountManager.getInstance().getLoginAccount();
                    BusinessControllers.getInstance().downloadPic(account, icon, new Listener<File>() {
                        @Override
                        public void onNext(Controller controller, File resultObject, Object... replaceables) {
                            shareTo(title,content,icon,resultObject.getPath(),url,position);
                        }

                        @Override
                        public void onError(Controller controller, ClientException exception) {
                            shareTo(title,content,icon,ThirdShareModule.LOGO_IMAGE_PATH,url,position);
                        }
                    });
                } else {
                    shareTo(title,content,icon,ThirdShareModule.LOGO_IMAGE_PATH,url,position);
                }
            }else {
                shareTo(title,content,icon,null,url,position);
            }
        }

        private void shareTo(String title,String content,String icon,String pictureFile,String url,int position) {
            // Every branch builds its link from url, so with no url nothing is shared and no toast
            // appears.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            String topic = "";
            // topic is a fixed default phrase when title is empty, and otherwise a fixed prefix
            // followed by title. Only the QQ and WeChat-friend branches use it.
            if (TextUtils.isEmpty(title)) {
                topic = "来自有宠的分享";
            } else {
                topic = "我分享了有宠的" + title;
            }
            if (mActivityRef != null && mActivityRef.get() != null) {
                if (position == 0) {//新浪微博
                    StringBuilder weiboContentSb = new StringBuilder();
                    // Weibo gets one text: the prefix and title, then content cut by
                    // EditTextUtil.limitString to 80 characters inside curly quotes, then the link
                    // built from url with the Weibo share constant, then a trailing mention.
                    weiboContentSb.append("我分享了有宠的").append(title)
                            .append("\u201c").append(EditTextUtil.limitString(content, 80, false)).append("\u201d")
                            .append(" ").append(WebUrlConfig.getShareFromUrl(url, WebUrlConfig.SHARE_FROM_WEIBO))
                            .append(" @有宠官方微博");
                    mActivityRef.get().getThirdShareModule().shareToWeibo(weiboContentSb.toString(),pictureFile,new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(mActivityRef.get(),"分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable b) {
                            ToastUtils.show(mActivityRef.get(),"分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {
                        }
                    });
                } else if (position == 1) {//qq
                    // QQ receives the icon value itself, or the logo path when icon is empty. The
                    // next boolean argument is true exactly in that empty-icon case.
                    mActivityRef.get().getThirdShareModule().shareToQQ(topic,content,TextUtils.isEmpty(icon)?ThirdShareModule.LOGO_IMAGE_PATH:icon,WebUrlConfig.getShareFromUrl(url,WebUrlConfig.SHARE_FROM_QQ),TextUtils.isEmpty(icon),new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(mActivityRef.get(),"分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable b) {
                            ToastUtils.show(mActivityRef.get(),"分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                } else if (position == 2) {//qq空间
                    StringBuilder weiboContentSb = new StringBuilder();
                    weiboContentSb.append("我分享了有宠的").append(title)
                            .append("\u201c").append(EditTextUtil.limitString(content, 80, false)).append("\u201d");
                    // The QZone title is a single space. The summary is the same prefix, title and
                    // quoted 80-character content as the Weibo text, but with no link appended.
                    mActivityRef.get().getThirdShareModule().shareToQZone(" ",weiboContentSb.toString(),TextUtils.isEmpty(icon)?ThirdShareModule.LOGO_IMAGE_PATH:icon,WebUrlConfig.getShareFromUrl(url,WebUrlConfig.SHARE_FROM_QZONE),TextUtils.isEmpty(icon),new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(mActivityRef.get(),"分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable b) {
                            ToastUtils.show(mActivityRef.get(),"分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                } else if (position == 3) {//微信好友
                    // WeChat friend gets the topic as title and the full content. pictureFile is
                    // the downloaded icon path, or the logo path if the download failed or icon
                    // was empty. The trailing 4 is the same value the Moments branch passes.
                    mActivityRef.get().getThirdShareModule().shareToWechat(topic,content,pictureFile,WebUrlConfig.getShareFromUrl(url,WebUrlConfig.SHARE_FROM_WECHAT), 4,new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(mActivityRef.get(),"分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable b) {
                            ToastUtils.show(mActivityRef.get(),"分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {
                        }
                    });
                } else if (position == 4) {//微信朋友圈
                    StringBuilder weiboContentSb = new StringBuilder();
                    weiboContentSb.append("我分享了有宠的").append(title)
                            .append("\u201c").append(EditTextUtil.limitString(content, 80, false)).append("\u201d");
                    // Moments uses the quoted, truncated text as the title and a single space as
                    // the description.
                    mActivityRef.get().getThirdShareModule().shareToWechatMoments(weiboContentSb.toString()," ",pictureFile,WebUrlConfig.getShareFromUrl(url,WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4,new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(mActivityRef.get(),"分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable b) {
                            ToastUtils.show(mActivityRef.get(),"分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                }
            }
        }

        private void shareTo(String content,String pictureFile, int position) {
            // Both references must still resolve, because every link here is built from the
            // WebView's current URL rather than a command parameter.
            if (mWebViewRef.get() != null && mActivityRef.get() != null) {
                if (position == 0) {//新浪微博
                    // Weibo text here is the game name, then content in curly quotes with no
                    // length limit, then the link, then the mention.
                    mActivityRef.get().getThirdShareModule().shareToWeibo(mGameName + "\u201c"+content+"\u201d "+ WebUrlConfig.getShareFromUrl(mWebViewRef.get().getUrl(), WebUrlConfig.SHARE_FROM_WEIBO) + " @有宠官方微博",pictureFile,new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(mActivityRef.get(),"分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable b) {
                            ToastUtils.show(mActivityRef.get(),"分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                } else if (position == 1) {//qq
                    // Only the QQ branch builds a topic on this path, from a fixed prefix and the
                    // game name.
                    String topic = "我分享了有宠的小游戏："+mGameName;
                    mActivityRef.get().getThirdShareModule().shareToQQ(topic,content,TextUtils.isEmpty(mGameIcon)?ThirdShareModule.LOGO_IMAGE_PATH:mGameIcon,WebUrlConfig.getShareFromUrl(mWebViewRef.get().getUrl(), WebUrlConfig.SHARE_FROM_QQ),TextUtils.isEmpty(mGameIcon),new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(mActivityRef.get(),"分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable b) {
                            ToastUtils.show(mActivityRef.get(),"分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                } else if (position == 2) {//qq空间
                    // The QZone title here is an empty string, where the "shareNew" path passes a
                    // single space. The content goes unchanged into the summary.
                    mActivityRef.get().getThirdShareModule().shareToQZone("",content,TextUtils.isEmpty(mGameIcon)?ThirdShareModule.LOGO_IMAGE_PATH:mGameIcon,WebUrlConfig.getShareFromUrl(mWebViewRef.get().getUrl(), WebUrlConfig.SHARE_FROM_QZONE),TextUtils.isEmpty(mGameIcon),new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(mActivityRef.get(),"分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable b) {
                            ToastUtils.show(mActivityRef.get(),"分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                } else if (position == 3) {//微信好友
                    // WeChat friend uses the game name as the title and content as the
                    // description.
                    mActivityRef.get().getThirdShareModule().shareToWechat(mGameName,content,pictureFile,WebUrlConfig.getShareFromUrl(mWebViewRef.get().getUrl(), WebUrlConfig.SHARE_FROM_WECHAT), 4,new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(mActivityRef.get(),"分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable b) {
                            ToastUtils.show(mActivityRef.get(),"分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                } else if (position == 4) {//微信朋友圈
                    // Moments uses content as the title and an empty description.
                    mActivityRef.get().getThirdShareModule().shareToWechatMoments(content,"",pictureFile,WebUrlConfig.getShareFromUrl(mWebViewRef.get().getUrl(), WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4,new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(mActivityRef.get(),"分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable b) {
                            ToastUtils.show(mActivityRef.get(),"分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                }
            }
        }
    }


    @HandlerAlias("pay")
    public class PayUriCommandHandler extends CommandHandler {
        @CommandAlias("send")
        public void send(Object dataHolder,@ParamAlias("type")final String way,@ParamAlias("outTradeId") String outTradeId,@ParamAlias("redirectUrl")final String redirectUrl) {
            Account account = AccountManager.getInstance().getLoginAccount();
            PayController.getInstance().prepayment(account, outTradeId, new Listener<PrepaymentBean>() {
                @Override
                public void onNext(Controller controller, PrepaymentBean resultObject, Object... replaceables) {
                    // Stored in a static field on WebUrlConfig before payment starts, not passed
                    // into the pay call.
                    WebUrlConfig.sPayResultUrl = redirectUrl;
                    sLastPayKey = System.nanoTime();
                    // The page's "type" value is passed as both the fourth and fifth arguments.
                    // The context is read from the weak reference when the prepayment returns, not
                    // when the command arrived.
                    PayHandler.getInstance().pay(mActivityRef.get(), sLastPayKey, resultObject.tokenId, way, way, "WECHAT_APP_ID_PLACEHOLDER");
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    ToastUtils.show(mActivityRef.get(),exception.getDetail());
                }
            });
        }
    }

    @HandlerAlias("user")
    public class UserCommandHandler extends CommandHandler {
        @CommandAlias("info")
        public void info(Object dataHolder,@ParamAlias("callback") String callback) {
            userInfo(callback);
        }

        protected void userInfo(final String callback) {
            final Account account = AccountManager.getInstance().getLoginAccount();
            // The JSON is built only in onNext, that is, after the avatar image has been
            // downloaded. No onError is overridden here.
            BusinessControllers.getInstance().downloadPic(account, ImageDisplayer.getS100PicUrl(account.getAvatar()), new Listener<File>() {

                @Override
                public void onNext(Controller controller, final File resultObject, Object... replaceables) {
                    // Decoding and re-encoding the image runs on AsyncExecutor. Only the final
                    // loadUrl is posted back to the main thread, because WebView methods must be
                    // called on the UI thread.
                    AsyncExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                final String name = account.getNickName();
                                final String icon = account.getAvatar();
                                jsonObject.put("name", name);
                                // icon and base64Icon are added only when the avatar value is
                                // non-empty. name is put in every case.
                                if (!TextUtils.isEmpty(icon)) {
                                    jsonObject.put("icon", icon);

                                    Bitmap bm = null;
                                    try{
                                        bm = BitmapFactory.decodeFile(resultObject.getAbsolutePath());
                                        if (bm != null) {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            // JPEG at quality 100. Closing a ByteArrayOutputStream
                                            // does not discard its buffer, so toByteArray after
                                            // closeQuietly still returns the image bytes.
                                            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                            IOUtils.closeQuietly(baos);
                                            // NO_WRAP keeps the base64 text on one line, so it can
                                            // sit inside a JSON string within a javascript: URL.
                                            String base64Icon = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                                            if (!TextUtils.isEmpty(base64Icon)) {
                                                jsonObject.put("base64Icon", base64Icon);
                                            }
                                        }
                                    }catch (Exception e) {
                                    } finally {
                                        if (bm != null) {
                                            // Frees the decoded pixels as soon as encoding is
                                            // done, whether or not it succeeded.
                                            bm.recycle();
                                        }
                                        System.gc();
                                    }
                                }

                                // Example: callback "onUser" with nickname "Tom" and no avatar
                                // gives javascript:onUser({"name":"Tom"}).
                                final String call = "javascript:" + callback + "(" + jsonObject.toString() + ")";
                                MainThreadExecutor.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The WebView may have been collected while the download
                                        // and encoding ran; in that case the result is dropped.
                                        if (mWebViewRef.get() != null) {
                                            mWebViewRef.get().loadUrl(call);
                                        }
                                    }
                                });
                            } catch (JSONException e) {

                            }
                        }
                    });
                }

            });

        }
    }

    @HandlerAlias("shop")
    public class ShopCommandHandler extends CommandHandler {
        @CommandAlias("encrypt")
        public void encrypt(Object dataHolder,@ParamAlias("input") String input,@ParamAlias("func") String callback) {
            String encryptUrl = calculateSign(input);
            if (mWebViewRef != null && mWebViewRef.get() != null) {
                // The result is wrapped in double quotes as a single string argument. Example:
                // callback "cb" with result "a=1&sign=x" loads javascript:cb("a=1&sign=x").
                final String call = "javascript:" + callback + "(\"" + encryptUrl + "\")";
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mWebViewRef.get().loadUrl(call);
                    }
                });
            }
        }

        /**
         * Two maps are filled together. The TreeMap holds deviceId, the common parameters and the
         * input pairs, sorted by key, and is what gets encrypted and hashed. The LinkedHashMap
         * keeps insertion order, omits deviceId and gets sign appended last; it becomes the
         * returned query. Example: input "a=1&b=" signs
         * "a=1&b=&deviceId=…&packetId=…&plat=…&sessionKey=…&t=…&version=…" and returns
         * "version=…&plat=…&packetId=…&sessionKey=…&t=…&a=1&b=&sign=…".
         */
        private String calculateSign(String url){
            // Millisecond timestamp, put in both maps as "t".
            long t = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            try {
                Map<String,String> signMap = new LinkedHashMap<>();
                Map<String,String> map = new TreeMap<>();
                // deviceId only enters the sorted map, so it affects the sign but is not part of
                // the returned query.
                String header = String.valueOf(BaseApplication.app.getInstallationId());
                String version = String.valueOf(BaseApplication.VERSIONCODE);
                int plat = BaseApplication.PLAT_ID;
                String platString = String.valueOf(plat);
                int packetId = BaseApplication.PACKET_ID;
                String packetIdString = String.valueOf(packetId);
                String sessionKey = AccountManager.getInstance().getLoginAccount().getSessionKey();
                String t_s = String.valueOf(t);
                map.put("deviceId", header);
                map.put("version", version);
                map.put("plat", platString);
                map.put("packetId", packetIdString);
                map.put("sessionKey", sessionKey);
                map.put("t", t_s);
                signMap.put("version", version);
                signMap.put("plat", platString);
                signMap.put("packetId", packetIdString);
                signMap.put("sessionKey", sessionKey);
                signMap.put("t", t_s);

                if (!TextUtils.isEmpty(url)) {
                    // An input key that matches a common key replaces its value in both maps. In
                    // the LinkedHashMap the key keeps its original position.
                    String[] nextStrings = url.split("&");
                    String key = null;
                    String[] keyValueStrings;
                    for(String str:nextStrings) {
                        // Only the text before the second '=' is kept as the value, so "k=a=b"
                        // gives "a". A segment with no '=' gets an empty value.
                        keyValueStrings = str.split("=");
                        key = keyValueStrings[0];
                        String value = keyValueStrings.length >= 2 ? keyValueStrings[1] : "";
                        map.put(key, value);
                        signMap.put(key, value);
                    }
                }

                // sorted parameters joined as key=value pairs
                Set<String> keySet = map.keySet();
                for (String key : keySet) {
                    String value = map.get(key);
                    sb.append(key).append("=").append(value).append("&");
                }
                // Drops the trailing '&'. The six common keys are always present, so the builder
                // is never empty at this point.
                sb.deleteCharAt(sb.length() - 1);
                String nextSign = sb.toString();

                Context context = BaseApplication.app.getApplicationContext();
                // Reads signature info for the fixed package name. A missing package throws
                // NameNotFoundException, which the catch below turns into returning the input
                // unchanged.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("yourpet.client.android", PackageManager.GET_SIGNATURES);
                NativeLibUtil nativeLibUtil = new NativeLibUtil();
                // Key bytes come from the native ccc call, given the context and that package
                // info.
                byte[] ccc = nativeLibUtil.ccc(context, packageInfo).getBytes();
                // The sorted string is AES-encrypted with those bytes and the result encoded as
                // single-line base64. The MD5 of that base64 text becomes the "sign" value.
                byte[] bytes= AESHelper.encrypt(nextSign.getBytes(), ccc);
                String response = Base64.encodeToString(bytes, Base64.NO_WRAP);
                String md5 = MD5.md5(response);
                signMap.put("sign", md5);

                StringBuilder sbs = new StringBuilder();
                for (String cmbMapKey : signMap.keySet()) {
                    // Keys and values are form-encoded here with the single-argument
                    // URLEncoder.encode. The sign was computed from the raw, unencoded values.
                    sbs.append(URLEncoder.encode(cmbMapKey)).append("=").append(URLEncoder.encode(signMap.get(cmbMapKey))).append("&");
                }
                sbs.deleteCharAt(sbs.length() - 1);
                url = sbs.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return url;
        }
    }

}
