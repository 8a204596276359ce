/*
 * Public entry point that starts and stops one background WalkRunnable and gives it the pets and
 * Bluetooth addresses to work on. Walk, location and scan requests rewrite the shared lists, then
 * switch the matching flag on the runnable, which wakes its loop. The walk calls also inform the
 * server through HardwareController, and startWalk stores the polling and upload intervals the
 * server returns. The scan calls and isConnectingHardwareBluetooth need start() to have been
 * called first, because they use mWalkRunnable directly.
 */
package callara.client.android.library.hardware;

import android.content.Context;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.HardwareWalkTimeIntervalBean;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton. It owns the pet and address lists that WalkRunnable reads through the
 * callback. The callback returns a snapshot of the pet list taken under its lock and the live address
 * list, and WalkRunnable copies them before iterating.
 */
public class HardwareManager {
	/**
	 * This is null while stopped, and isRunning depends only on that.
	 */
	private WalkRunnable      mWalkRunnable;
	
	/**
	 * Every write in this class is made while holding this list's own monitor.
	 */
	private final List<Long> updatePets = new ArrayList<>();
	
	private final List<String> scanBluetoothDeviceAddrs = new ArrayList<>();
	
	/**
	 * Both intervals are in seconds. A value of zero makes WalkRunnable use its defaults of a 10 s
	 * wait and a 60 s upload period.
	 */
	private int timeInterVal = 0;
	private int uploadTimeInterVal = 0;
	
	public void setTimeInterVal(int timeInterVal) {
		this.timeInterVal = timeInterVal;
	}
	
	public int getTimeInterVal() {
		return this.timeInterVal;
	}
	
	public void setUploadTimeInterVal(int uploadTimeInterVal) {
		this.uploadTimeInterVal = uploadTimeInterVal;
	}
	
	public int getUploadTimeInterVal() {
		return this.uploadTimeInterVal;
	}
	
	private WalkRunnable.HardwareManagerCallback mHardwareManagerCallback = new WalkRunnable.HardwareManagerCallback() {
		@Override
		public List<Long> getUpdatePets() {
			synchronized (updatePets) {
				// A copy is taken under the lock, so the caller can iterate it while other threads
				// change the list.
				return new ArrayList<>(updatePets);
			}
		}

		@Override
		public List<String> getScanBluetoothDeviceAddrs() {
			return scanBluetoothDeviceAddrs;
		}		
	};
	
	/**
	 * The holder idiom creates the instance lazily on first getInstance, and class initialization
	 * makes that creation thread-safe.
	 */
	private static class SingletonHolder {
		public static final HardwareManager INSTANCE = new HardwareManager();
	}

	private HardwareManager() {
	}
	
	public static HardwareManager getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	public void start(Context context) {
		if (!isRunning()) {
			// Each start creates a fresh runnable and submits it to the executor.
			mWalkRunnable = new WalkRunnable(context, mHardwareManagerCallback);
			mWalkRunnable.start();
		}
	}
	
	public void stop() {
		if (mWalkRunnable != null) {
			mWalkRunnable.stop();
			// Clearing the field lets a later start create a new runnable, while the stopped one
			// leaves its loop.
			mWalkRunnable = null;
		}
	}
	
	public boolean isRunning() {
		return mWalkRunnable != null;
	}
	
	public void startLocation(long petId) {
		if (mWalkRunnable != null) {
			synchronized (updatePets) {
				// startLocation replaces the whole list with the single pet given.
				updatePets.clear();
				updatePets.add(petId);
			}
			mWalkRunnable.startUpdatePetLocation();
		}
	}
	
	public void stopLocation() {
		if (mWalkRunnable != null) {
			mWalkRunnable.stopUpdatePetLocation();
			synchronized (updatePets) {
				updatePets.clear();
			}
		}
	}
	
	public void startWalk(List<Long> petIds) {
		if (mWalkRunnable != null) {
			synchronized (updatePets) {
				updatePets.clear();
				if (petIds != null) {
					updatePets.addAll(petIds);
				}
			}
			final Account account = AccountManager.getInstance().getLoginAccount();
			// The server's intervals are stored only when both are positive. For example,
			// timeInterval 5 and uploadTimeInterval 30 make the loop wait 5000 ms between passes
			// and upload at most every 30000 ms. On completion, restoreFence is requested for the
			// same pets.
			HardwareController.getInstance().openWalk(account, new ArrayList<>(updatePets), new Listener<HardwareWalkTimeIntervalBean>(){

				@Override
				public void onComplete(Controller controller) {
					HardwareController.getInstance().restoreFence(account, new ArrayList<>(updatePets), null);
				}

				@Override
				public void onNext(Controller controller, HardwareWalkTimeIntervalBean result, Object... otherResults) {
					if (result != null &&result.timeInterval > 0
							&&result.uploadTimeInterval > 0) {
						HardwareManager.getInstance().setTimeInterVal(result.timeInterval);
						HardwareManager.getInstance().setUploadTimeInterVal(result.uploadTimeInterval);
					}
				}
				
			});
			// Both flags are turned on, and each call wakes the loop.
			mWalkRunnable.startUploadMyLocation();
			mWalkRunnable.startUpdatePetLocation();
		}
	}
	
	public void stopWalk(List<Long> petIds) {
		if (mWalkRunnable != null) {
			Account account = AccountManager.getInstance().getLoginAccount();
			// closeWalk is sent the caller's ids, not the stored list.
			HardwareController.getInstance().closeWalk(account, petIds, null);
			mWalkRunnable.stopUploadMyLocation();
			mWalkRunnable.stopUpdatePetLocation();
			synchronized (updatePets) {
				updatePets.clear();
			}
		}
	}
	
	public List<Long> getUpdatePets() {
		// This returns the live list rather than a copy.
		return updatePets;
	}
	
	public void startScanBluetoothDevice(List<String> deviceAddrs) {
		// The list of addresses is replaced. On its next pass the runnable connects to these
		// addresses and disconnects any device not among them.
		scanBluetoothDeviceAddrs.clear();
		if (deviceAddrs != null) {
			scanBluetoothDeviceAddrs.addAll(deviceAddrs);
		}
		mWalkRunnable.startScanBluetooth();
	}
	
	public void stopScanBluetoothDevice() {
		// The runnable disconnects every device before this list is emptied.
		mWalkRunnable.stopScanBluetooth();
		scanBluetoothDeviceAddrs.clear();
	}
	
	public boolean isConnectingHardwareBluetooth(String address) {
		return mWalkRunnable.isConnectingHardwareBluetooth(address);
	}
	
	public boolean isAllBluetoothConnected() {
		// This reports false when no runnable is running.
		return mWalkRunnable != null ? mWalkRunnable.isAllBluetoothConnected() : false;
	}
	
	public boolean isScanBluetooth() {
		return mWalkRunnable != null ? mWalkRunnable.isScanBluetooth() : false;
	}
}
