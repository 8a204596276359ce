package callara.client.android.petstar.module;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.PetBean;
import callara.client.android.petstar.R;
import callara.client.android.sharelib.OnAuthListener;
import callara.client.android.sharelib.OnCheckTokenListener;
import callara.client.android.sharelib.OnGetPlatformAccountInfoListener;
import callara.client.android.sharelib.ShareUtils;
import cn.sharesdk.framework.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Share and sign-in on the share platforms (Weibo, QQ, QZone, WeChat, WeChat Moments, SMS) for a
 * screen that registers this module. Each share is built here from its title, text, picture and link;
 * ShareUtils hands it to the platform's SDK.
 */
public class ThirdShareModule extends BaseModule {

    /**
     * The app logo as a local image file, for shares that have no picture of their own.
     */
    public static final String LOGO_IMAGE_PATH = new File(BaseApplication.app.getFilesDir(), "share_logo.png").getPath();

    public interface GetInviteShareViewBitmapListener {
        void getInviteShareViewBitmapComplete(String petName, String inviteImagePath);

        void getInviteShareViewBitmapError();
    }

    private final ModuleManager mModuleManager;

    public ThirdShareModule(ModuleManager moduleManager) {
        mModuleManager = moduleManager;
        File logo = new File(LOGO_IMAGE_PATH);
        if (!logo.exists()) {
            Bitmap bitmap = BitmapFactory.decodeResource(BaseApplication.app.getResources(), R.drawable.ic_launcher);
            saveBitmap(bitmap, logo);
        }
    }

    public boolean checkWeiboToken() {
        return ShareUtils.hasToken(ShareUtils.PLATFORM_WEIBO);
    }

    public boolean checkQQToken() {
        return ShareUtils.hasToken(ShareUtils.PLATFORM_QQ);
    }

    public boolean checkQZoneToken() {
        return ShareUtils.hasToken(ShareUtils.PLATFORM_QZONE);
    }

    public boolean checkWechatToken() {
        return ShareUtils.hasToken(ShareUtils.PLATFORM_WECHAT);
    }

    public boolean checkWechatClientValid() {
        return ShareUtils.isWechatInstalled();
    }

    public void checkWeiboTokenExpired(OnCheckTokenListener listener) {
        ShareUtils.checkToken(ShareUtils.PLATFORM_WEIBO, listener);
    }

    public void checkQQTokenExpired(OnCheckTokenListener listener) {
        ShareUtils.checkToken(ShareUtils.PLATFORM_QQ, listener);
    }

    public void checkWechatTokenExpired(OnCheckTokenListener listener) {
        ShareUtils.checkToken(ShareUtils.PLATFORM_WECHAT, listener);
    }

    public void weiboAuth(OnAuthListener listener) {
        ShareUtils.auth(ShareUtils.PLATFORM_WEIBO, listener);
    }

    public void qqAuth(OnAuthListener listener) {
        ShareUtils.auth(ShareUtils.PLATFORM_QQ, listener);
    }

    public void qZoneAuth(OnAuthListener listener) {
        ShareUtils.auth(ShareUtils.PLATFORM_QZONE, listener);
    }

    public void wechatAuth(OnAuthListener listener) {
        ShareUtils.auth(ShareUtils.PLATFORM_WECHAT, listener);
    }

    public void clearWeiboAuth() {
        ShareUtils.removeAccount(ShareUtils.PLATFORM_WEIBO);
    }

    public void clearQQAuth() {
        ShareUtils.removeAccount(ShareUtils.PLATFORM_QQ);
    }

    public void clearWechatAuth() {
        ShareUtils.removeAccount(ShareUtils.PLATFORM_WECHAT);
    }

    public void getWeiboPlatformInfo(OnGetPlatformAccountInfoListener listener) {
        ShareUtils.getPlatformAccountInfo(ShareUtils.PLATFORM_WEIBO, listener);
    }

    public void getQQPlatformInfo(OnGetPlatformAccountInfoListener listener) {
        ShareUtils.getPlatformAccountInfo(ShareUtils.PLATFORM_QQ, listener);
    }

