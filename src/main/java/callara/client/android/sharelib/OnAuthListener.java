package callara.client.android.sharelib;

/**
 * Result of signing in to a share platform.
 */
public interface OnAuthListener {

    void onComplete(String uid, String token, long expireTime);

    void onFail();

    void onCancel();
}
