/*
 * Base for the card beans, supplying the shared long id; each subclass adds its own typed data
 * list.
 */
package callara.client.android.library.bean;

public class BaseCardBean {
    public long id;
}
