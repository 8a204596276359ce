package callara.client.android.petstar.ui.news;

/**
 * Told when the picture of a news image page is tapped.
 */
public interface OnClickPictureListener {
    void onClick();
}
