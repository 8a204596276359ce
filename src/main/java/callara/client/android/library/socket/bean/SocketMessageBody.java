package callara.client.android.library.socket.bean;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Base of the bodies the client sends on the chat connection: toString gives the JSON text that
 * goes into the socket message.
 */
public class SocketMessageBody {

    @Override
    public String toString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }
}
