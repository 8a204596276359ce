package callara.client.android.petstar.ui.face.pet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Draws a pet face drawable in place of its name, at the given width and height.
 */
public class IconFaceSpan extends DynamicDrawableSpan {
    private final Context mContext;
    private final int mResId;
    private final int mWidth;
    private final int mHeight;
    private Drawable mDrawable;

    public IconFaceSpan(Context context, int resId, int width, int height) {
        super(ALIGN_BOTTOM);
        mContext = context;
        mResId = resId;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public Drawable getDrawable() {
        if (mDrawable == null) {
            mDrawable = mContext.getResources().getDrawable(mResId);
            mDrawable.setBounds(0, 0, mWidth, mHeight);
        }
        return mDrawable;
    }
}
