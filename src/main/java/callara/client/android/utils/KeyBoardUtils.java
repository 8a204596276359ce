package callara.client.android.utils;

public class KeyBoardUtils {
}
