package callara.client.android.library.socket.bean;

public class ReceiveUnReadPartyMessageRequestBody {
    public long num;
}
