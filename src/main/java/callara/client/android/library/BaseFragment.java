package callara.client.android.library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

/**
 * Base for app fragments, the counterpart of BaseActivity: onPostCreate runs once an attachment, at
 * its first onStart, onCheckData on every resume, onRelease when the fragment is detached. The root
 * view is kept, so that a fragment can return it again when its view is created anew.
 */
public abstract class BaseFragment extends Fragment {

    private boolean mCalledOnPostCreate;
    private View mRootView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
    }

    /** The view made by the last onCreateView, or null before the first one. */
    public View getRootView() {
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mCalledOnPostCreate) {
            mCalledOnPostCreate = true;
            onPostCreate();
        }
    }

    protected void onPostCreate() {
    }

    @Override
    public void onResume() {
        super.onResume();
        onCheckData();
    }

    /** Loads what the fragment shows; called on every resume. */
    protected void onCheckData() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onRelease();
        // added again (a tab's fragment shown anew), it sets up again in onPostCreate what onRelease undid
        mCalledOnPostCreate = false;
    }

    protected void onRelease() {
    }

    public Account getLoginAccount() {
        return AccountManager.getInstance().getLoginAccount();
    }

    public void runOnUiThread(Runnable action) {
        MainThreadExecutor.getInstance().execute(action);
    }

    public void runOnUiThread(Runnable action, long delayMillis) {
        MainThreadExecutor.getInstance().executeDelayed(action, delayMillis);
    }

    public void runOnBackgroundThread(Runnable action) {
        AsyncQueueExecutor.getInstance().execute(action);
    }
}
