package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.util.AttributeSet;

import callara.client.android.petstar.ui.face.emoji.EmojiconTextView;

/**
 * The app's text view for user texts: pet face names in the text show as face images.
 */
public class PetstarTextView extends EmojiconTextView {

    public PetstarTextView(Context context) {
        super(context);
    }

    public PetstarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
