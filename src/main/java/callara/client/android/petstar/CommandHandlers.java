package callara.client.android.petstar;

/**
 * A set of handlers for "youchong:" command URLs, asked in turn by the web view screens and ad
 * views.
 */
public interface CommandHandlers {

    /**
     * Returns true when the URL was taken by one of the handlers.
     */
    boolean executeCommand(String commandUrl);

    /**
     * Returns true when the back press was consumed (e.g. an open share sheet was closed).
     */
    boolean onBackPressed();
}
