package callara.client.android.library.events;

public class DeleteExpertHelpEvent {
    public long helpId;

    public DeleteExpertHelpEvent(long helpId) {
        this.helpId = helpId;
    }
}
