package callara.client.android.library.events;

public class AdoptDeleteEvent {
    public long adoptId;

    public AdoptDeleteEvent(long adoptId) {
        this.adoptId = adoptId;
    }
}
