package callara.client.android.petstar.ui.event;

public class SignFinishEvent {
}
