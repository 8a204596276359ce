package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import callara.client.android.petstar.ui.face.pet.IconFaceHandler;
import callara.client.android.petstar.ui.face.pet.IconFaceSpan;

/**
 * An input field that shows each pet face name typed or inserted, such as "[可爱]", as the face
 * image, at the text size.
 */
public class PetstarEditText extends EditText {

    public PetstarEditText(Context context) {
        super(context);
    }

    public PetstarEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        Editable editable = getText();
        if (editable == null) {
            return;
        }
        // Spans of the earlier text are dropped so each face is drawn once.
        for (IconFaceSpan span : editable.getSpans(0, editable.length(), IconFaceSpan.class)) {
            editable.removeSpan(span);
        }
        IconFaceHandler.addIconFaces(getContext(), editable, getTextSize(), getTextSize(), 0, editable.length());
    }
}
