package callara.client.android.library.events;

public class MatePublishCompleteEvent {
}
