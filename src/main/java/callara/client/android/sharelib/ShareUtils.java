package callara.client.android.sharelib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

/**
 * Share and sign-in calls of the share platforms (Weibo, QQ, QZone, WeChat, WeChat Moments) through
 * ShareSDK. Results are delivered on the main thread.
 */
public class ShareUtils {

    public static final String PLATFORM_WEIBO = "SinaWeibo";
    public static final String PLATFORM_QQ = "QQ";
    public static final String PLATFORM_QZONE = "QZone";
    public static final String PLATFORM_WECHAT = "Wechat";
    public static final String PLATFORM_WECHAT_MOMENTS = "WechatMoments";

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

    public static boolean isWechatInstalled() {
        return ShareSDK.getPlatform(PLATFORM_WECHAT).isClientValid();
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
