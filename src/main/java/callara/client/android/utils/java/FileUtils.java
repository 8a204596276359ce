package callara.client.android.utils.java;

public class FileUtils {
}