    public void getWeChatPlatformInfo(OnGetPlatformAccountInfoListener listener) {
        ShareUtils.getPlatformAccountInfo(ShareUtils.PLATFORM_WECHAT, listener);
    }

    /**
     * Weibo takes one text (with any link in it) and an optional local picture.
     */
    public void shareToWeibo(String content, String imagePath, ShareUtils.PlatformShareListener listener) {
        ShareUtils.share(ShareUtils.PLATFORM_WEIBO, params(null, content, imagePath, null, true), listener);
    }

    /**
     * isLocalImage tells whether image is a local file path (true) or a web URL.
     */
    public void shareToQQ(String title, String content, String image, String targetUrl, boolean isLocalImage,
            ShareUtils.PlatformShareListener listener) {
        ShareUtils.share(ShareUtils.PLATFORM_QQ, params(title, content, image, targetUrl, isLocalImage), listener);
    }

    public void shareToQZone(String title, String content, String image, String targetUrl, boolean isLocalImage,
            ShareUtils.PlatformShareListener listener) {
        ShareUtils.share(ShareUtils.PLATFORM_QZONE, params(title, content, image, targetUrl, isLocalImage), listener);
    }

    /**
     * shareType 2 shares the picture alone, 4 a web page (title, text, thumbnail and url).
     */
    public void shareToWechat(String title, String content, String imagePath, String url, int shareType,
            ShareUtils.PlatformShareListener listener) {
        ShareUtils.share(ShareUtils.PLATFORM_WECHAT, wechatParams(title, content, imagePath, url, shareType), listener);
    }

    public void shareToWechatMoments(String title, String content, String imagePath, String url, int shareType,
            ShareUtils.PlatformShareListener listener) {
        ShareUtils.share(ShareUtils.PLATFORM_WECHAT_MOMENTS, wechatParams(title, content, imagePath, url, shareType), listener);
    }

    private static Platform.ShareParams wechatParams(String title, String text, String imagePath, String url, int shareType) {
        Platform.ShareParams params = params(title, text, imagePath, null, true);
        params.setUrl(url);
        params.setShareType(shareType);
        return params;
    }

    /**
     * A share's title, text, picture (a local file, or a web address when isLocalImage is false)
     * and link.
     */
    private static Platform.ShareParams params(String title, String text, String image, String url, boolean isLocalImage) {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        if (isLocalImage) {
            params.setImagePath(image);
        } else {
            params.setImageUrl(image);
        }
        params.setTitleUrl(url);
        return params;
    }

    public void shareToShortMessage(String phone, String content) {
        ShareUtils.shareToShortMessage(mModuleManager.getActivity(), phone, content);
    }

    /**
     * Draws the "my pet joined" invite picture for the login account's first pet and saves it to a
     * file; reports the pet's name and the file.
     */
    public void getInviteShareViewBitmap(GetInviteShareViewBitmapListener listener) {
        PetBean pet = mModuleManager.getActivity().getLoginAccount().getFirstPet();
        if (pet == null) {
            listener.getInviteShareViewBitmapError();
            return;
        }
        float density = BaseApplication.app.getResources().getDisplayMetrics().density;
        Bitmap bitmap = Bitmap.createBitmap((int) (320 * density), (int) (180 * density), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BaseApplication.app.getResources().getColor(R.color.vi));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        paint.setTextSize(18 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(BaseApplication.app.getString(R.string.invite_share_pet_joined, pet.name),
                bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, paint);
        File file = new File(BaseApplication.app.getCacheDir(), "invite_share.png");
        if (saveBitmap(bitmap, file)) {
            listener.getInviteShareViewBitmapComplete(pet.name, file.getPath());
        } else {
            listener.getInviteShareViewBitmapError();
        }
    }

    private static boolean saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the picture is written; a failed close changes nothing
                }
            }
        }
    }

    @Override
    public String getModuleName() {
        return "ThirdShareModule";
    }
}
