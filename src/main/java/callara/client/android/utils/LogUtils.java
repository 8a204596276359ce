package callara.client.android.utils;

public class LogUtils {
}
