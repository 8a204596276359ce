package callara.client.android.utils.java;

import java.nio.charset.StandardCharsets;

/** Base64 with android.util.Base64's flag values. */
public class Base64 {
    public static final int NO_WRAP = 2;

    /** Without NO_WRAP the text is broken into lines of 76 characters, each ended by '\n'. */
    public static String encodeToString(byte[] input, int flags) {
        String text = java.util.Base64.getEncoder().encodeToString(input);
        if ((flags & NO_WRAP) != 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i += 76) {
            sb.append(text, i, Math.min(text.length(), i + 76)).append('\n');
        }
        return sb.toString();
    }
}
