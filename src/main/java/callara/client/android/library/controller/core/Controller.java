package callara.client.android.library.controller.core;

import callara.client.android.library.account.Account;
import callara.client.android.library.http.HttpProtocolFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One running request of a controller. Its tag marks the HTTP requests it makes, so that
 * cancelController stops them; a cancelled controller reports nothing more to its listener.
 */
public class Controller {
    private static final AtomicLong sNextId = new AtomicLong();

    private final Listener mListener;
    private final Object[] mParams;
    private final String mTag;
    private volatile boolean mCancel;

    public Controller(Account account, Listener listener, Object... params) {
        mListener = listener;
        mParams = params;
        mTag = "Controller-" + sNextId.incrementAndGet();
    }

    Listener getListener() {
        return mListener;
    }

    public Object[] getParams() {
        return mParams;
    }

    public String getTag() {
        return mTag;
    }

    public boolean isCancel() {
        return mCancel;
    }

    public void cancelController() {
        mCancel = true;
        HttpProtocolFactory.getInstance().cancelRequest(mTag);
    }
}
