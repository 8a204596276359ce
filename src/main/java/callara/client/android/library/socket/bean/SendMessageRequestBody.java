package callara.client.android.library.socket.bean;

public class SendMessageRequestBody extends SocketMessageBody {
    public long flag;
    public int msgtype;
    public long targetid;
    public int type;
    public Object content;
    public String attachment;
}
