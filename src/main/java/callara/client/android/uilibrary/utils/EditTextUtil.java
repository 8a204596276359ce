package callara.client.android.uilibrary.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Length limits counted in units: with doubleCount each character beyond ASCII counts 2 and an
 * ASCII character 1 (so a limit of 32 takes 16 Chinese characters), else every character counts 1.
 */
public class EditTextUtil {

    private static final Map<EditText, WeakReference<TextWatcher>> sWatchers = new WeakHashMap<>();

    private EditTextUtil() {
    }

    public interface OnLimitLengthListener {
        /**
         * Called after each change with the limit and the units still left (limit minus used).
         */
        void limit(long limitLength, long leftLength);
    }

    public static int calculateLength(CharSequence text, boolean doubleCount) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += unit(text.charAt(i), doubleCount);
        }
        return length;
    }

    /**
     * Cuts the text to at most maxLength units, marking a cut with "...".
     */
    public static String limitString(String text, int maxLength, boolean doubleCount) {
        if (text == null || calculateLength(text, doubleCount) <= maxLength) {
            return text;
        }
        return text.substring(0, cutIndex(text, maxLength - 3, doubleCount)) + "...";
    }

    public static void autoLimitLength(EditText editText, int maxLength) {
        autoLimitLength(editText, maxLength, true, null);
    }

    public static void autoLimitLength(EditText editText, int maxLength, boolean doubleCount) {
        autoLimitLength(editText, maxLength, doubleCount, null);
    }

    public static void autoLimitLength(EditText editText, int maxLength, OnLimitLengthListener listener) {
        autoLimitLength(editText, maxLength, true, listener);
    }

    /**
     * Removes the watcher added by autoLimitLength, so the text is no longer cut.
     */
    public static void clearLimitLengthListener(EditText editText) {
        WeakReference<TextWatcher> watcher = sWatchers.remove(editText);
        if (watcher != null) {
            editText.removeTextChangedListener(watcher.get());
        }
    }

    private static void autoLimitLength(final EditText editText, final int maxLength, final boolean doubleCount,
            final OnLimitLengthListener listener) {
        clearLimitLengthListener(editText);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (calculateLength(s, doubleCount) > maxLength) {
                    // Deleting re-enters this method with the shortened text, which reports it.
                    s.delete(cutIndex(s, maxLength, doubleCount), s.length());
                    return;
                }
                if (listener != null) {
                    listener.limit(maxLength, maxLength - calculateLength(s, doubleCount));
                }
            }
        };
        sWatchers.put(editText, new WeakReference<>(watcher));
        editText.addTextChangedListener(watcher);
        if (listener != null) {
            listener.limit(maxLength, maxLength - calculateLength(editText.getText(), doubleCount));
        }
    }

    private static int cutIndex(CharSequence text, int maxLength, boolean doubleCount) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += unit(text.charAt(i), doubleCount);
            if (length > maxLength) {
                return i;
            }
        }
        return text.length();
    }

    private static int unit(char c, boolean doubleCount) {
        return doubleCount && c > 0x7f ? 2 : 1;
    }
}
