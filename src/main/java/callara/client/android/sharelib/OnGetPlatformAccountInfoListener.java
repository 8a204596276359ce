package callara.client.android.sharelib;

/**
 * Result of reading the signed-in user's profile on a share platform.
 */
public interface OnGetPlatformAccountInfoListener {

    void onComplete(String uid, String token, long expireTime, String nickname, int gender, String headImage,
            String location);

    void onFail();

    void onCancel();
}
