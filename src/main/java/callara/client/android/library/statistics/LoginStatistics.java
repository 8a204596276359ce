package callara.client.android.library.statistics;

/** The app came to the foreground: the device reports itself and the buffered events go up. */
public class LoginStatistics extends BaseStatistics {
}
