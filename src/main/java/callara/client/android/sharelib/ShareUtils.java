package callara.client.android.sharelib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

/**
 * Share and sign-in calls of the share platforms: Weibo, QQ and QZone through ShareSDK, WeChat
 * shares through the WeChat SDK. Results are delivered on the main thread.
 */
public class ShareUtils {

    public static final String PLATFORM_WEIBO = "SinaWeibo";
    public static final String PLATFORM_QQ = "QQ";
    public static final String PLATFORM_QZONE = "QZone";
    public static final String PLATFORM_WECHAT = "Wechat";
    public static final String PLATFORM_WECHAT_MOMENTS = "WechatMoments";

    private static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";
    private static final int WECHAT_THUMB_SIZE = 120;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public interface PlatformShareListener {
        void onComplete(String platformName);

        void onError(String platformName, Throwable t);

        void onCancel(String platformName);
    }

    private ShareUtils() {
    }

    /**
     * Hands the share to the platform; its answer goes to the listener.
     */
    public static void share(String platformName, Platform.ShareParams params, final PlatformShareListener listener) {
        Platform platform = ShareSDK.getPlatform(platformName);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                if (listener != null) {
                    listener.onComplete(platform.getName());
                }
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                if (listener != null) {
                    listener.onError(platform.getName(), throwable);
                }
            }

            @Override
            public void onCancel(Platform platform, int action) {
                if (listener != null) {
                    listener.onCancel(platform.getName());
                }
            }
        });
        platform.share(params);
    }

    /**
     * Shares to a WeChat chat or to Moments: shareType 2 the picture alone, 4 a web page (title,
     * text, the picture as its thumbnail, and url).
     */
    public static void shareToWechat(Context context, boolean moments, String title, String content, String imagePath,
            String url, int shareType, final PlatformShareListener listener) {
        WXMediaMessage message = new WXMediaMessage();
        if (shareType == 2) {
            WXImageObject image = new WXImageObject();
            image.setImagePath(imagePath);
            message.mediaObject = image;
        } else {
            message.mediaObject = new WXWebpageObject(url);
            message.title = title;
            message.description = content;
            Bitmap picture = imagePath == null || !new File(imagePath).isFile() ? null : BitmapFactory.decodeFile(imagePath);
            if (picture != null) {
                message.setThumbImage(Bitmap.createScaledBitmap(picture, WECHAT_THUMB_SIZE, WECHAT_THUMB_SIZE, true));
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = moments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        final String platformName = moments ? PLATFORM_WECHAT_MOMENTS : PLATFORM_WECHAT;
        // WeChat answers a share it takes in its own app; one it refuses (not installed) fails here
        final boolean sent = wechat(context).sendReq(req);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !sent) {
                    listener.onError(platformName, new IllegalStateException(platformName + " refused the share"));
                }
            }
        });
    }

    /**
     * Signs in to a platform.
     */
    public static void auth(String platformName, final OnAuthListener listener) {
        Platform platform = ShareSDK.getPlatform(platformName);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                PlatformDb db = platform.getDb();
                listener.onComplete(db.getUserId(), db.getToken(), db.getExpiresTime());
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                listener.onFail();
            }

            @Override
            public void onCancel(Platform platform, int action) {
                listener.onCancel();
            }
        });
        platform.authorize();
    }

    /**
     * Reports the platform's saved sign-in while it is valid.
     */
    public static void checkToken(String platformName, final OnCheckTokenListener listener) {
        final Platform platform = ShareSDK.getPlatform(platformName);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (platform.isAuthValid()) {
                    PlatformDb db = platform.getDb();
                    listener.onComplete(db.getUserId(), db.getToken(), db.getExpiresTime());
                } else {
                    listener.onFail();
                }
            }
        });
    }

    /**
     * Reads the signed-in user's profile on the platform (signing in first where needed).
     */
    public static void getPlatformAccountInfo(String platformName, final OnGetPlatformAccountInfoListener listener) {
        Platform platform = ShareSDK.getPlatform(platformName);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                PlatformDb db = platform.getDb();
                listener.onComplete(db.getUserId(), db.getToken(), db.getExpiresTime(), db.getUserName(),
                        "m".equals(db.getUserGender()) ? 1 : 2, db.getUserIcon(), result == null ? null : (String) result.get("location"));
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                listener.onFail();
            }

            @Override
            public void onCancel(Platform platform, int action) {
                listener.onCancel();
            }
        });
        platform.showUser(null);
    }

    /**
     * True when a sign-in to the platform is saved and valid.
     */
    public static boolean hasToken(String platformName) {
        return ShareSDK.getPlatform(platformName).isAuthValid();
    }

    /**
     * Forgets the platform's saved sign-in.
     */
    public static void removeAccount(String platformName) {
        ShareSDK.getPlatform(platformName).removeAccount(true);
    }

    public static boolean isWechatInstalled(Context context) {
        return wechat(context).isWXAppInstalled();
    }

    private static IWXAPI wechat(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true);
        api.registerApp(WECHAT_APP_ID);
        return api;
    }

    /**
     * Opens the SMS app with the number and text filled in.
     */
    public static void shareToShortMessage(Context context, String phone, String content) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", content);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
