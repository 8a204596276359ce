/*
 * Manages one Bluetooth LE GATT link to a single device address and tracks it through a
 * three-value status. connect() opens a GATT connection and schedules a delayed check on the
 * main-thread executor. The GATT callback then either moves the status to Connected and posts a
 * connected event, or starts a new attempt when a Connected link drops. disConnect() closes the
 * GATT handle and posts a disconnect event. The status is volatile because the GATT callback, the
 * delayed check and the caller's thread all read and write it.
 */
package callara.client.android.library.hardware;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import callara.client.android.library.events.hardware.DeviceBluetoothConnectedEvent;
import callara.client.android.library.events.hardware.DeviceBluetoothDisConnectEvent;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.executor.MainThreadExecutor;

import yourpet.client.android.corelibrary.EventBusUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
/* package */class Hardware {
    /**
     * Connecting is set only by connect, and Connected only by the GATT callback; every other path
     * sets DisConnect.
     */
    private enum Status {
        Connecting, Connected, DisConnect
    }

    private Context                       context;
    private String                        address;
    private volatile Status               mStatus               = Status.DisConnect;

    private BluetoothDevice               bluetoothDevice;
    private BluetoothGatt                 bluetoothGatt;

    /**
     * Holds the check from the most recent connect attempt. A check from an earlier attempt
     * compares itself against this field and does nothing, so an old timer cannot tear down a
     * newer attempt.
     */
    private volatile CheckConnectRunnable lastCheckConnectRunnable;

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.d("demo","蓝牙设备:"+address+"state change "+newState);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                mStatus = Status.Connected;
                LogUtils.d("demo","---------蓝牙设备:"+address+"连接成功:"+gatt.readRemoteRssi());
                Object obj = new DeviceBluetoothConnectedEvent(address);
                EventBusUtil.getInstance().getCommonEventBus().post(obj);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // A retry starts only when a live link drops. If an attempt fails while still
                // Connecting, the status just becomes DisConnect, and the pending check then sees
                // it is no longer Connecting and does nothing.
                if (mStatus == Status.Connected) {
                	mStatus = Status.DisConnect;
                    retryConnect();
                } else {
                	mStatus = Status.DisConnect;
                }
            }
            super.onConnectionStateChange(gatt, status, newState);
        }
    };

    /* package */Hardware(Context context, String address) {
        if (context != null && !TextUtils.isEmpty(address)) {
            this.context = context;
            // The stored address is the normalized form, which can differ from the raw string that
            // WalkRunnable uses as its map key.
            this.address = Helper.getMac(address);
        } else {
            throw new IllegalArgumentException("context is null or address is empty");
        }
    }
    
    /* package */boolean isConnecting() {
        // This is true for Connected as well as Connecting, so callers get "not disconnected"
        // rather than "attempt in progress".
        return mStatus == Status.Connecting || mStatus == Status.Connected;
    } 
    
    /* package */String getAddress() {
    	return this.address;
    }
    
    /* package */Status getStatus() {
    	return mStatus;
    }

    /* package */void connect() {
    	connect(false);
    }
    
    /* package */void connect(boolean isRetry) {
        // This guard makes repeated calls a no-op while an attempt or a link is active.
        if (mStatus != Status.Connected && mStatus != Status.Connecting) {
            LogUtils.d("demo","开始连接蓝牙设备:"+address);
            mStatus = Status.Connecting;
            bluetoothDevice = BluetoothUtils.getBluetoothAdapter(context).getRemoteDevice(address);
            // The previous GATT client is closed before a new one is opened, so at most one handle
            // is held per device.
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
            // If the link is still Connecting after 8000 ms, the link is torn down. Only the
            // check scheduled by the latest attempt acts.
            lastCheckConnectRunnable = new CheckConnectRunnable(this, isRetry);
            MainThreadExecutor.getInstance().executeDelayed(lastCheckConnectRunnable, 8000);
        }
    }

    /* package */void disConnect(boolean isNotify) {
    	// The status is set to DisConnect before the GATT is closed. A STATE_DISCONNECTED callback
    	// that arrives afterwards therefore sees DisConnect and does not start a retry.
    	mStatus = Status.DisConnect;
    	if (isNotify) {
            LogUtils.d("demo","---------蓝牙设备已断开:"+address);
    	} else {
            LogUtils.d("demo","断开蓝牙设备连接:"+address);
    	}
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // The event is posted even when no GATT handle existed.
        EventBusUtil.getInstance().getCommonEventBus().post(new DeviceBluetoothDisConnectEvent(address, isNotify));
    }

    private void retryConnect() {
        // A retry passes true. If the retry then times out, the check calls disConnect(true),
        // which takes the notify branch.
        connect(true);
    }

    private class CheckConnectRunnable implements Runnable {
        private Hardware hardware;
        private boolean isRetry;

        public CheckConnectRunnable(Hardware hardware, boolean isRetry) {
            this.hardware = hardware;
            this.isRetry = isRetry;
        }

        @Override
        public void run() {
            // The check tears down only if the link is still Connecting and this check belongs to
            // the latest attempt.
            if (hardware.getStatus() == Status.Connecting && hardware.lastCheckConnectRunnable == this) {
                disConnect(isRetry);
            }
        }
    }
}
