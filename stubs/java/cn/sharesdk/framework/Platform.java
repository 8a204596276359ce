// Stand-in for ShareSDK (see ShareSDK): a share platform. As on a phone without the platform's app, it refuses every
// share, sign-in and profile request: the listener hears an error on the main thread, and the log tells what was asked;
// the share it was last handed is kept (lastShare), as the platform's app would have shown it.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Platform {
    static final int ACTION_AUTHORIZING = 1;
    static final int ACTION_USER_INFOR = 8;
    static final int ACTION_SHARE = 9;

    private final String mName;
    private PlatformActionListener mListener;
    private ShareParams mLastShare;

    Platform(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** No sign-in is ever saved. */
    public boolean isAuthValid() {
        return false;
    }

    /** The platform's app is not installed. */
    public boolean isClientValid() {
        return false;
    }

    public PlatformDb getDb() {
        return new PlatformDb();
    }

    public void removeAccount(boolean removeCookie) {
    }

    public void authorize() {
        refuse(ACTION_AUTHORIZING, "sign-in");
    }

    public void showUser(String account) {
        refuse(ACTION_USER_INFOR, "profile of " + (account == null ? "the signed-in user" : account));
    }

    public void share(ShareParams params) {
        mLastShare = params;
        refuse(ACTION_SHARE, "share " + params);
    }

    public ShareParams lastShare() {
        return mLastShare;
    }

    private void refuse(final int action, String asked) {
        final String message = mName + " is not installed";
        Log.w("ShareSDK", message + ": refused " + asked);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(Platform.this, action, new IllegalStateException(message));
                }
            }
        });
    }

    /** What a share carries; a platform takes those it knows. */
    public static class ShareParams {
        private String mTitle;
        private String mTitleUrl;
        private String mText;
        private String mImagePath;
        private String mImageUrl;
        private String mUrl;
        private int mShareType;

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setTitleUrl(String titleUrl) {
            mTitleUrl = titleUrl;
        }

        public void setText(String text) {
            mText = text;
        }

        public void setImagePath(String imagePath) {
            mImagePath = imagePath;
        }

        public void setImageUrl(String imageUrl) {
            mImageUrl = imageUrl;
        }

        /** The page a WeChat share links to. */
        public void setUrl(String url) {
            mUrl = url;
        }

        /** 2 a picture, 4 a web page. */
        public void setShareType(int shareType) {
            mShareType = shareType;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getTitleUrl() {
            return mTitleUrl;
        }

        public String getText() {
            return mText;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        public String toString() {
            return "title=" + mTitle + " titleUrl=" + mTitleUrl + " text=" + mText + " imagePath=" + mImagePath
                    + " imageUrl=" + mImageUrl + " url=" + mUrl + " shareType=" + mShareType;
        }
    }
}
