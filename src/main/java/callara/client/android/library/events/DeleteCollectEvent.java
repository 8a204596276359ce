/*
 * Carries a collect type and a target id, both set at construction.
 */
package callara.client.android.library.events;

public class DeleteCollectEvent {

    public int type;
    public long targetId;

    public DeleteCollectEvent(int type, long targetId){
        this.type = type;
        this.targetId = targetId;
    }

}
