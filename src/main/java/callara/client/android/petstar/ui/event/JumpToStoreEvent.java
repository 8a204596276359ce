package callara.client.android.petstar.ui.event;

/**
 * Field-less event type; receiving an instance is the whole message.
 */
public class JumpToStoreEvent {
}
