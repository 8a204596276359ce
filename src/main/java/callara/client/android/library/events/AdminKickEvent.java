package callara.client.android.library.events;

public class AdminKickEvent {
    public String content;

    public AdminKickEvent(String content) {
        this.content = content;
    }
}
