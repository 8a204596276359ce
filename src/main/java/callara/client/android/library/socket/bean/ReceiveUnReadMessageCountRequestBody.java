package callara.client.android.library.socket.bean;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Unread comment or like count pushed by the server; content is the latest one's text.
 */
public class ReceiveUnReadMessageCountRequestBody {
    public int num;
    public String content;
    public long createTime;

    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }
}
