package callara.client.android.library;

import android.support.v4.app.Fragment;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;

/**
 * Base for app fragments, the counterpart of BaseActivity: onPostCreate runs once, at the first
 * onStart; onRelease runs when the fragment is detached for good.
 */
public abstract class BaseFragment extends Fragment {

    private boolean mCalledOnPostCreate;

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
    public void onDetach() {
        super.onDetach();
        onRelease();
    }

    protected void onRelease() {
    }

    public Account getLoginAccount() {
        return AccountManager.getInstance().getLoginAccount();
    }
}
