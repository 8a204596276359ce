/*
 * Pairs a MessageModel with an optional ClientException, both held in public fields.
 */
package callara.client.android.library.events.message;

import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.utils.ClientException;

public class SendMessageEvent {

    public MessageModel messageModel;
    public ClientException exception;

    public SendMessageEvent(MessageModel messageModel, ClientException exception) {
        this.messageModel = messageModel;
        this.exception = exception;
    }

    /**
     * Leaves exception null, so a null exception marks this form, unless the two-argument form was
     * also given null.
     */
    public SendMessageEvent(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

}
