package callara.client.android.library.events.hardware;

public class DeviceOverFenceEvent {
    public long petId;
    public String content;

    public DeviceOverFenceEvent(long petId, String content) {
        this.petId = petId;
        this.content = content;
    }
}
