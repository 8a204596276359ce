package callara.client.android.library.socket.bean;

public class AdminkickMessageRequestBody {
    public String content;
}
