/*
 * Carries a device address string and an isNotify flag, both set once by the constructor.
 */
package callara.client.android.library.events.hardware;

public class DeviceBluetoothDisConnectEvent {

    public String address;
    public boolean isNotify;

    public DeviceBluetoothDisConnectEvent(String address, boolean isNotify){
        this.address = address;
        this.isNotify=isNotify;
    }

}
