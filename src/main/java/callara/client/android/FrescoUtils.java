package callara.client.android;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Fresco URIs for bundled images, and prefetching of web images into Fresco's caches.
 */
public class FrescoUtils {

    private FrescoUtils() {
    }

    /**
     * "res:///<id>": a drawable resource of the app.
     */
    public static Uri getUriFromRes(int resId) {
        return new Uri.Builder().scheme("res").path(String.valueOf(resId)).build();
    }

    /**
     * "asset:///<name>": a file under the app's assets.
     */
    public static Uri getUriFromAsset(Context context, String assetName) {
        return new Uri.Builder().scheme("asset").path(assetName).build();
    }

    /**
     * Decodes the image into the memory cache, so a later display shows it at once.
     */
    public static void prefetchToBitmapCache(String url) {
        Fresco.getImagePipeline().prefetchToBitmapCache(ImageRequest.fromUri(url), null);
    }

    /**
     * Downloads the image into the disk cache without decoding it.
     */
    public static void prefetchToDiskCache(String url) {
        Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(url), null);
    }
}
