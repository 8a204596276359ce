/*
 * Carries a cover string and an int type, both set by the constructor.
 */
package callara.client.android.library.events.person;

public class CoverUpdateEvent {
    public int type;
    public String cover;

    public CoverUpdateEvent(int type,String cover) {
        this.type = type;
        this.cover = cover;
    }
}
