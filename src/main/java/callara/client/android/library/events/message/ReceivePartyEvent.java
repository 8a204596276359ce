package callara.client.android.library.events.message;

public class ReceivePartyEvent {
}
