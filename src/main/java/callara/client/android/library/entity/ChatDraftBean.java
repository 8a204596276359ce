package callara.client.android.library.entity;

/**
 * Unsent text of a chat, kept as JSON in the account's draft preferences.
 */
public class ChatDraftBean {
    public String content;
    public long time;
}
