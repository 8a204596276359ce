/*
 * Fresco postprocessor that runs fastblur with a fixed radius on the source bitmap and then draws
 * the source onto the destination bitmap through a canvas. The name and the cache key both include
 * the radius, so results blurred with different radii are cached separately.
 */
package callara.client.android.petstar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

import yourpet.client.android.corelibrary.BitmapBlurUtils;

public class BlurImagePostprocessor extends BasePostprocessor {

    private int radius;

    public BlurImagePostprocessor(int radius) {
        this.radius = radius;
    }

    @Override
    public String getName() {
        return "blurImagePostprocessor(" + radius + ")";
    }

    @Override
    public void process(Bitmap destBitmap, Bitmap sourceBitmap) {
        Canvas canvas = new Canvas(destBitmap);
        Paint paint = new Paint();
        BitmapBlurUtils.fastblur(sourceBitmap, radius);
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);
    }

    @Override
    public void process(Bitmap bitmap) {
    }

    @Override
    public CacheKey getPostprocessorCacheKey() {
        // The key depends only on radius, so two instances with the same radius share cached
        // output.
        return new SimpleCacheKey("radius=" + radius);
    }
}
