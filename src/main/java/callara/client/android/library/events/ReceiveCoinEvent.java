package callara.client.android.library.events;

import callara.client.android.library.socket.bean.ReceiveCoinRequestBody;

public class ReceiveCoinEvent {
    public ReceiveCoinRequestBody message;

    public ReceiveCoinEvent(ReceiveCoinRequestBody message) {
        this.message = message;
    }
}
