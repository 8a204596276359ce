// Stand-in for ShareSDK (see ShareSDK): a platform's saved sign-in; none is ever saved here, so every value is empty.
package cn.sharesdk.framework;

public class PlatformDb {
    public String getUserId() {
        return null;
    }

    public String getToken() {
        return null;
    }

    public long getExpiresTime() {
        return 0L;
    }

    public String getUserName() {
        return null;
    }

    /** "m" or "f". */
    public String getUserGender() {
        return null;
    }

    public String getUserIcon() {
        return null;
    }
}
