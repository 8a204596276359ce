package callara.client.android.library.events.hardware;

import callara.client.android.library.socket.bean.ReceiveHardwareOnlineStatusResponseBody;

public class DeviceOnlineStatusEvent {
    public ReceiveHardwareOnlineStatusResponseBody receiveHardwareOnlineStatusResponseBody;

    public DeviceOnlineStatusEvent(ReceiveHardwareOnlineStatusResponseBody receiveHardwareOnlineStatusResponseBody) {
        this.receiveHardwareOnlineStatusResponseBody = receiveHardwareOnlineStatusResponseBody;
    }
}
