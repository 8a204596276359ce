/*
 * Carries an adopt id and a type; the int type argument is stored widened to long.
 */
package callara.client.android.library.events;

public class AdoptUpdateStatusEvent {

    public long adoptId;
    public long type;

    public AdoptUpdateStatusEvent(long adoptId, int type){
        this.adoptId = adoptId;
        this.type = type;
    }

}
