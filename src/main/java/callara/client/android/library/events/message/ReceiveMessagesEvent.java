package callara.client.android.library.events.message;

import callara.client.android.library.db.dao.MessageModel;

import java.util.List;

public class ReceiveMessagesEvent {
    public List<MessageModel> messageModels;

    public ReceiveMessagesEvent(List<MessageModel> messageModels) {
        this.messageModels = messageModels;
    }
}
