package callara.client.android.utils.log;

public class LogHelper {
}
