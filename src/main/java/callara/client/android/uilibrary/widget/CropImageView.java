package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted in the view with a crop frame over it; the frame moves when dragged inside
 * and resizes from its corners (keeping the ratio unless free). getCroppedBitmap cuts the framed
 * part out of the bitmap, as a circle in CIRCLE mode.
 */
public class CropImageView extends ImageView {

    public enum CropMode {
        RATIO_FREE, CIRCLE, CUSTOM
    }

    private static final float MIN_FRAME = 50f;

    private CropMode mCropMode = CropMode.RATIO_FREE;
    private float mRatioX = 1;
    private float mRatioY = 1;
    private Bitmap mBitmap;
    private final RectF mImageRect = new RectF();
    private final RectF mFrame = new RectF();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMaskPaint = new Paint();
    private final Path mPath = new Path();
    private boolean isFrameDirty;
    private int mTouchCorner = -1;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(0xFFFFFFFF);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mMaskPaint.setColor(0x99000000);
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
        if (mode == CropMode.CIRCLE) {
            mRatioX = 1;
            mRatioY = 1;
        }
        isFrameDirty = true;
        invalidate();
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        mCropMode = CropMode.CUSTOM;
        mRatioX = ratioX;
        mRatioY = ratioY;
        isFrameDirty = true;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mBitmap = bm;
        isFrameDirty = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        isFrameDirty = true;
    }

    /**
     * The frame starts as the largest one of the ratio inside the image, at 80 percent, centred. It
     * is placed once the image matrix is laid out, so on the first use after a change.
     */
    private void resetFrame() {
        if (!isFrameDirty || mBitmap == null || getWidth() == 0) {
            return;
        }
        isFrameDirty = false;
        mImageRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        getImageMatrix().mapRect(mImageRect);
        float w = mImageRect.width() * 0.8f;
        float h = mImageRect.height() * 0.8f;
        if (mCropMode != CropMode.RATIO_FREE) {
            if (w / h > mRatioX / mRatioY) {
                w = h * mRatioX / mRatioY;
            } else {
                h = w * mRatioY / mRatioX;
            }
        }
        mFrame.set(mImageRect.centerX() - w / 2, mImageRect.centerY() - h / 2, mImageRect.centerX() + w / 2, mImageRect.centerY() + h / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        resetFrame();
        if (mBitmap == null || mFrame.isEmpty()) {
            return;
        }
        mPath.reset();
        if (mCropMode == CropMode.CIRCLE) {
            mPath.addOval(mFrame, Path.Direction.CW);
        } else {
            mPath.addRect(mFrame, Path.Direction.CW);
        }
        canvas.save();
        canvas.clipPath(mPath, Region.Op.DIFFERENCE);
        canvas.drawRect(mImageRect, mMaskPaint);
        canvas.restore();
        canvas.drawPath(mPath, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        resetFrame();
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchCorner = findCorner(x, y);
                mLastX = x;
                mLastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTouchCorner >= 0) {
                    resizeFrame(x, y);
                } else if (mFrame.contains(mLastX, mLastY)) {
                    float dx = Math.max(mImageRect.left - mFrame.left, Math.min(x - mLastX, mImageRect.right - mFrame.right));
                    float dy = Math.max(mImageRect.top - mFrame.top, Math.min(y - mLastY, mImageRect.bottom - mFrame.bottom));
                    mFrame.offset(dx, dy);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            default:
                mTouchCorner = -1;
                return true;
        }
    }

    /** 0 top left, 1 top right, 2 bottom right, 3 bottom left; -1 for none. */
    private int findCorner(float x, float y) {
        float slop = 30 * getResources().getDisplayMetrics().density;
        float[][] corners = {{mFrame.left, mFrame.top}, {mFrame.right, mFrame.top}, {mFrame.right, mFrame.bottom}, {mFrame.left, mFrame.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i][0] - x) < slop && Math.abs(corners[i][1] - y) < slop) {
                return i;
            }
        }
        return -1;
    }

    /** The corner opposite the touched one stays put; a frame that would leave the image is refused. */
    private void resizeFrame(float x, float y) {
        boolean leftCorner = mTouchCorner == 0 || mTouchCorner == 3;
        boolean topCorner = mTouchCorner < 2;
        float ax = leftCorner ? mFrame.right : mFrame.left;
        float ay = topCorner ? mFrame.bottom : mFrame.top;
        float w = Math.max(MIN_FRAME, Math.abs(x - ax));
        float h = mCropMode == CropMode.RATIO_FREE ? Math.max(MIN_FRAME, Math.abs(y - ay)) : w * mRatioY / mRatioX;
        float left = leftCorner ? ax - w : ax;
        float top = topCorner ? ay - h : ay;
        RectF frame = new RectF(left, top, left + w, top + h);
        if (mImageRect.contains(frame)) {
            mFrame.set(frame);
        }
    }

    public Bitmap getCroppedBitmap() {
        resetFrame();
        if (mBitmap == null || mFrame.isEmpty()) {
            return null;
        }
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        RectF src = new RectF(mFrame);
        inverse.mapRect(src);
        int left = Math.max(0, Math.round(src.left));
        int top = Math.max(0, Math.round(src.top));
        int width = Math.min(mBitmap.getWidth() - left, Math.round(src.width()));
        int height = Math.min(mBitmap.getHeight() - top, Math.round(src.height()));
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap cropped = Bitmap.createBitmap(mBitmap, left, top, width, height);
        if (mCropMode != CropMode.CIRCLE) {
            return cropped;
        }
        Bitmap circle = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(cropped, 0, 0, paint);
        cropped.recycle();
        return circle;
    }
}
