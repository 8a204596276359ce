package callara.client.android.library.socket.bean;

import java.util.List;

public class ReceiveMessageArrayRequestBody {
    public List<ReceiveMessageRequestBody> messages;
}
