package callara.client.android.library.events.message;

/**
 * count is the new unread total when the poster knows it, otherwise -1.
 */
public class ChatRecordChangeEvent {
    public int count = -1;

    public ChatRecordChangeEvent() {
    }

    public ChatRecordChangeEvent(int count) {
        this.count = count;
    }
}
