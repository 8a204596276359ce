package callara.client.android.sharelib;

// Stand-in for the share platforms (Weibo, QQ, QZone, WeChat): their SDKs and app keys are not part of this
// build, so sign-in never succeeds and every share reports an error; text messages go through the phone's SMS app.

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Share and sign-in calls of the share platforms. Results are delivered on the main thread, after
 * the calling method has returned.
 */
public class ShareUtils {

    public static final String PLATFORM_WEIBO = "SinaWeibo";
    public static final String PLATFORM_QQ = "QQ";
    public static final String PLATFORM_QZONE = "QZone";
    public static final String PLATFORM_WECHAT = "Wechat";
    public static final String PLATFORM_WECHAT_MOMENTS = "WechatMoments";

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public interface PlatformShareListener {
        void onComplete(String platformName);

        void onError(String platformName, Throwable t);

        void onCancel(String platformName);
    }

    private ShareUtils() {
    }

    /**
     * Shares to a platform. Without the platform's SDK the share fails with
     * PlatformUnavailableException.
     */
    public static void share(final String platformName, final PlatformShareListener listener) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(platformName, new PlatformUnavailableException(platformName));
                }
            }
        });
    }

    /**
     * Signs in to a platform. Without the platform's SDK there is no sign-in, so it fails.
     */
    public static void auth(final OnAuthListener listener) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFail();
                }
            }
        });
    }

    /**
     * Checks a saved sign-in; there is none without the platform's SDK.
     */
    public static void checkToken(final OnCheckTokenListener listener) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFail();
                }
            }
        });
    }

    /**
     * Reads the platform profile; there is none without a sign-in.
     */
    public static void getPlatformAccountInfo(final OnGetPlatformAccountInfoListener listener) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFail();
                }
            }
        });
    }

    /**
     * True when a sign-in to the platform is saved; never, without the platform's SDK.
     */
    public static boolean hasToken(String platformName) {
        return false;
    }

    public static boolean isWechatInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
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

    public static class PlatformUnavailableException extends Exception {
        PlatformUnavailableException(String platformName) {
            super(platformName + " is not available");
        }
    }
}
