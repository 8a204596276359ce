package callara.client.android.library.bean;

/**
 * Pairs an int card id with an untyped data payload that the caller must interpret.
 */
public class CardBean {
    public int id;
    public Object data;
}
