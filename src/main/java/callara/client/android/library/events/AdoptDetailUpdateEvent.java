package callara.client.android.library.events;

public class AdoptDetailUpdateEvent {
    public long adoptId;

    public AdoptDetailUpdateEvent(long adoptId) {
        this.adoptId = adoptId;
    }
}
