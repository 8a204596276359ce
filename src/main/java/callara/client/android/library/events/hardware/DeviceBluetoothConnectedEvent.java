package callara.client.android.library.events.hardware;

public class DeviceBluetoothConnectedEvent {
    public String address;

    public DeviceBluetoothConnectedEvent(String address) {
        this.address = address;
    }
}
