package callara.client.android.library.events.hardware;

import callara.client.android.library.location.ClientLatLng;

public class DeviceClientLocationUpdateEvent {
    public ClientLatLng clientLatLng;

    public DeviceClientLocationUpdateEvent(ClientLatLng clientLatLng) {
        this.clientLatLng = clientLatLng;
    }
}
