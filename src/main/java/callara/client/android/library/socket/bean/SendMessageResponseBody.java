package callara.client.android.library.socket.bean;

public class SendMessageResponseBody {
    public long flag;
    public long msgid;
    public int code;
    public String error;
}
