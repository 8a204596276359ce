package callara.client.android.petstar.ui.hardware.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Activity chart: a smooth curve through the points, filled below.
 */
public class CubicView extends BasicMapView {

    private final Path mPath = new Path();
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CubicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFF5788FF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mFillPaint.setColor(0x405788FF);
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void drawPoints(Canvas canvas, float bottom) {
        mPath.reset();
        Point first = mPoints.get(0);
        mPath.moveTo(toX(first.getX()), toY(first.getY()));
        for (int i = 1; i < mPoints.size(); i++) {
            Point prev = mPoints.get(i - 1);
            Point p = mPoints.get(i);
            float px = toX(prev.getX());
            float x = toX(p.getX());
            float midX = (px + x) / 2;
            mPath.cubicTo(midX, toY(prev.getY()), midX, toY(p.getY()), x, toY(p.getY()));
        }
        canvas.drawPath(mPath, mPaint);
        mPath.lineTo(toX(mPoints.get(mPoints.size() - 1).getX()), bottom);
        mPath.lineTo(toX(first.getX()), bottom);
        mPath.close();
        canvas.drawPath(mPath, mFillPaint);
    }
}
