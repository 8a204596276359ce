package callara.client.android.library.socket.bean;

public class ReceiveHardwareOnlineStatusResponseBody {
    public long petId;
    public int onlineStatus;
}
