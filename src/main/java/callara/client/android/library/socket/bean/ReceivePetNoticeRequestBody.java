package callara.client.android.library.socket.bean;

public class ReceivePetNoticeRequestBody {
    public int displayType;
    public long petId;
    public int type;
    public String content;
}
