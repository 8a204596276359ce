package callara.client.android.petstar.ui.face.emoji;

/**
 * One emoji cell: a Unicode emoji, or, with value '\uFFFF', a key drawn from a drawable.
 */
public class Emojicon {
    private final int icon;
    private final char value;
    private final String emoji;

    public Emojicon(int icon, char value, String emoji) {
        this.icon = icon;
        this.value = value;
        this.emoji = emoji;
    }

    /**
     * An emoji from its Unicode code point.
     */
    public static Emojicon fromCodePoint(int codePoint) {
        String emoji = new String(Character.toChars(codePoint));
        return new Emojicon(0, emoji.charAt(0), emoji);
    }

    public int getIcon() {
        return icon;
    }

    public char getValue() {
        return value;
    }

    public String getEmoji() {
        return emoji;
    }
}
