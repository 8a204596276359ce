/*
 * Runs a background polling loop that, on each pass, may request the phone's location and upload
 * it, fetch the latest pet locations from the server, and keep Bluetooth LE links open to a
 * requested set of addresses. The control methods set atomic flags and notify a shared lock
 * object, so the loop wakes early from its timed wait. The Hardware map is guarded by this
 * object's monitor, which the scan step, stopScanBluetooth and the query methods all hold. stop
 * clears the context and callback, and the loop exits once it sees them null or isRunning false.
 */
package callara.client.android.library.hardware;

import android.content.Context;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.hardware.DeviceClientLocationUpdateEvent;
import callara.client.android.library.events.hardware.DevicesInfoUpdateEvent;
import callara.client.android.library.http.bean.PetLocationListBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationManager;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.executor.AsyncExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import yourpet.client.android.corelibrary.EventBusUtil;

/* package */class WalkRunnable implements Runnable {
	/**
	 * A static zero-length array used only as a monitor, shared by all instances.
	 */
	private static final byte[]               lock                  = new byte[0];

	private final AtomicBoolean               isRunning             = new AtomicBoolean(true);
	/**
	 * Upload and pet polling start enabled, so a new runnable begins polling as soon as pets are
	 * listed; scanning starts disabled.
	 */
	private final AtomicBoolean               isUploadMyLocation    = new AtomicBoolean(true);
	private final AtomicBoolean               isUpdatePetLocation   = new AtomicBoolean(true);
	private final AtomicBoolean               isScanBluetooth       = new AtomicBoolean(false);

	private Context                           context;
	private ClientLocationManager             mClientLocationManager;
	/**
	 * Zero forces an upload on the next pass, because the current time minus zero exceeds any
	 * interval.
	 */
	private long                              mLastUploadMyLocationTime;

	/**
	 * Keyed by the raw address strings that the callback supplies.
	 */
	private final Map<String, Hardware>        needConnectHardwares = new HashMap<>();

	/* package */interface HardwareManagerCallback {
		List<Long> getUpdatePets();

		List<String> getScanBluetoothDeviceAddrs();
	}

	private HardwareManagerCallback callback;

	/* package */WalkRunnable(Context context, HardwareManagerCallback callback) {
		if (context == null || callback == null) {
			throw new IllegalArgumentException("context is null or callback is null");
		}
		this.isRunning.set(true);
		this.context = context;
		this.callback = callback;
	}

	/* package */void startUploadMyLocation() {
		isUploadMyLocation.set(true);
		mLastUploadMyLocationTime = 0;
		synchronized (lock) {
			lock.notify();
		}
	}

	/* package */void stopUploadMyLocation() {
		isUploadMyLocation.set(false);
		mLastUploadMyLocationTime = 0;
		synchronized (lock) {
			lock.notify();
		}
	}

	/* package */void startUpdatePetLocation() {
		isUpdatePetLocation.set(true);
		synchronized (lock) {
			lock.notify();
		}
	}

	/* package */void stopUpdatePetLocation() {
		isUpdatePetLocation.set(false);
		synchronized (lock) {
			lock.notify();
		}
	}

	/* package */boolean isScanBluetooth() {
		return isScanBluetooth.get();
	}

	/* package */void startScanBluetooth() {
		isScanBluetooth.set(true);
		synchronized (lock) {
			lock.notify();
		}
	}

	/* package */synchronized void stopScanBluetooth() {
		isScanBluetooth.set(false);
        Set<String> keys = needConnectHardwares.keySet();
        for (String key : keys) {
            Hardware hardware = needConnectHardwares.get(key);
            if (hardware != null) {
                hardware.disConnect(false);
            }
        }
        needConnectHardwares.clear();
		synchronized (lock) {
			lock.notify();
		}
	}

	/* package */synchronized boolean isAllBluetoothConnected() {
		Set<String> keys = needConnectHardwares.keySet();
		for (String key : keys) {
			Hardware hardware = needConnectHardwares.get(key);
			// An empty map returns true.
			if (hardware == null || !hardware.isConnecting()) {
				return false;
			}
		}
		return true;
	}

	/* package */synchronized boolean isConnectingHardwareBluetooth(String address) {
		if (needConnectHardwares.containsKey(address)) {
			Hardware dogDeviceManager = needConnectHardwares.get(address);
			if (dogDeviceManager != null) {
				return dogDeviceManager.isConnecting();
			}
		}
		return false;
	}

	/* package */void start() {
		AsyncExecutor.getInstance().execute(this);
	}

	/* package */void stop() {
		// isRunning is cleared first. stopUpdatePetLocation then notifies the lock, so a waiting
		// loop wakes, sees the flag and exits.
		isRunning.set(false);
		stopScanBluetooth();
		stopUpdatePetLocation();
		context = null;
		callback = null;
	}

	@Override
	public void run() {
		while (isRunning.get()) {
			// Local copies are taken because stop may null the fields from another thread during
			// the pass.
			final HardwareManagerCallback callback = this.callback;
			final Context context = this.context;
			if (callback == null || context == null) {
				break;
			}
			// For example, an upload interval of 30 gives 30000 ms, and 0 gives the 60000 ms
			// default.
			int uploadTimeInterVal =  HardwareManager.getInstance().getUploadTimeInterVal() > 0 ? HardwareManager.getInstance().getUploadTimeInterVal()*1000 : 60000;
			if (isUploadMyLocation.get() && (System.currentTimeMillis() - mLastUploadMyLocationTime) > uploadTimeInterVal && callback.getUpdatePets() != null && !callback.getUpdatePets().isEmpty()) {

				if (mClientLocationManager == null) {
					// The location manager and its listener are created once and reused on later
					// passes.
					mClientLocationManager = new ClientLocationManager(BaseApplication.app, new ClientLocationManager.ClientLocationListener() {

						@Override
						public void onSuccess(ClientLocationManager clientLocationManager, ClientLatLng clientLatLng) {
							LogUtils.d("demo","获取经纬度成功!!!");
							Object obj = new DeviceClientLocationUpdateEvent(clientLatLng);
							EventBusUtil.getInstance().getCommonEventBus().post(obj);
							// 上传经纬度.
							final Account account = AccountManager.getInstance().getLoginAccount();
							// A visitor account still gets the location event but does not upload.
							if (!account.isVistor()) {
								// Coordinates are scaled to millionths of a degree and truncated,
								// so 12.5 becomes 12500000.
								HardwareController.getInstance().uploadUserLocaion(account, (long) (clientLatLng.latitude * 1000000), (long) (clientLatLng.longitude * 1000000), new Listener<Boolean>() {
									@Override
									public void onComplete(Controller controller) {
										LogUtils.d("demo","上传经纬度成功!!!");
									}

									@Override
									public void onError(Controller controller, ClientException error) {
										LogUtils.d("demo","上传经纬度失败!!!");
									}
								});
							}
						}

						@Override
						public void onSuccess(ClientLocationManager clientLocationManager, ClientLocation clientLocation) {
						}

						@Override
						public void onError(ClientLocationManager clientLocationManager, ClientException e) {
							LogUtils.d("demo","获取经纬度失败!!!");
						}

					});
				}

				mClientLocationManager.requestLocation(true);
				// The timestamp is recorded when the request is made, not when it succeeds, so a
				// failed fix still waits a full interval before the next try.
				mLastUploadMyLocationTime = System.currentTimeMillis();
			}

			if (isUpdatePetLocation.get() && callback.getUpdatePets() != null && !callback.getUpdatePets().isEmpty()) {
				try {
					final List<Long> updatePets = new ArrayList<>(callback.getUpdatePets());
					Account account = AccountManager.getInstance().getLoginAccount();
					// This call runs synchronously on the loop thread. A failure is only printed,
					// and the next pass tries again.
					PetLocationListBean result = account.getRemoteHardwareStore().getDeviceLocation(2, updatePets);
					Object obj = new DevicesInfoUpdateEvent(result);
					EventBusUtil.getInstance().getCommonEventBus().post(obj);
					LogUtils.d("demo","获取宠物最新位置成功!!!");
				} catch (ClientException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 如果蓝牙没有打开，强制停止扫描
			if (!BluetoothUtils.isBluetoothOn(context)) {
				// This disconnects every device and clears the map. Scanning stays off until
				// startScanBluetooth is called again.
				stopScanBluetooth();
			}
			// 蓝牙扫描与设备连接功能
			synchronized (this) {
			if (isScanBluetooth.get() && BluetoothUtils.isBluetoothLeSupported(context) && callback.getScanBluetoothDeviceAddrs() != null && !callback.getScanBluetoothDeviceAddrs().isEmpty()) {
				try {
					List<String> scanBluetoothDeviceAddrs = new ArrayList<>(callback.getScanBluetoothDeviceAddrs());
					List<String> keysCopy = new ArrayList<>(needConnectHardwares.keySet());

					// 删除不需要再连接的设备
					for (String key : keysCopy) {
						if (!scanBluetoothDeviceAddrs.contains(key)) {
							Hardware hardware = needConnectHardwares.remove(key);
							hardware.disConnect(false);
						}
					}
					
					for (String address : scanBluetoothDeviceAddrs) {
						if (!needConnectHardwares.containsKey(address)) {
							Hardware hardware = new Hardware(context, address);
							needConnectHardwares.put(address, hardware);
							// A newly created Hardware is always DisConnect, so its first attempt
							// always runs as connect(true).
							if (!hardware.isConnecting()) {
								hardware.connect(true);
							}
						} else {
							Hardware hardware = needConnectHardwares.get(address);
							// A known device that has failed or timed out is retried with
							// connect(false) on each pass, which means roughly once per wait
							// interval.
							if (!hardware.isConnecting()) {
								hardware.connect(false);
							}
						}
					}

					
				} catch (ClientException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}
			synchronized (lock) {
				try {
					// For example, timeInterval 5 gives a 5000 ms wait, and 0 gives 10000 ms. wait
					// releases the lock, and any control method's notify ends the wait early.
					int waitTime =  HardwareManager.getInstance().getTimeInterVal() > 0 ? HardwareManager.getInstance().getTimeInterVal()*1000 : 10000;
					lock.wait(waitTime);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
