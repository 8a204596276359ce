package callara.client.android.library.socket.bean;

public class ReceiveMessageResponseBody extends SocketMessageBody {
    public long msgid;
    public int type;
}
