/*
 * Paints a flat light-grey background with a darker bottom line onto a view, and when selected
 * cuts a small triangle out of the middle of the bottom edge and outlines its two slanted sides.
 * The static selectView is the only way to build one: it turns on a hardware layer for the view
 * and installs a new drawable as its background. The size is read from the canvas on every draw
 * and stored in the public fields, which the intrinsic-size getters then report.
 */
package callara.client.android.uilibrary.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import callara.client.android.utils.ScreenUtils;

public class SelectDrawable extends Drawable {

    /**
     * Used only to convert the triangle's dp sizes to pixels.
     */
    private Context mContext;

    /**
     * Set from the canvas on each draw; zero until the first draw.
     */
    public int width;
    public int height;
    private boolean mIsSelect;

    /**
     * Private, so instances come only from selectView.
     */
    private SelectDrawable(Context context, boolean isSelect) {
        mContext = context;
        mIsSelect = isSelect;
    }

    @Override
    public void draw(Canvas canvas) {
        width = canvas.getWidth();
        height = canvas.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xfff4f4f4);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(0, 0, width, height), paint);
        paint.setColor(0xffcccccc);
        canvas.drawLine(0, height, width, height, paint);
        if (mIsSelect) {
            // Cut a small triangle out of the bottom edge to mark the selection
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            Path path = new Path();
            // Apex sits 7dp above the bottom and the base spans 6.5dp each side of the centre;
            // with width 200 the base runs from 100 - 6.5dp to 100 + 6.5dp. width / 2 is integer
            // division, so a width of 201 centres at 100.
            path.moveTo(width / 2, height - ScreenUtils.dp2px(mContext, 7f));
            path.lineTo(width / 2 - ScreenUtils.dp2px(mContext, 6.5f), height);
            path.lineTo(width / 2 + ScreenUtils.dp2px(mContext, 6.5f), height);
            path.close();
            canvas.drawPath(path, paint);

            // Left open (no close), so the stroke draws only the two slanted sides and the base
            // along the bottom edge stays a gap.
            Path borderPath = new Path();
            borderPath.moveTo(width / 2 - ScreenUtils.dp2px(mContext, 6.5f), height);
            borderPath.lineTo(width / 2, height - ScreenUtils.dp2px(mContext, 7f));
            borderPath.lineTo(width / 2 + ScreenUtils.dp2px(mContext, 6.5f), height);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            // Clears DST_OUT so this stroke paints grey instead of erasing more pixels.
            paint.setXfermode(null);
            canvas.drawPath(borderPath, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Returns the size seen on the last draw, so it is 0 before the view has drawn once.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Translucent because the selected state leaves transparent pixels where the triangle was
        // erased.
        return PixelFormat.TRANSLUCENT;
    }
    
    public static void selectView(View view, boolean isSelect) {
        // The layer gives DST_OUT an offscreen buffer of this view's own, so the erase clears only
        // this background's pixels.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        view.setBackgroundDrawable(new SelectDrawable(view.getContext(), isSelect));
    }
}
