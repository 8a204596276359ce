// Host stand-in: a GLSurfaceView (the map's renderer) gets no surface, as under Robolectric's own shadow, so no GL thread draws; its shadow extends this package's ShadowSurfaceView, as a subclass's shadow must.
package yourpet.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    @Implementation
    @Override
    protected void onAttachedToWindow() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
