package callara.client.android.petstar.ui.event;

/**
 * targetType and targetId name the chat; both 0 means the common background of all chats.
 */
public class ChangeChatBackgroundEvent {
    public int targetType;
    public long targetId;

    public ChangeChatBackgroundEvent() {
    }

    public ChangeChatBackgroundEvent(int targetType, long targetId) {
        this.targetType = targetType;
        this.targetId = targetId;
    }
}
