package callara.client.android.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.Helper;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

/**
 * Base for app activities: forces portrait, tracks visibility, reports page views to analytics and
 * calls onCheckData on resume and when the network comes back.
 */
public abstract class BaseActivity extends FragmentActivity {

	private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	private NetworkBroadcastReceiver mNetworkBroadcastReceiver;

	private boolean mCalledOnPostCreate;
	private boolean isVisible;

	private boolean mLastNetworkStatus;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Baseline for the receiver, so only a change to available after this point triggers
		// onCheckData.
		mLastNetworkStatus = NetworkUtils.isNetworkAvailable(getContext());
		// Removed again in onDestroy.
		ActivitiesHelper.getInstance().addActivity(this);
	}
	
	private void registerNetworkReceiver() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(CONNECTIVITY_CHANGE_ACTION);
			filter.setPriority(1000);
			// A new receiver is registered on each onResume and unregistered in onPause.
			mNetworkBroadcastReceiver = new NetworkBroadcastReceiver();
			registerReceiver(mNetworkBroadcastReceiver, filter);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        // onPostCreate runs once per instance, at the first onStart after onCreate.
        if(!mCalledOnPostCreate) {
            mCalledOnPostCreate = true;
            onPostCreate();
        }
	}
	
	protected void onPostCreate() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);
		onCheckData();
		registerNetworkReceiver();
	}
	
	public boolean isVisible() {
		return isVisible;
	}

	protected void onCheckData() {
		
	}

	public void checkData() {onCheckData();};

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
		KeyBoardUtils.hideSoftInput(this);
		try {
			// Throws if registration failed or never happened; ignored here.
			unregisterReceiver(mNetworkBroadcastReceiver);
		} catch(Exception e) {
			
		}
	}

	@Override
	public void finish() {
		KeyBoardUtils.hideSoftInput(this);
		super.finish();
		// Runs only through finish(), after super.finish(); not when the system destroys the
		// activity by other means.
		onRelease();
	}
	
	protected void onRelease() {
		
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivitiesHelper.getInstance().removeActivity(this);
	}

	public boolean isDestroyedActivity() {
		return Helper.isDestroyedActivity(this);
	}

	protected Context getContext() {
		// Application context, not this activity; use getActivity() for anything that needs an
		// activity.
		return this.getApplicationContext();
	}

	protected Activity getActivity() {
		return this;
	}

	public void runOnUiThread(Runnable action, long delayMillis) {
		// Null actions are ignored.
		if(action != null) {
			MainThreadExecutor.getInstance().executeDelayed(action, delayMillis);
		}
	}

	public void runOnBackgroundThread(Runnable action) {
		if(action != null) {
			AsyncQueueExecutor.getInstance().execute(action);
		}
	}

	public void runOnBackgroundThread(Runnable action, long delayMillis) {
		if(action != null) {
			AsyncQueueExecutor.getInstance().executeDelayed(action, delayMillis);
		}
	}
	
	public void runOnAsyncThread(Runnable action) {
		if(action != null) {
			AsyncExecutor.getInstance().execute(action);
		}
	}

	public void runOnAsyncThread(Runnable action, long delayMillis) {
		if(action != null) {
			AsyncExecutor.getInstance().executeDelayed(action, delayMillis);
		}
	}
	
	public Account getLoginAccount() {
		return AccountManager.getInstance().getLoginAccount();
	}
	
	public String getActivityKey() {
		return null;
	}

	private class NetworkBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(!TextUtils.equals(intent.getAction(), CONNECTIVITY_CHANGE_ACTION)) {
				return;
			}

			boolean currentNetworkStatus = NetworkUtils.isNetworkAvailable(getContext());
			// Only an unavailable-to-available change triggers onCheckData; the status is stored
			// either way.
			if(!mLastNetworkStatus && currentNetworkStatus) {
				onCheckData();
			}
			mLastNetworkStatus = currentNetworkStatus;
		}
	}
}
