package callara.client.android.library.socket.bean;

import callara.client.android.library.bean.UserBean;

public class ReceiveMessageRequestBody {
    public long msgid;
    public int type;
    public int msgtype;
    public long datetime;
    public UserBean user;
    public Object content;
    public String attachment;
}
