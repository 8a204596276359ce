// Host stand-in: the phone's display gives a shown TextureView its surface texture (a video's), which Robolectric never does; its listener learns of it.
package yourpet.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowTextureView {
    @RealObject
    private TextureView mRealView;

    /** Once the view is laid out in its window, its surface texture is made, at its size. */
    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, mRealView).onAttachedToWindow();
        mRealView.post(() -> {
            if (mRealView.isAttachedToWindow() && mRealView.getSurfaceTexture() == null) {
                SurfaceTexture texture = new SurfaceTexture(false);
                ReflectionHelpers.setField(TextureView.class, mRealView, "mSurface", texture);
                if (mRealView.getSurfaceTextureListener() != null) {
                    mRealView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, mRealView.getWidth(), mRealView.getHeight());
                }
            }
        });
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
