package callara.client.android.utils.log;

/** Global log switches, set once by the application. */
public class LogHelper {
    public static boolean configAllowLog = true;
    public static String configTagPrefix = "";
}
