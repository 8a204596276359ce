package callara.client.android.library.socket.bean;

public class LoginMessageResponseBody {
    public long loginSessionTime;
}
