package callara.client.android.library.events.message;

import callara.client.android.library.db.dao.MessageModel;

public class ReceiveMessageEvent {
    public MessageModel messageModel;

    public ReceiveMessageEvent(MessageModel messageModel) {
        this.messageModel = messageModel;
    }
}
