// Host stand-in: a GL view (the map's) keeps Robolectric's own shadow behaviour, no surface and no GL thread paused or resumed; it is a ShadowSurfaceView of this host's, which SurfaceView's shadowed methods expect.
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
