package callara.client.android.petstar.ui.face.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import callara.client.android.petstar.ui.face.pet.IconFaceHandler;
import callara.client.android.petstar.ui.face.pet.IconFaceSpan;

/**
 * A TextView that shows each pet face name in its text, such as "[可爱]", as the face image.
 * Faces are drawn square, at the icon size, or at the text size until one is set.
 */
public class EmojiconTextView extends TextView {
    private int mIconSize;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconSize(int iconSize) {
        mIconSize = iconSize;
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Spans from an earlier size are dropped so each face is drawn once, at the current size.
        for (IconFaceSpan span : builder.getSpans(0, builder.length(), IconFaceSpan.class)) {
            builder.removeSpan(span);
        }
        float size = mIconSize > 0 ? mIconSize : getTextSize();
        IconFaceHandler.addIconFaces(getContext(), builder, size, size, 0, builder.length());
        super.setText(builder, type);
    }
}
