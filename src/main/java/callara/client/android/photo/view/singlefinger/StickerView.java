package callara.client.android.photo.view.singlefinger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

/**
 * A sticker or text bubble over the photo, worked with one finger: drag it to move it, drag the
 * zoom handle to scale and turn it. While it is chosen (focusable) it shows its handles: delete
 * (top left), flip (top right), text input (bottom left, bubbles only) and zoom (bottom right).
 */
public class StickerView extends View {

    public interface OnStickerListener {
        void onTouch(StickerView stickerView);

        void onDelete(StickerView stickerView);

        void onInput(StickerView stickerView);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;
    private static final float MIN_SCALE = 0.2f;

    private Bitmap mZoomBitmap;
    private Bitmap mDeleteBitmap;
    private Bitmap mFlipBitmap;
    private Bitmap mInputBitmap;
    private Bitmap mBitmap;
    private String mText;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTextRect = new RectF();
    private boolean isShowInputController = true;
    private boolean isFlip;
    private OnStickerListener mOnStickerListener;

    private final Matrix mMatrix = new Matrix();
    private float mCenterX = -1;
    private float mCenterY;
    private float mScale = 1f;
    private float mRotation;
    private int mMode = MODE_NONE;
    private float mLastX;
    private float mLastY;
    private float mStartDistance;
    private float mStartScale;
    private float mStartAngle;
    private float mStartRotation;

    public StickerView(Context context) {
        super(context);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(0xFFFFFFFF);
        mBorderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void initControllerButton(Bitmap zoom, Bitmap delete, Bitmap flip, Bitmap input) {
        mZoomBitmap = zoom;
        mDeleteBitmap = delete;
        mFlipBitmap = flip;
        mInputBitmap = input;
    }

    /**
     * The text, when not null, is written in the part of the bitmap left inside the insets (top,
     * left, bottom, right, in bitmap pixels), with the given colours; a colour of 0 draws nothing.
     */
    public void setWaterMark(Bitmap bitmap, String text, int textColor, float strokeWidth, int strokeColor,
                             float insetTop, float insetLeft, float insetBottom, float insetRight) {
        mBitmap = bitmap;
        mText = text;
        mTextPaint.setColor(textColor);
        mStrokePaint.setColor(strokeColor);
        mStrokePaint.setStrokeWidth(strokeWidth);
        mTextRect.set(insetLeft, insetTop, bitmap.getWidth() - insetRight, bitmap.getHeight() - insetBottom);
        invalidate();
    }

    public void setShowInputController(boolean show) {
        isShowInputController = show;
        invalidate();
    }

    public void setOnStickerListener(OnStickerListener listener) {
        mOnStickerListener = listener;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public void zoom(float scale) {
        mScale = Math.max(MIN_SCALE, scale);
        invalidate();
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mCenterX < 0) {
            mCenterX = w / 2f;
            mCenterY = h / 2f;
        }
    }

    private void updateMatrix() {
        mMatrix.reset();
        mMatrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
        mMatrix.postScale(mScale, mScale);
        mMatrix.postRotate(mRotation);
        mMatrix.postTranslate(mCenterX, mCenterY);
    }

    /** The corners of the sticker on screen: top left, top right, bottom right, bottom left. */
    private float[] corners() {
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        float[] points = {0, 0, w, 0, w, h, 0, h};
        mMatrix.mapPoints(points);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mBitmap.isRecycled() || mCenterX < 0) {
            return;
        }
        updateMatrix();
        canvas.save();
        canvas.concat(mMatrix);
        if (isFlip) {
            canvas.save();
            canvas.scale(-1, 1, mBitmap.getWidth() / 2f, 0);
            canvas.drawBitmap(mBitmap, 0, 0, null);
            canvas.restore();
        } else {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        if (!TextUtils.isEmpty(mText)) {
            drawText(canvas);
        }
        canvas.restore();
        if (isFocusable()) {
            float[] c = corners();
            for (int i = 0; i < 8; i += 2) {
                canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], mBorderPaint);
            }
            drawController(canvas, mDeleteBitmap, c[0], c[1]);
            drawController(canvas, mFlipBitmap, c[2], c[3]);
            drawController(canvas, mZoomBitmap, c[4], c[5]);
            if (isShowInputController) {
                drawController(canvas, mInputBitmap, c[6], c[7]);
            }
        }
    }

    /** One line, as large as fits the text area. */
    private void drawText(Canvas canvas) {
        float size = mTextRect.height() * 0.6f;
        mTextPaint.setTextSize(size);
        float width = mTextPaint.measureText(mText);
        if (width > mTextRect.width()) {
            size = size * mTextRect.width() / width;
        }
        mTextPaint.setTextSize(size);
        mStrokePaint.setTextSize(size);
        float x = mTextRect.centerX() - mTextPaint.measureText(mText) / 2;
        float y = mTextRect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        if (mStrokePaint.getColor() != 0 && mStrokePaint.getStrokeWidth() > 0) {
            canvas.drawText(mText, x, y, mStrokePaint);
        }
        canvas.drawText(mText, x, y, mTextPaint);
    }

    private void drawController(Canvas canvas, Bitmap bitmap, float x, float y) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, null);
        }
    }

    private boolean onController(Bitmap bitmap, float cx, float cy, float x, float y) {
        float r = bitmap == null ? 0 : Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        return Math.abs(x - cx) <= r && Math.abs(y - cy) <= r;
    }

    private boolean onSticker(float x, float y) {
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= mBitmap.getWidth() && point[1] <= mBitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || mCenterX < 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateMatrix();
                float[] c = corners();
                mMode = MODE_NONE;
                if (isFocusable()) {
                    if (onController(mDeleteBitmap, c[0], c[1], x, y)) {
                        if (mOnStickerListener != null) {
                            mOnStickerListener.onDelete(this);
                        }
                        return true;
                    } else if (onController(mFlipBitmap, c[2], c[3], x, y)) {
                        isFlip = !isFlip;
                        invalidate();
                        return true;
                    } else if (isShowInputController && onController(mInputBitmap, c[6], c[7], x, y)) {
                        if (mOnStickerListener != null) {
                            mOnStickerListener.onInput(this);
                        }
                        return true;
                    } else if (onController(mZoomBitmap, c[4], c[5], x, y)) {
                        mMode = MODE_ZOOM;
                        mStartDistance = distance(x, y);
                        mStartScale = mScale;
                        mStartAngle = angle(x, y);
                        mStartRotation = mRotation;
                    }
                }
                if (mMode == MODE_NONE) {
                    if (!onSticker(x, y)) {
                        return false;
                    }
                    mMode = MODE_DRAG;
                }
                mLastX = x;
                mLastY = y;
                if (mOnStickerListener != null) {
                    mOnStickerListener.onTouch(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_DRAG) {
                    mCenterX += x - mLastX;
                    mCenterY += y - mLastY;
                } else if (mMode == MODE_ZOOM && mStartDistance > 0) {
                    mScale = Math.max(MIN_SCALE, mStartScale * distance(x, y) / mStartDistance);
                    mRotation = mStartRotation + angle(x, y) - mStartAngle;
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            default:
                mMode = MODE_NONE;
                return true;
        }
    }

    private float distance(float x, float y) {
        return (float) Math.hypot(x - mCenterX, y - mCenterY);
    }

    private float angle(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX));
    }
}
