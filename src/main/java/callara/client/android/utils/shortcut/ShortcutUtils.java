package callara.client.android.utils.shortcut;

public class ShortcutUtils {
}
