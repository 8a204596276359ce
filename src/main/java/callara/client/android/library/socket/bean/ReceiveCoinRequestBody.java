package callara.client.android.library.socket.bean;

public class ReceiveCoinRequestBody {
    public String message;
    public int score;
}
