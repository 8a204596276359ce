package callara.client.android.petstar.ui.face.pet;

/**
 * One pet face: its bracketed name, as typed in text, and the drawable shown for it.
 */
public class IconFaceItem {
    public final String name;
    public final int resId;

    public IconFaceItem(String name, int resId) {
        this.name = name;
        this.resId = resId;
    }
}
