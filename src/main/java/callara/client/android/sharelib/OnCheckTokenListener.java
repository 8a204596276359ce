package callara.client.android.sharelib;

/**
 * Result of checking that a share platform's saved sign-in is still valid.
 */
public interface OnCheckTokenListener {

    void onComplete(String uid, String token, long expireTime);

    void onFail();
}
