package callara.client.android.library.socket.bean;

public class ReceiveHardwareNoticeRequestBody {
    public int type;
    public long petId;
    public String content;
    public int electricity;
}
