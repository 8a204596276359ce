package callara.client.android.library.socket.bean;

public class ReceiveNoticeMessageResponseBody extends SocketMessageBody {
    public long msgid;
    public int type;
}
