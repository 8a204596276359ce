package callara.client.android.library.events.message;

import callara.client.android.library.db.dao.MessageModel;

public class UpdateMessageEvent {
    public MessageModel messageModel;

    public UpdateMessageEvent(MessageModel messageModel) {
        this.messageModel = messageModel;
    }
}
